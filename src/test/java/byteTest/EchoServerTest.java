/*
 * Exercises EchoServer end to end: a Python stub serves a temporary tty link and prints each line
 * it receives, and the test points the "com" property at that link before starting the server.
 * Cases send 13-byte UDP packets to loopback port 5555 and read the stub's stdout to see what the
 * server wrote. Cases build on earlier state, such as the restart and the last position, so they
 * run in name order. The real conf and log files are saved first and put back afterwards.
 */
package byteTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

// one server against one controller stand-in, cases in name order
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EchoServerTest {

    /**
     * These paths are shared with the server; their prior contents are kept in conf and log.
     */
    static final Path CONF = Paths.get("/home/operator/conf.txt");
    static final Path LOG = Paths.get("/home/operator/log.txt");
    static byte[] conf;
    static byte[] log;
    static Process grbl;
    static BufferedReader out;

    @Rule
    public Timeout timeout = Timeout.seconds(20);

    @BeforeClass
    public static void start() throws Exception {
        Files.createDirectories(CONF.getParent());
        // Null records that the file was absent, so restore deletes it rather than writing it
        // back.
        conf = Files.exists(CONF) ? Files.readAllBytes(CONF) : null;
        log = Files.exists(LOG) ? Files.readAllBytes(LOG) : null;
        Files.deleteIfExists(LOG);
        // Later cases expect 300 and 400 as the pitch and yaw lengths, 2000 as feed, 500 as the
        // position after homing and 100 as the park position.
        Files.write(CONF, "300\n400\n2000\n500\n100\n1.5\n2.5\n".getBytes());
        String link = Files.createTempDirectory("grbl") + "/tty";
        grbl = new ProcessBuilder("python3", "stubs/grbl.py", link).start();
        out = new BufferedReader(new InputStreamReader(grbl.getInputStream()));
        // Waiting for "ready" ensures the link exists before the server opens it.
        assertEquals("ready", out.readLine());
        // Set before main, because COM reads this property when its port field is initialised.
        System.setProperty("com", link);
        EchoServer.main(null);
    }

    @AfterClass
    public static void stop() throws Exception {
        grbl.destroy();
        restore(CONF, conf);
        restore(LOG, log);
    }

    static void restore(Path file, byte[] data) throws Exception {
        if (data == null) {
            Files.deleteIfExists(file);
        } else {
            Files.write(file, data);
        }
    }

    static void send(int command, float yaw, float pitch, float heave) throws Exception {
        // The layout is one command byte and three little-endian floats: 1 + 3 × 4 = 13 bytes.
        byte[] b = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) command).putFloat(yaw).putFloat(pitch).putFloat(heave).array();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), 5555));
        }
    }

    static void expectNothing() throws Exception {
        // After 1.5 s with nothing ready, the stub printed no line.
        Thread.sleep(1500);
        assertFalse(out.ready());
    }

    @Test
    public void a_restartHomesAndLockedMotionMovesWhenResent() throws Exception {
        send(3, 1, 1, 1);
        // Motion sent before any restart produces no output.
        expectNothing();
        send(4, 0, 0, 0);
        assertEquals("^X", out.readLine());
        assertEquals("$H", out.readLine());
        assertEquals("G1 X500 Y500 Z500", out.readLine());
        assertEquals("M3", out.readLine());
        send(3, 1, 1, 1);
        assertEquals("F2000", out.readLine());
        // After homing, the same motion packet is expected to produce a move.
        assertTrue(out.readLine().startsWith("G1 X"));
    }

    @Test
    public void b_motionMovesOnceWithinLimits() throws Exception {
        send(3, 5, 3, 10);
        assertEquals("F2000", out.readLine());
        // Splitting "G1 X.. Y.. Z.." on " [XYZ]" gives {"G1", x, y, z}.
        String[] g = out.readLine().split(" [XYZ]");
        double yaw = 400 * Math.tan(5 * Math.PI / 180);
        double pitch = 300 * Math.tan(3 * Math.PI / 180);
        assertEquals("G1", g[0]);
        // Heave 10 lifts 500 to 510. Yaw 5° gives 400·tan5° ≈ 34.996 and pitch 3° gives 300·tan3°
        // ≈ 15.722, so X ≈ 560.718.
        assertEquals(pitch + yaw + 510, Double.parseDouble(g[1]), 1e-3);
        assertEquals(-pitch + yaw + 510, Double.parseDouble(g[2]), 1e-3);
        assertEquals(-yaw + 510, Double.parseDouble(g[3]), 1e-3);
        send(3, 5, 3, 10);
        // A repeated identical packet is expected to produce no move, and so is a 15° yaw.
        expectNothing();
        send(3, 15, 0, 0);
        expectNothing();
    }

    @Test
    public void c_parkMovesToParkPosition() throws Exception {
        send(2, 0, 0, 0);
        assertEquals("G1 X100 Y100 Z100", out.readLine());
    }

    @Test
    public void d_unlockSendsUnlock() throws Exception {
        send(5, 0, 0, 0);
        assertEquals("$X", out.readLine());
    }

    @Test
    public void e_logKeepsRepliesAndStartsOverPastOneMegabyte() throws Exception {
        String text = new String(Files.readAllBytes(LOG));
        assertTrue(text.contains("ok\n"));
        assertTrue(text.contains("<Idle|MPos:"));
        // A file of 1 MiB plus one byte is expected to make the next write start over, leaving
        // just "x\n", which is 2 bytes.
        Files.write(LOG, new byte[1024 * 1024 + 1]);
        EchoServer.logF.writeLog("x\n");
        assertEquals(2, Files.size(LOG));
    }
}
