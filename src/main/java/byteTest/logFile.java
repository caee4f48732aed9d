/*
 * Writes a string to log.txt, appending until the file exceeds 1 MiB, after which the next write
 * replaces its contents.
 */
package byteTest;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class logFile {

    boolean append = true;

    void writeLog(String _log) {
        try {
            File f = new File("/home/operator/log.txt");
            // For example, at 1,048,577 bytes append becomes false.
            if (f.length() > 1 * 1024 * 1024) {
                append = false;
            } else {
                append = true;
            }
            try (FileWriter wr = new FileWriter(f, append)) {
                wr.write(_log);
                wr.flush();

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
