/*
 * Immutable, serializable pair of an account id and an email address, read from a JSON object and
 * printed by toString.
 */
package com.zenrelix.ascema.connectappcommon;

import java.io.Serializable;

import org.json.JSONObject;

public class AccountEmail implements Serializable {

	private static final long serialVersionUID = 42L;
	private final String accountId;
    private final String email;
    
    /**
     * org.json's getString throws JSONException when a key is absent, so the object must carry
     * both "accountId" and "email".
     */
    public AccountEmail(JSONObject obj) {
        accountId = obj.getString("accountId");
        email = obj.getString("email");
    }

    public String getAccountId() {
        return accountId;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return "AccountEmail{" + "accountId=" + accountId + ", email=" + email + '}';
    }
    
    
    
}
