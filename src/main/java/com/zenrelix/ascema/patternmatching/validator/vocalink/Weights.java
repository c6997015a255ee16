package com.zenrelix.ascema.patternmatching.validator.vocalink;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The modulus weight table in the layout of Vocalink's published valacdos file, one row a line:
 * first sort code, last sort code, method (MOD10, MOD11 or DBLAL), fourteen weights for the digits
 * u v w x y z (sort code) a b c d e f g h (account), and an optional exception number. Lines
 * starting with '#' are comments. Beside it, the sort code substitution table of Vocalink's
 * scsubtab file (exception 5): a sort code and the one checked in its place, one pair a line.
 */
public class Weights {

    private static final Logger LOG = Logger.getLogger(Weights.class.getName());

    /**
     * The names have no leading '/', so both files are looked up in this class's package.
     */
    static final String RESOURCE = "valacdos.txt";

    static final String SUBSTITUTES = "scsubtab.txt";

    /**
     * One row of the table.
     */
    record Row(int start, int end, String method, int[] weights, int exception) {
    }

    /**
     * Filled only in the constructor. Table order is kept, and forSortCode returns rows in that
     * order.
     */
    private final List<Row> rows = new ArrayList<>();

    private final Map<String, String> substitutes = new HashMap<>();

    public Weights() {
        try (InputStream is = Weights.class.getResourceAsStream(RESOURCE)) {
            if (is == null) {
                LOG.log(Level.SEVERE, "Missing resource {0}", RESOURCE);
                // Returning here also skips the substitution table. With no rows, AccountChecker
                // passes every account.
                return;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.US_ASCII));
            String line;
            while ((line = br.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                // Only lines with '#' in the first column are comments. Lines with fewer than 17
                // fields are skipped.
                if (line.startsWith("#") || f.length < 17) {
                    continue;
                }
                int[] w = new int[14];
                for (int i = 0; i < 14; i++) {
                    w[i] = Integer.parseInt(f[3 + i]);
                }
                // A missing exception field becomes 0. Fields after the 18th are ignored.
                int ex = f.length > 17 ? Integer.parseInt(f[17]) : 0;
                rows.add(new Row(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[2], w, ex));
            }
        } catch (IOException | NumberFormatException ex) {
            // A bad number stops reading at that line. The rows read before it are kept.
            LOG.log(Level.SEVERE, "Cannot read " + RESOURCE, ex);
        }
        try (InputStream is = Weights.class.getResourceAsStream(SUBSTITUTES)) {
            if (is == null) {
                LOG.log(Level.SEVERE, "Missing resource {0}", SUBSTITUTES);
                return;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.US_ASCII));
            String line;
            while ((line = br.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                // Lines with any other field count are ignored. A sort code listed twice keeps its
                // last substitute.
                if (f.length == 2) {
                    substitutes.put(f[0], f[1]);
                }
            }
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Cannot read " + SUBSTITUTES, ex);
        }
    }

    /**
     * The sort code to check in place of the given one (exception 5), or the same one.
     */
    String substitute(String sortCode) {
        // The keys are the file's strings, so the match must be exact, leading zeros included.
        return substitutes.getOrDefault(sortCode, sortCode);
    }

    /**
     * The rows whose range holds the sort code, in table order (none, one or two).
     */
    List<Row> forSortCode(int sortCode) {
        List<Row> ret = new ArrayList<>();
        for (Row r : rows) {
            // Both ends of the range are inclusive.
            if (sortCode >= r.start() && sortCode <= r.end()) {
                ret.add(r);
            }
        }
        return ret;
    }
}
