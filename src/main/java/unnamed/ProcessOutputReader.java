package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

/**
 * Reads the output of a given INPUT STREAM into a thread worker
 */
final class ProcessOutputReader
        extends Thread {

    private final InputStream stream;
    final StringWriter output;

    public ProcessOutputReader(
            InputStream stream) {
        this.stream = stream;
        this.output = new StringWriter();
    }

    @Override
    public final void run() {
        try {
            int read = -1;
            while ((read = stream.read()) != -1) {
                output.write(read);
            }
        } catch (IOException ex) {
        }
    }

}
