/*
 * Holds an HTTP call's success flag, status code and JSON body; the error factory returns a
 * failure with status 400.
 */
package com.zenrelix.ascema.atlassian.jobrunner.rest;

public record ResponseJsonWithStatus(boolean success,int status,String json) {
    public static ResponseJsonWithStatus getErrorResponse() {
        return new ResponseJsonWithStatus(false,400,"");
    }
}
