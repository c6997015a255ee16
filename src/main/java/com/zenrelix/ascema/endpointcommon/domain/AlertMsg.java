package com.zenrelix.ascema.endpointcommon.domain;

/**
 * Title and body of an alert shown to the user or e-mailed by a cloud monitor.
 */
public class AlertMsg {

    private String title;
    private String body;

    /**
     * Leaves title and body null, and there are no setters, so an instance built this way stays
     * empty.
     */
    public AlertMsg() {
    }

    public AlertMsg(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
