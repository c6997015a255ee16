package com.zenrelix.ascema.indexingcommon.endpoint.o365;

import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import java.util.ArrayList;
import java.util.List;

/**
 * Who a cloud monitor e-mails an alert to (one mail per user), from whom, and who is copied.
 */
public class CloudEmailAlertConfig {

    /**
     * Starts empty, so a config with no users sends no mail. setUsers can still set null.
     */
    private List<CloudUser> users = new ArrayList<>();
    private String fromEmail;
    /**
     * Null until setCcEmail is called.
     */
    private String ccEmail;

    public CloudEmailAlertConfig() {
    }

    public List<CloudUser> getUsers() {
        return users;
    }

    public void setUsers(List<CloudUser> users) {
        this.users = users;
    }

    public String getFromEmail() {
        return fromEmail;
    }

    public void setFromEmail(String fromEmail) {
        this.fromEmail = fromEmail;
    }

    public String getCcEmail() {
        return ccEmail;
    }

    public void setCcEmail(String ccEmail) {
        this.ccEmail = ccEmail;
    }
}
