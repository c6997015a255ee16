package com.zenrelix.ascema.atlassian.jobrunner.jira.types;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A Jira user as it appears in creator, author and lead fields. Cloud sends an accountId and may
 * hide the email; on-prem sends a user name.
 */
public class JiraUser implements Serializable {

    /**
     * Serialized instances carry this id. Changing the fields changes the serialized form.
     */
    private static final long serialVersionUID = 42L;

    private final String displayName;
    private final String emailAddress;
    private final String name;
    private final String accountId;

    /**
     * A null object (no such field in the JSON) gives a user with empty fields.
     */
    public JiraUser(JSONObject obj) {
        // Every field is then an empty string, never null.
        JSONObject o = obj == null ? new JSONObject() : obj;
        this.displayName = o.optString("displayName");
        this.emailAddress = o.optString("emailAddress");
        this.name = o.optString("name");
        this.accountId = o.optString("accountId");
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * The email when Jira shows it, else the on-prem user name, else the display name.
     */
    public String getEmailOrUserName() {
        // On cloud the name is usually empty, so a hidden email falls through to the display name,
        // which need not be unique.
        if (!emailAddress.isEmpty()) {
            return emailAddress;
        }
        if (!name.isEmpty()) {
            return name;
        }
        return displayName;
    }
}
