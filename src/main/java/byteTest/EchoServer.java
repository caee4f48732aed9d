/*
 * Listens for UDP command datagrams and turns them into motion text commands sent through com,
 * which the worker thread creates. The constructor loads seven configuration values before binding
 * the socket. run then loops on receive and switches on the first byte: 2 parks, 3 decodes three
 * floats into a positioning move, 4 restarts com and homes, 5 sends an unlock. The geometry and
 * the last accepted values live in static fields that run and the static parking helper share.
 */
package byteTest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class EchoServer extends Thread {

    private DatagramSocket socket;
    private boolean running;
    private byte[] buf = new byte[20];
    static COM com;
    static logFile logF;
    static float s1 = 0;        //yaw
    static float s2 = 0;        //pitch
    static float s3 = 0;        //oks Z
    static int in1 = 0;
    static int in2 = 0;
    static int in3 = 0;
    /**
     * The _in fields hold the raw values of the last packet accepted while com reported
     * completion; a packet that matches all three is ignored.
     */
    static int _in1 = 0;
    static int _in2 = 0;
    static int _in3 = 0;
    static double x = 0;
    static double y = 0;
    static double z = 0;
    static int gor = 500; // horizontal shift
    static int ver = 500; // vertical shift
    static int speed = 4000; 
    static int init = 600; // initial position 
    static int park = 200; // park position 
    static double corectGor = 0;
    static double corectVer = 0;
    long time = 0;
    String[] s = {"", "", "", "", "", "", "", "", "", ""};

    public EchoServer() throws SocketException {
        readFile();
        socket = new DatagramSocket(5555);  // UDP port for incoming commands 
        socket.setReceiveBufferSize(5);
    }

    /**
     * Reads lines in this order: horizontal shift, vertical shift, feed speed, initial position,
     * park position, then the two correction doubles. A missing file leaves the static defaults in
     * place.
     */
    void readFile() {
        try {
            File f = new File("/home/operator/conf.txt");
            FileReader fr = new FileReader(f);
            BufferedReader reader = new BufferedReader(fr);
            s[0] = reader.readLine();
            s[1] = reader.readLine();
            s[2] = reader.readLine();
            s[3] = reader.readLine();
            s[4] = reader.readLine();
            s[5] = reader.readLine();
            s[6] = reader.readLine();
            reader.close();
            gor = Integer.parseInt(s[0]);
            ver = Integer.parseInt(s[1]);
            speed = Integer.parseInt(s[2]);
            init = Integer.parseInt(s[3]);
            park = Integer.parseInt(s[4]);
            corectGor = Double.parseDouble(s[5]);
            corectVer = Double.parseDouble(s[6]);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void run() {
        running = true;
        com = new COM();
        try {
            sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        while (running) {
            DatagramPacket packet
                    = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                e.printStackTrace();
            }

            byte[] b = packet.getData();
            // Byte 0 selects the command, and any other value does nothing.
            switch (b[0]) {
                case 2:                  // parking 
                    com.send("G1 X" + park + " Y" + park + " Z" + park);
                    break;
                case 3:                 //data retrasmition
                    // Each value arrives least significant byte first at offsets 1-4, 5-8 and
                    // 9-12, so the bytes are reversed into the most-significant-first order that
                    // byteArrayToInt expects.
                    byte[] b1 = {b[4], b[3], b[2], b[1]};
                    byte[] b2 = {b[8], b[7], b[6], b[5]};
                    byte[] b3 = {b[12], b[11], b[10], b[9]};
                    in1 = byteArrayToInt(b1);       // raw data 
                    in2 = byteArrayToInt(b2);
                    in3 = byteArrayToInt(b3);
                    if (!(in1 == _in1 && in2 == _in2 && in3 == _in3)) {

                        s1 = Float.intBitsToFloat(in1);        //yaw
                        s2 = Float.intBitsToFloat(in2);         //pitch
                        s3 = Float.intBitsToFloat(in3);
                        System.out.println(s1);
                        System.out.println(s2);
                        System.out.println(s3);

                        // here realizeted formals of recalulation gor and ver shifts (yaw pith) 
                        z = ver * Math.tan(s1 * Math.PI / 180) * -1;
                        // With gor 500, yaw 0 and pitch 5 degrees, tan(5°)≈0.0875 gives x≈43.7 and
                        // y≈-43.7; adding s3 0 plus init 600 yields X 643.7, Y 556.3, Z 600.
                        x = gor * Math.tan(s2 * Math.PI / 180) + ver * Math.tan(s1 * Math.PI / 180);
                        y = gor * Math.tan(-1 * s2 * Math.PI / 180) + ver * Math.tan(s1 * Math.PI / 180);
                         x = x + (s3 + init);
                            y = y + (s3 + init);
                            z = z + (s3 + init);
                        // The values are remembered only when com reports completion, so packets
                        // that arrive mid-move are dropped and handled again if resent.
                        if (com.complite()) {
                            _in1 = in1;
                            _in2 = in2;
                            _in3 = in3;
                            // Nothing is sent when the third value exceeds 1400 or yaw or pitch
                            // exceed 14 degrees in magnitude, yet the values still count as last
                            // seen.
                            if (s3 > 1400 || Math.abs(s1) > 14 || Math.abs(s2) > 14){

                            } else {
                                com.send("F" + speed);
                                com.send("G1 X" + x + " Y" + y + " Z" + z);
                            }
                        }
                    }
                    break;

                  case 4:                      //restart
                    com.restart();
                    try {
                        sleep(1000);
                
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    parking();
                    break;
           
                case 5:                     //unlock
                    com.send("$X");
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;

            }
                
        }
     
        socket.close();
    }

    public static void main(String[] args) throws SocketException {
        logF = new logFile();
        new EchoServer().start();
    }

    /**
     * Combines four bytes with b[0] most significant; masking with 0xFF stops sign extension of
     * negative bytes, e.g. {0x3F,0x80,0,0} gives 0x3F800000, the bits of 1.0f.
     */
    public static int byteArrayToInt(byte[] b) {
        return b[3] & 0xFF | (b[2] & 0xFF) << 8 | (b[1] & 0xFF) << 16 | (b[0] & 0xFF) << 24;
    }

    /**
     * Sends homing, polls com every 100 ms until it reports completion, then moves all three axes
     * to the initial position and sends M3.
     */
    private static void parking() {
        com.send("$H");
        while (com.complite() == false) {
            try {
                sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        com.send("G1 X" + init + " Y" + init + " Z" + init);
        com.send("M3");

    }


}
