package com.zenrelix.ascema.google.jobrunner.cache;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.zenrelix.ascema.google.jobrunner.EventWrapper;
import com.zenrelix.ascema.google.jobrunner.ParsedMimeMessage;
import com.zenrelix.ascema.google.jobrunner.UserOrGroup;
import com.google.api.services.drive.model.File;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the information about this task
 */
public class GoogleConfirmInfo implements Serializable {

    // These are the keys

    // The drive containing the data
    private static final String DRIVE_ID = "driveid";

    private static final String EVENT_ID = "eventid";
    // The item within the drive
    private static final String DRIVEITEM_ID = "itemid";

    // The id of the group
    private static final String GROUP_ID = "groupid";
    // The id of the user
    private static final String USER_ID = "userid";

    private static final String USER_OR_GROUP_EMAIL = "ugemail";

    private static final String MESSAGE_ID = "messageid";

    /**
     * Version
     */
    private static final long serialVersionUID = 1L;
    // Whether it is a user or a group
    private boolean isUser = false;

    private Map<String, String> info = null;

    public GoogleConfirmInfo() {
        this.info = new HashMap<>();
    }

    /**
     * @param map the stored key/value pairs
     * @param user whether this is a user account
     */
    private GoogleConfirmInfo(Map<String, String> map, boolean user) {
        // Used only by fromString, which passes the flag already parsed from the map.
        this.isUser = user;
        info = map;
    }

    private static void setUserParts(GoogleConfirmInfo ret, UserOrGroup ug) {
        ret.setIsUser(ug.isIsUser());

        // The email is stored for both kinds of account. The id goes under USER_ID or GROUP_ID
        // depending on the flag, never under both.
        ret.set(USER_OR_GROUP_EMAIL, ug.getEmail());
        if (ug.isIsUser()) {
            ret.set(USER_ID, ug.getId());
        } else {
            ret.set(GROUP_ID, ug.getId());
        }
    }

    /**
     * Factory
     *
     * @param ug
     * @param file
     * @return
     */
    public static GoogleConfirmInfo createForGoogleFile(UserOrGroup ug, File file) {
        GoogleConfirmInfo ret = new GoogleConfirmInfo();
        setUserParts(ret, ug);
        ret.set(DRIVE_ID, file.getDriveId());
        ret.set(DRIVEITEM_ID, file.getId());
        return ret;
    }

    /**
     * Factory
     *
     * @param ug
     * @param msg
     * @return
     */
    public static GoogleConfirmInfo createForGmail(UserOrGroup ug, ParsedMimeMessage msg) {
        GoogleConfirmInfo ret = new GoogleConfirmInfo();
        // The message id is set before the user parts. The keys are different, so this order
        // changes nothing in the result.
        ret.set(MESSAGE_ID, msg.getId());
        setUserParts(ret, ug);
        return ret;
    }

    /**
     * Factory
     *
     * @param ug
     * @param msg
     * @return
     */
    public static GoogleConfirmInfo createForEvent(UserOrGroup ug, EventWrapper msg) {
        GoogleConfirmInfo ret = new GoogleConfirmInfo();
        ret.set(EVENT_ID, msg.getId());
        setUserParts(ret, ug);
        return ret;
    }

    void set(String key, String val) {
        info.put(key, val);
    }

    /**
     * The drive ID
     *
     * @return
     */
    public Optional<String> getDriveId() {
        return getByName(DRIVE_ID);
    }

    /**
     * The ID of the item in the drive
     *
     * @return
     */
    public Optional<String> getDriveItemId() {
        return getByName(DRIVEITEM_ID);
    }

    public Optional<String> getEventId() {
        return getByName(EVENT_ID);
    }

    /**
     * The ID of the group we belong to
     *
     * @return
     */
    public Optional<String> getGroupId() {
        return getByName(GROUP_ID);
    }

    /**
     * The ID of the user we belong to
     *
     * @return
     */
    public Optional<String> getUserId() {
        return getByName(USER_ID);
    }

    /**
     * The ID of the user, or failing that the group, we belong to
     *
     * @return
     */
    public Optional<String> getUserOrGroupId() {
        // User id wins over group id. setUserParts only ever stores one of the two, so the order
        // matters only for maps built some other way.
        Optional<String> ret = getByName(USER_ID);
        if (ret.isPresent()) {
            return ret;
        }
        return getByName(GROUP_ID);
    }

    public Optional<String> getMessageId() {
        return getByName(MESSAGE_ID);
    }

    /**
     * The user email of the group or user we belong to
     *
     * @return
     */
    public Optional<String> getUserOrGroupEmail() {
        return getByName(USER_OR_GROUP_EMAIL);
    }

    /**
     * Whether this is a user or group account
     *
     * @return
     */
    public boolean isIsUser() {
        return isUser;
    }

    /**
     * Whether this is a user or group account
     *
     * @param isUser
     */
    public void setIsUser(boolean isUser) {
        this.isUser = isUser;
    }

    private Optional<String> getByName(String name) {
        // A key stored with a null value (e.g. a file with no drive id) passes containsKey and
        // gives an empty Optional.
        if (info.containsKey(name)) {
            return Optional.ofNullable(info.get(name));
        }
        return Optional.empty();
    }

    public String encodeToString() {
        try {
            // Writes the flag into the map itself, so after the first call the map always holds an
            // IS_USER entry and getByName("IS_USER") would see it. The flag is stored as "true" or
            // "false" text so the whole map stays string to string.
            info.put("IS_USER", Boolean.toString(this.isUser));
            ObjectWriter ow = new ObjectMapper().writer();
            return ow.writeValueAsString(info);
        } catch (JsonProcessingException ex) {
            Logger.getLogger(GoogleConfirmInfo.class.getName()).log(Level.SEVERE, null, ex);
        }
        // On a write failure the caller gets an empty string, which fromString turns back into an
        // empty Optional rather than an object.
        return "";
    }

    @SuppressWarnings("unchecked")
    public static Optional<GoogleConfirmInfo> fromString(String in) {

        try {
            // Null or empty input gives an empty Optional without touching the JSON parser.
            if ((in == null) || in.isEmpty()) {
                return Optional.empty();
            }
            ObjectReader reader = new ObjectMapper().readerFor(Map.class);
            Map<String, String> info = reader.readValue(in);

            final String IS_USER = "IS_USER";
            // When IS_USER is missing, null goes to parseBoolean, which returns false, so an old
            // or hand-made string reads as a group.
            String strIsUser = info.get(IS_USER);
            boolean isUser = Boolean.parseBoolean(strIsUser);
            // The parsed map is kept as is, IS_USER entry included. Values are not checked to be
            // strings, so a non-string JSON value only fails when a getter casts it.
            return Optional.of(new GoogleConfirmInfo(info, isUser));
        } catch (JsonProcessingException ex) {
            Logger.getLogger(GoogleConfirmInfo.class.getName()).log(Level.SEVERE, null, ex);
        }
        return Optional.empty();
    }
}
