/*
 * Converts lists between the Google client DateTime type and java.util.Date at day precision,
 * through one shared yyyy-MM-dd formatter. Each method returns a new list in input order, and
 * toJavaDate drops any entry whose date part fails to parse, logging a warning.
 */
package com.zenrelix.ascema.google.jobrunner.actions;

import com.google.api.client.util.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DateConverter {
    private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    static List<Date> toJavaDate(List<DateTime> dts) {
        List<Date> ret = new ArrayList();
        for (DateTime dt : dts) {
            String rfc = dt.toStringRfc3339();
            // RFC 3339 text begins with the ten-character date, so a longer timestamp is cut to
            // that prefix and its time of day is discarded.
            if (rfc.length() > 10) {
                rfc = rfc.substring(0, 10);
            }
            try {
                Date date = format.parse(rfc);
                ret.add(date);
            } catch (ParseException ex) {
                Logger.getLogger(DateConverter.class.getName()).log(Level.WARNING, null, ex);
            }
        }
        return ret;
    }

    static List<DateTime> fromJavaDate(List<Date> dates) {
        List<DateTime> ret = new ArrayList();
        for (Date d : dates) {
            String s = format.format(d);
            DateTime
                dt = new DateTime(s);
            ret.add(dt);
        }
        return ret;
    }
}
