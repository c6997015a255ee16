/*
 * Holds one set of database login details: a URL, a user name and a password, or else a map of RDS
 * properties, plus a display name. The object is stored as JSON passed through
 * GeneralStringEncryption. It is shown to users through toSecureStrings with the password masked.
 * update changes it by building a fresh object and keeping current values for blank input. update
 * recognises the mask placeholder as "unchanged", so a form that echoes the masked value keeps the
 * real password.
 */
package com.zenrelix.ascema.endpointcommon.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.GeneralStringEncryption;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatabaseCredentials implements Serializable {

    private static final long serialVersionUID = 42L;
    private static final String DUMMY_PWD = "*****";
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Keys of the map built by toSecureStrings.
     */
    public static String URL = "url";
    public static String USERNAME = "Username";
    public static String PWD = "Password";

    private final String url;
    private final String user;
    private final String pwd;

    private String displayName;
    /**
     * Filled only by the RDS constructor or setProperties; the three-string constructor leaves it
     * as an empty map.
     */
    private Map<String, String> properties = new HashMap();

    public DatabaseCredentials() {
        displayName = "";
        pwd = "";
        user = "";
        url = "";
    }

    public DatabaseCredentials(String url, String user, String pwd) {
        this.url = url;
        this.user = user;
        this.pwd = pwd;
        this.displayName = "";
    }

    public DatabaseCredentials(String url, RDSCredentials rds) {
        this.url = url;
        this.user = "";
        this.pwd = "";
        this.displayName = "";
        this.properties = rds.getMap();
    }

    public static DatabaseCredentials createEmptyCredentials() {
        return new DatabaseCredentials();
    }

    /**
     * Expects the form written by toJSON: the text is decrypted first, then parsed.
     */
    public static DatabaseCredentials fromJSON(String encjson) throws JsonProcessingException {
        return mapper.readValue(GeneralStringEncryption.dec(encjson), DatabaseCredentials.class);
    }

    /**
     * On a Jackson error the failure is logged and "" is returned, unencrypted.
     */
    public String toJSON() {
        try {
            return GeneralStringEncryption.enc(mapper.writeValueAsString(this));
        } catch (JsonProcessingException ex) {
            Logger.getLogger(DatabaseCredentials.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";
    }

    /**
     * Ignores displayName and properties, so RDS-based credentials with a blank URL count as
     * empty. All three fields must be non-null.
     */
    public boolean areEmptyCredentails() {
        return url.isEmpty() && user.isEmpty() && pwd.isEmpty();
    }

    // If the user did not fill out a field then keep the main object's value ...
    public DatabaseCredentials update(String urlIn, String userIn, String pwdIn) {
        if (urlIn == null || urlIn.isBlank()) {
            urlIn = this.url;
        }
        if (userIn == null || userIn.isBlank()) {
            userIn = this.user;
        }
        if (pwdIn == null || pwdIn.isBlank()) {
            pwdIn = this.pwd;
        } else if (pwdIn.equals(DUMMY_PWD)){
            pwdIn = this.pwd;
        }
        // Returns a new object whose displayName is "" and whose properties map is empty, so
        // callers must set them again. Example: update(null, "bob", "*****") keeps the URL and
        // password and changes only the user.
        return new DatabaseCredentials(urlIn, userIn, pwdIn);
    }

    public DatabaseCredentials update(String urlIn, RDSCredentials rdsIn) {
        if (urlIn == null || urlIn.isBlank()) {
            urlIn = this.url;
        }
        // Merging of the property maps is done by RDSCredentials.update. The result has an empty
        // user and password.
        rdsIn = this.toRDSCredentials().update(rdsIn);
        return new DatabaseCredentials(urlIn, rdsIn);
    }

    // The real password is never exposed, only a placeholder when one is set.
    public Map<String, String> toSecureStrings() {
        Map<String, String> ret = new HashMap();
        ret.put(URL, this.url);
        ret.put(USERNAME, this.user);

        // The literal text "null" also counts as no password, so it shows as an empty field rather
        // than the placeholder.
        if (this.pwd == null || this.pwd.isEmpty() || this.pwd.equals("null")) {
            ret.put(PWD, "");
        } else {
            ret.put(PWD, DUMMY_PWD);
        }
        return ret;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPwd() {
        return pwd;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public RDSCredentials toRDSCredentials() {
        RDSCredentials ret = new RDSCredentials();
        ret.setMap(properties);
        return ret;
    }

    /**
     * properties is left out of both hashCode and equals, so credentials that differ only in
     * properties compare equal.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.url);
        hash = 97 * hash + Objects.hashCode(this.user);
        hash = 97 * hash + Objects.hashCode(this.pwd);
        hash = 97 * hash + Objects.hashCode(this.displayName);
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
        final DatabaseCredentials other = (DatabaseCredentials) obj;
        if (!Objects.equals(this.url, other.url)) {
            return false;
        }
        if (!Objects.equals(this.user, other.user)) {
            return false;
        }
        if (!Objects.equals(this.pwd, other.pwd)) {
            return false;
        }
        return Objects.equals(this.displayName, other.displayName);
    }

}
