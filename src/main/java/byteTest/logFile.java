package byteTest;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class logFile {

    boolean max = true;

    void writeLog(String _log) {
        try {
            File f = new File("/home/operator/log.txt");
            if (f.length() > 1 * 1024 * 1024) {
                max = false;
            } else {
                max = true;
            }
            try (FileWriter wr = new FileWriter(f, max)) {
                wr.write(_log);
                wr.flush();

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
