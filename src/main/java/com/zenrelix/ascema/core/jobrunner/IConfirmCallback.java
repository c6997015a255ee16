package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.parsers.ParseResult;

/**
 * Should matches be saved or not for this filename and parsed contents?
 */
public interface IConfirmCallback {

    /**
     * @param filename
     * @param parsedparts The parsed contents
     *
     * @return True if the doc is to be confirmed.
     */
    boolean confirm(String filename, ParseResult parsedparts);
}
