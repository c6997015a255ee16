/*
 * Records the identifiers needed to find one Office 365 item again, such as a drive item, site
 * list, calendar event, Teams or chat message, OneNote page or mail message. They are kept as
 * string entries in a map, plus a flag saying whether the owner is a user or a group. Static
 * factories fill the entries for each item kind through set, and callers read them back through
 * Optional getters. encodeToString turns the map into a JSON object string and fromString rebuilds
 * an instance from one. The flag survives that round trip only because encodeToString writes it
 * into the map as an "IS_USER" entry before serialising.
 */
package com.zenrelix.ascema.o365.jobrunner.cache;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.zenrelix.ascema.o365.jobrunner.UserOrGroup;
import com.microsoft.graph.beta.models.Channel;
import com.microsoft.graph.beta.models.Chat;
import com.microsoft.graph.beta.models.ChatMessage;
import com.microsoft.graph.beta.models.Drive;
import com.microsoft.graph.beta.models.DriveItem;
import com.microsoft.graph.beta.models.Event;
import com.microsoft.graph.beta.models.List;
import com.microsoft.graph.beta.models.MailFolder;
import com.microsoft.graph.beta.models.Message;
import com.microsoft.graph.beta.models.OnenotePage;
import com.microsoft.graph.beta.models.Site;
import com.microsoft.graph.beta.models.Team;
import com.microsoft.graph.beta.models.User;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class O365ConfirmInfo implements Serializable {

    /**
     * Map keys under which each identifier is stored; they are also the JSON field names in
     * encodeToString output, so renaming one makes the matching getter return empty for strings
     * encoded before the change.
     */
    private static final String DRIVE_ID = "driveid";
    private static final String DOC_ID = "docid";
    private static final String EVENT_ID = "eventid";
    private static final String DRIVEITEM_ID = "itemid";
    private static final String LIST_ID = "listid";
    private static final String GROUP_ID = "groupid";
    private static final String USER_ID = "userid";
    private static final String FOLDER_ID = "folderid";
    private static final String CHANNEL_ID = "channelid";
    private static final String CHAT_ID = "chatid";
    private static final String PAGE_ID = "pageid";
    private static final String MESSAGE_ID = "messageid";
    private static final String REPLY_ID = "replyid";
    private static final String SITE_ID = "siteid";
    
    private static final long serialVersionUID = 1L;
    /**
     * Defaults to false; only createForCalanderEvent and createForNotes set it from the
     * UserOrGroup, so every other factory yields false even when it stores a user id, as
     * createForChat and createForOutlook do.
     */
    private boolean isUser = false;
    /**
     * Holds identifier entries keyed by the constants above; after encodeToString, or on an
     * instance built by fromString, it also holds an "IS_USER" entry with the flag as text.
     */
    private Map<String, String> info = null;

    public O365ConfirmInfo() {
        info = new HashMap<String, String>();
    }

    /**
     * Used only by fromString; it adopts the decoded map as given, so the "IS_USER" entry it
     * carries stays in info alongside the identifiers.
     */
    private O365ConfirmInfo(Map<String, String> map, boolean user) {
        isUser = user;
        info = map;
    }
    
    public static O365ConfirmInfo createForDriveItem(Drive d, DriveItem item) {
        O365ConfirmInfo ret = new O365ConfirmInfo();
        ret.set(DRIVE_ID, d.getId());
        ret.set(DRIVEITEM_ID, item.getId());
        return ret;
    }
    
    public static O365ConfirmInfo createForSiteItem(Site d, DriveItem item) {
        O365ConfirmInfo ret = new O365ConfirmInfo();
        ret.set(SITE_ID, d.getId());
        ret.set(DRIVEITEM_ID, item.getId());
        return ret;
    }
    
    public static O365ConfirmInfo createForListItem(Site d, List list) {
        O365ConfirmInfo ret = new O365ConfirmInfo();
        ret.set(SITE_ID, d.getId());
        ret.set(LIST_ID, list.getId());
        return ret;
    }

    /**
     * The owner goes under USER_ID or GROUP_ID depending on the UserOrGroup, so a group with id
     * "g1" and event "e1" gives groupid=g1, eventid=e1 and isUser false. CalendarActionator reads
     * only USER_ID, so group entries fail its id check.
     */
    public static O365ConfirmInfo createForCalanderEvent(UserOrGroup ug, Event ev) {
        O365ConfirmInfo ret = new O365ConfirmInfo();
        ret.setIsUser(ug.isIsUser());
        if (ug.isIsUser()) {
            ret.set(USER_ID, ug.getId());
        } else {
            ret.set(GROUP_ID, ug.getId());
        }
        ret.set(EVENT_ID, ev.getId());
        return ret;
    }

    /**
     * The team id is stored under GROUP_ID, the same key used for group calendar and notes
     * entries.
     */
    public static O365ConfirmInfo createForTeam(Team team, Channel channel, ChatMessage message) {
        O365ConfirmInfo ret = new O365ConfirmInfo();
        ret.set(GROUP_ID, team.getId());
        ret.set(CHANNEL_ID, channel.getId());
        ret.set(MESSAGE_ID, message.getId());
        return ret;
    }

    public static O365ConfirmInfo createForChat(User user, Chat chat, ChatMessage message) {
        O365ConfirmInfo ret = new O365ConfirmInfo();
        ret.set(USER_ID, user.getId());
        ret.set(CHAT_ID, chat.getId());
        ret.set(MESSAGE_ID, message.getId());
        return ret;
    }

    public static O365ConfirmInfo createForTeamReply(Team team, Channel channel, ChatMessage message, ChatMessage reply) {
        O365ConfirmInfo ret = new O365ConfirmInfo();
        ret.set(GROUP_ID, team.getId());
        ret.set(CHANNEL_ID, channel.getId());
        ret.set(MESSAGE_ID, message.getId());
        ret.set(REPLY_ID, reply.getId());
        return ret;
    }

    public static O365ConfirmInfo createForChatReply(User user, Chat chat, ChatMessage message, ChatMessage reply) {
        O365ConfirmInfo ret = new O365ConfirmInfo();
        ret.set(USER_ID, user.getId());
        ret.set(CHAT_ID, chat.getId());
        ret.set(MESSAGE_ID, message.getId());
        ret.set(REPLY_ID, reply.getId());
        return ret;
    }

    public static O365ConfirmInfo createForNotes(UserOrGroup ug, OnenotePage page) {
        O365ConfirmInfo ret = new O365ConfirmInfo();
        ret.set(PAGE_ID, page.getId());
        ret.setIsUser(ug.isIsUser());
        if (ug.isIsUser()) {
            ret.set(USER_ID, ug.getId());
        } else {
            ret.set(GROUP_ID, ug.getId());
        }
        return ret;
    }

    public static O365ConfirmInfo createForOutlook(User user, MailFolder folder, Message msg) {
        O365ConfirmInfo ret = new O365ConfirmInfo();
        ret.set(USER_ID, user.getId());
        ret.set(FOLDER_ID, folder.getId());
        ret.set(MESSAGE_ID, msg.getId());
        return ret;
    }

    /**
     * Overwrites any earlier value for the key; a null id from the model object is stored as a
     * null value, which getByName later reports as empty.
     */
    void set(String key, String val) {
        info.put(key, val);        
    }
    
    public Optional<String> getDriveId() {
        return getByName(DRIVE_ID);
    }
    
    public Optional<String> getSiteId() {
        return getByName(SITE_ID);
    }    

    public Optional<String> getDriveItemId() {
        return getByName(DRIVEITEM_ID);
    }

    public Optional<String> getDocId() {
        return getByName(DOC_ID);
    }
    
    public Optional<String> getEventId() {
        return getByName(EVENT_ID);
    }

    public Optional<String> getGroupId() {
        return getByName(GROUP_ID);
    }
    
    public Optional<String> getUserId() {
        return getByName(USER_ID);
    }
    
    public Optional<String> getFolderId() {
        return getByName(FOLDER_ID);
    }
    
    public Optional<String> getChannelId() {
        return getByName(CHANNEL_ID);
    }
    
    public Optional<String> getChatId() {
        return getByName(CHAT_ID);
    }
    
    public Optional<String> getPageId() {
        return getByName(PAGE_ID);
    }
    
    public Optional<String> getMessageId() {
        return getByName(MESSAGE_ID);
    }
    
    public Optional<String> getReplyId() {
        return getByName(REPLY_ID);
    }
    
    public Optional<String> getListId() {
        return getByName(LIST_ID);
    }

    
    
    public boolean isIsUser() {
        return isUser;
    }

    public void setIsUser(boolean isUser) {
        this.isUser = isUser;
    }    
    
    /**
     * containsKey alone is not enough because a key can map to null; ofNullable turns such an
     * entry into an empty Optional, the same result as a missing key.
     */
    private Optional<String> getByName(String name) {
        if (info.containsKey(name)) {
            return Optional.ofNullable(info.get(name));
        }
        return Optional.empty();
    }

    /**
     * Writes the flag into info itself, so each call mutates the map. Key order in the JSON
     * follows HashMap iteration and is not fixed. On a Jackson failure the error is logged at
     * SEVERE and an empty string is returned, which fromString in turn maps to an empty Optional.
     */
    public String encodeToString() {
        try {
            info.put("IS_USER", Boolean.toString(isUser));
            ObjectWriter ow = new ObjectMapper().writer();
            return ow.writeValueAsString(info);
        } catch (JsonProcessingException ex) {
            Logger.getLogger(O365ConfirmInfo.class.getName()).log(Level.SEVERE, null, ex);
            return "";
        }
    }

    /**
     * Null or empty input gives an empty Optional without parsing. Otherwise the JSON object is
     * read into a map and IS_USER is parsed with Boolean.parseBoolean, which yields false when the
     * entry is absent or is anything but "true" ignoring case. Parse errors are logged at SEVERE
     * and also give an empty Optional.
     */
    public static Optional<O365ConfirmInfo> fromString(String in) {
        try {
            if (in == null || in.isEmpty()) {
                return Optional.empty();
            }
            ObjectReader reader = new ObjectMapper().readerFor(Map.class);
            Map<String, String> info = reader.readValue(in);
            boolean isUser = Boolean.parseBoolean(info.get("IS_USER"));
            return Optional.of(new O365ConfirmInfo(info, isUser));
        } catch (JsonProcessingException ex) {
            Logger.getLogger(O365ConfirmInfo.class.getName()).log(Level.SEVERE, null, ex);
        }
        return Optional.empty();
    }
}
