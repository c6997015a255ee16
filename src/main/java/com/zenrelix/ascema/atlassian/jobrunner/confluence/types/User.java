/*
 * Represents a user read from JSON, built one of three ways: an anonymous user with fixed
 * placeholder values, a known user whose id comes from userKey or accountId, or a bare placeholder
 * from getEmpty for a given id. equals and hashCode rest on type, accountId and accountType, while
 * natural ordering uses publicName. toJsonObj writes a reduced form back out.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class User implements Serializable, Comparable<User> {

    private static final long serialVersionUID = 42L;

    /**
     * The accountId given to every anonymous user; isAnonymousUser tests against it, so a
     * non-anonymous user whose userKey or accountId equals this string also counts as anonymous.
     */
    private static final String ANON_ACCOUNTID = "anonymous_user";

    private final String type;
    private final String accountId;
    private final String accountType;
    /**
     * The only mutable field, so setEmail can fill it in after construction; getEmpty leaves it
     * null.
     */
    private String email;
    private final String displayName;
    private final String publicName;
    private final List<OperationCheckResult> operations = new ArrayList<>();
    private final boolean hasUserKey;
    private final boolean active;

    public static User getEmpty(String accountId) {
        return new User(accountId);
    }

    private User(String accountId) {
        this.type = "";
        this.accountId = accountId;
        this.accountType = "";
        this.displayName = "unknown";
        this.publicName = "unknown";
        this.hasUserKey = false;
        this.active = false;
    }

    public User(JSONObject obj) {
        // optString returns an empty string when "type" is absent, so such objects take the
        // known-user branch.
        this.type = obj.optString("type");

        if (this.type != null && this.type.equals("anonymous")) {
            this.accountId = ANON_ACCOUNTID;
            this.displayName = "anonymous";
            this.email = "anon@dummy.com";
            this.publicName = this.displayName;
            this.accountType = this.type;
            this.hasUserKey = false;
            this.active = false;
        } else {

            final String key = obj.optString("userKey");
            // A userKey that is present and not blank wins over accountId; only when it is absent
            // or blank is "accountId" required, and its absence then throws JSONException.
            this.hasUserKey = key != null && !key.isBlank();

            if (this.hasUserKey) {
                this.accountId = key;
            } else {
                this.accountId = obj.getString("accountId");
            }

            this.active = obj.optBoolean("active");
            this.accountType = obj.optString("accountType");
            this.email = obj.optString("email");
            // displayName is required on this branch; a missing one throws JSONException.
            this.displayName = obj.getString("displayName");
            String name = obj.optString("publicName");

            // Falls back from publicName to username to displayName: for example publicName "" and
            // username "u1" give "u1", and both empty give the displayName.
            if (name == null || name.isEmpty()) {
                name = obj.optString("username");
            }

            if (name != null && !name.isEmpty()) {
                this.publicName = name;
            } else {
                this.publicName = this.displayName;
            }

            // Operations are optional; each element present must be an object with operation and
            // targetType keys.
            final JSONArray optArr = obj.optJSONArray("operations");

            if (optArr != null) {
                for (int i = 0; i < optArr.length(); i++) {
                    this.operations.add(new OperationCheckResult(optArr.getJSONObject(i)));
                }
            }
        }
    }

    public boolean isAnonymousUser() {
        return this.accountId.equals(ANON_ACCOUNTID);
    }

    public String getType() {
        return type;
    }

    public boolean isHasUserKey() {
        return hasUserKey;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPublicName() {
        return publicName;
    }

    public List<OperationCheckResult> getOperations() {
        return operations;
    }

    public boolean isActive() {
        return active;
    }

    public JSONObject toJsonObj() {
        final JSONObject user = new JSONObject();
        user.put("type", "known");
        user.put("accountId", getAccountId());
        user.put("username", getPublicName());
        // Writes the accountId under both accountId and userKey, and tags the object as type
        // "known" whatever the user's own type.
        user.put("userKey", getAccountId());

        return user;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + Objects.hashCode(this.type);
        hash = 79 * hash + Objects.hashCode(this.accountId);
        hash = 79 * hash + Objects.hashCode(this.accountType);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final User other = (User) obj;
        if (!Objects.equals(this.type, other.type)) {
            return false;
        }
        if (!Objects.equals(this.accountId, other.accountId)) {
            return false;
        }
        return Objects.equals(this.accountType, other.accountType);
    }

    @Override
    public int compareTo(User o) {
        // Orders by publicName alone, so two users that differ under equals can still compare as
        // 0.
        return this.getPublicName().compareTo(o.getPublicName());
    }

    @Override
    public String toString() {
        return "User{" + "type=" + type + ", accountId=" + accountId + ", accountType=" + accountType + ", email=" + email + ", displayName=" + displayName + ", publicName=" + publicName + '}';
    }

}
