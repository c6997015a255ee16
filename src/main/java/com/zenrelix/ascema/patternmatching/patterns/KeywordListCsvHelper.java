/*
 * Turns CSV text into a flat list of keywords with opencsv. Each cell of each row is trimmed and
 * kept only if it is non-empty. Cells stay in reading order and duplicates are kept, so 'a, b'
 * followed by ',c' on the next row gives [a, b, c].
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvValidationException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeywordListCsvHelper {

    private static final Logger LOG = Logger.getLogger(KeywordListCsvHelper.class.getName());

    public static List<String> parseCsv(String parsed) {
        List<String> ret = new ArrayList<>();
        CSVReader reader = null;
        try {
            reader = new CSVReader(new StringReader(parsed));
            String[] nextLine;
            while ((nextLine = reader.readNext()) != null) {
                for (String column : nextLine) {
                    String toAdd = column.trim();
                    if (!toAdd.isEmpty()) {
                        ret.add(toAdd);
                    }
                }
            }
        } catch (CsvValidationException | IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } finally {
            // The reader is closed whether or not parsing failed, and a failure to close is only
            // logged.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
        }
        return ret;
    }
}
