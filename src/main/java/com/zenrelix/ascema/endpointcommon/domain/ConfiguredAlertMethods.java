/*
 * Holds the chosen alert channels as boolean flags, plus whether alerts repeat; every flag is
 * false until set. hasAnyEmail sums up the three email channels for callers that only need to know
 * whether some email alert is wanted.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import java.io.Serializable;

public class ConfiguredAlertMethods implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean alertByPopup;
    private boolean alertByEmail;
    private boolean alertByO365Email;
    private boolean alertByGmail;
    private boolean repeatAlerts;

    public boolean isAlertByPopup() {
        return alertByPopup;
    }

    public void setAlertByPopup(boolean alertByPopup) {
        this.alertByPopup = alertByPopup;
    }

    public boolean isAlertByEmail() {
        return alertByEmail;
    }

    public void setAlertByEmail(boolean alertByEmail) {
        this.alertByEmail = alertByEmail;
    }

    public boolean isAlertByO365Email() {
        return alertByO365Email;
    }

    public void setAlertByO365Email(boolean alertByO365Email) {
        this.alertByO365Email = alertByO365Email;
    }

    public boolean isAlertByGmail() {
        return alertByGmail;
    }

    public void setAlertByGmail(boolean alertByGmail) {
        this.alertByGmail = alertByGmail;
    }

    /**
     * True when at least one of the generic, O365 or Gmail email flags is set; popup and
     * repeatAlerts do not count, so popup alone gives false.
     */
    public boolean hasAnyEmail() {
        return alertByEmail
                || alertByGmail
                || alertByO365Email;
    }

    public boolean isRepeatAlerts() {
        return repeatAlerts;
    }

    public void setRepeatAlerts(boolean repeatAlerts) {
        this.repeatAlerts = repeatAlerts;
    }

    @Override
    public String toString() {
        // Names all five flags with their current values.
        return "ConfiguredAlertMethods{" + "alertByPopup=" + alertByPopup + ", alertByEmail=" + alertByEmail + ", alertByO365Email=" + alertByO365Email + ", alertByGmail=" + alertByGmail + ", repeatAlerts=" + repeatAlerts + '}';
    }

}
