/*
 * A Log4j lookup plugin that turns a key into a log file path under the working folder. The key
 * SEVERELOGPATH gives the error log, and any other key gives the main log.
 */
package com.zenrelix.ascema.agent;

import com.zenrelix.ascema.core.settings.WorkingFolder;

import java.io.File;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.lookup.AbstractLookup;

@Plugin(name = "MyProperties", category = "Lookup")
public class LoggingProperties extends AbstractLookup {

    private static String logFileName = "agent-log.txt";
    private static String errorFileName = "agent-errors.txt";

    /**
     * Any key other than SEVERELOGPATH, including an unknown one, resolves to the main log path.
     */
    @Override
    public String lookup(LogEvent event, String key) {
        if ( key.equals("SEVERELOGPATH") )
            return getErrorLogPath();
        return getLogPath();
    }

    public static String getLogPath() {
        return  WorkingFolder.getWorkingFolder() + File.separator + logFileName;
    }

    public static String getErrorLogPath() {
        return  WorkingFolder.getWorkingFolder() + File.separator + errorFileName;
    }
}
