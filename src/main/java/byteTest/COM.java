/*
 * Opens a serial port at 115200 baud, named by the "com" system property or /dev/ttyACM0 by
 * default, and sends it text lines, a one-byte status query and a one-byte reset. complite asks
 * for status, then reads and logs reply lines until one begins with "<", and reports whether that
 * line begins with "<Idle".
 */
package byteTest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import com.fazecast.jSerialComm.SerialPort;

// serial link to the GRBL controller
public class COM {

    SerialPort port = SerialPort.getCommPort(System.getProperty("com", "/dev/ttyACM0"));
    BufferedReader reader;

    public COM() {
        port.setBaudRate(115200);
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 1000, 0);
        // A failed open is only printed; the reader is still built on the port's stream.
        if (!port.openPort()) {
            System.out.println("Port " + port.getSystemPortPath() + " is not open");
        }
        reader = new BufferedReader(new InputStreamReader(port.getInputStream()));
    }

    void send(String line) {
        write((line + "\n").getBytes());
    }

    // true when the controller is idle
    boolean complite() {
        write(new byte[]{'?'});     // status query
        try {
            String line;
            // Replies such as "ok" that come before the status line are logged and skipped.
            while ((line = reader.readLine()) != null) {
                EchoServer.logF.writeLog(line + "\n");
                if (line.startsWith("<")) {
                    return line.startsWith("<Idle");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    void restart() {
        write(new byte[]{0x18});    // soft reset
    }

    void write(byte[] b) {
        port.writeBytes(b, b.length);
    }
}
