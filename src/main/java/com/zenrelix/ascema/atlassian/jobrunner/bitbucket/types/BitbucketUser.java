package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A user, from a Bitbucket Server user ("name", "emailAddress", "displayName", "id") or a Bitbucket
 * Cloud account ("nickname", "display_name", "account_id"). A permission entry
 * ({"user":{..},"permission":..}) gives the user and the permission held.
 */
public class BitbucketUser implements Serializable {
    private static final long serialVersionUID = 42L;
    private final String name;
    private final String displayName;
    private final String emailAddress;
    private final String id;
    private final String accountId;
    private final String permission;

    public BitbucketUser(JSONObject obj) {
        // A permission entry wraps the account in "user", and the permission is read from the
        // outer object.
        JSONObject user = obj.optJSONObject("user");
        if (user == null) {
            user = obj;
        }
        this.permission = obj.optString("permission", null);
        // A server key, if present, takes precedence over the Cloud key. When both are absent the
        // value is "".
        this.name = user.has("name") ? user.optString("name") : user.optString("nickname");
        this.displayName = user.has("displayName") ? user.optString("displayName") : user.optString("display_name");
        this.emailAddress = user.optString("emailAddress");
        // Without "id", the "uuid" is used.
        this.id = user.has("id") ? user.optString("id") : user.optString("uuid");
        // Without "account_id", this repeats the "id" field, so on the server both ids can be
        // equal.
        this.accountId = user.has("account_id") ? user.optString("account_id") : user.optString("id");
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getId() {
        return id;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * The permission of a permission entry, e.g. "REPO_ADMIN" or "admin"; null for a bare user.
     */
    public String getPermission() {
        return permission;
    }

    /**
     * A Bitbucket Cloud repository permission of "admin".
     */
    public boolean cloudIsAdminUser() {
        // Compares without regard to case. A null permission gives false.
        return "admin".equalsIgnoreCase(permission);
    }
}
