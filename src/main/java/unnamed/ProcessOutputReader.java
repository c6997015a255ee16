package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;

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
            // The native encoding, as Process.inputReader reads a command's output.
            InputStreamReader reader = new InputStreamReader(stream,
                    Charset.forName(System.getProperty("native.encoding"), Charset.defaultCharset()));
            while ((read = reader.read()) != -1) {
                output.write(read);
            }
        } catch (IOException ex) {
        }
    }

}
