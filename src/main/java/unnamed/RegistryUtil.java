package unnamed;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Registry read wrappers
 */
public class RegistryUtil {

    private static final Logger log
            = Logger.getLogger(RegistryUtil.class.getName());

    /**
     * Get the paths of the shared folders
     *
     * @return share name mapped to its path
     */
    public static Map<String,String> queryShares() {

        Map<String, String> result = new HashMap<>();
        // regQuery returns null on failure, in which case the empty map is returned.
        String output = regQuery("HKLM\\SYSTEM\\CurrentControlSet\\Services\\LanmanServer\\Shares");
        if (output == null) {
            return result;
        }
        for (String line : output.split("\n")) {
            String[] split = line.trim().split("    ");
            if (split.length != 3) {
                continue;
            }
            String id = split[0];
            if(id.equals("print$")) {
                continue;
            }
            String[] pathEntries = split[2].split(Pattern.quote("\\0"));
            String path = "";
            for(String entry : pathEntries){
                String[] keyValue = entry.split("=");
                // A path that contains '=' splits into more than two parts and is dropped.
                if(keyValue.length == 2) {
                    if(keyValue[0].equals("Path")) {
                        path = keyValue[1];
                        break;
                    }
                }
            }
            if(!path.isEmpty()){
                result.put(id, path);
            }
            
        }
        return result;

    }

    /**
     * Reg key query that returns the whole output as a string
     *
     * @param regCommand
     * @return the output, or null on failure
     */
    public static final String regQuery(String regCommand) {
        try {
            final ProcessBuilder builder = new ProcessBuilder(
                    "reg",
                    "query",
                    regCommand);

            final Process process = builder.start();
            final ProcessOutputReader reader = new ProcessOutputReader(
                    process.getInputStream());
            reader.start();
            process.waitFor();
            reader.join();
            // The output stream is fully drained before the result is read. join() makes sure the
            // reader thread has finished writing first.
            return reader.output.toString();

        } catch (IOException | InterruptedException ex) {
            return null;
        }
    }

    /**
     * Reg value query that returns the value only as a string
     *
     * @param regCommand
     * @param entry
     * @return the last output line, or null
     */
    public static final String regQueryValue(String regCommand, String entry) {
        try {
            //Have to double quote for exec
            regCommand = "\"" + regCommand + "\"";
            final ProcessBuilder builder = new ProcessBuilder(
                    "reg",
                    "query",
                    regCommand,
                    "/v",
                    entry);

            final Process process = builder.start();
            final ProcessOutputReader reader = new ProcessOutputReader(
                    process.getInputStream());
            reader.start();
            process.waitFor();
            reader.join();
            String output = reader.output.toString();
            // Output with no line break is treated as no value. Otherwise the last line is
            // returned as it stands, including the type column and padding.
            if (!output.contains("\n")) {
                return null;
            }

            String[] split = output.split("\\R");
            if (split.length <= 0) {
                return null;
            }
            String result = split[split.length - 1];
            return result;

        } catch (IOException | InterruptedException ex) {
            log.warning(ex.getLocalizedMessage());
            return null;
        }
    }
}
