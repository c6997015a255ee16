/*
 * Makes the Gmail API calls behind label actions: finding, creating, applying and removing a user
 * label on one message, and turning Gmail system label names into display words. setLabel and
 * removeLabel are the entry points called by GMailActionator; both hold the class lock and use the
 * private helpers. Each helper catches IOException, logs it and reports failure as false or an
 * empty Optional. Created label ids are cached in the SimpleUndoStore under the "mail_label"
 * group, keyed by user id followed by label name.
 */
package com.zenrelix.ascema.google.jobrunner.actions;

import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleConfirmInfo;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.LabelColor;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.ModifyMessageRequest;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GmailLabelAction {

    private final static Logger LOG = Logger.getLogger(GmailLabelAction.class.getName());

    /**
     * Finds the label in three steps: the cached id if Gmail still has that label, then a label
     * whose name is the action's value, then a newly created label. Only a newly created label is
     * written to the cache; one found by name is not. Being static synchronized, calls for all
     * messages are serialised, so one call's find-or-create steps never interleave with another's.
     */
    synchronized static boolean setLabel(GoogleConfirmInfo info, Action act, String userId, Gmail service, SimpleUndoStore undoStore) {

        Optional<String> msgIdOpt = info.getMessageId();

        if (msgIdOpt.isEmpty()) {
            LOG.warning("no message id in confirm info");
            return false;
        }

        Label toApply = null;
        // Key example: user id u1 and label name Reviewed give u1Reviewed.
        Optional<String> labelIdOpt = undoStore.get("mail_label", userId + act.getValue());
        if (labelIdOpt.isPresent()) {
            Optional<Label> opt = getLabelWithId(labelIdOpt.get(), service, userId);
            if (opt.isPresent()) {
                toApply = opt.get();
            }
        }
        if (toApply == null) {
            Optional<Label> opt = getLabelWithName(act.getValue(), service, userId);

            if (opt.isPresent()) {
                toApply = opt.get();
            } else {
                opt = createLabelWithName(act.getValue(), service, userId);
                if (opt.isEmpty()) {
                    LOG.log(Level.WARNING, "Failed to create label with name {0}", act.getValue());
                    return false;
                }
                toApply = opt.get();
                undoStore.put("mail_label", userId + act.getValue(), toApply.getId());
            }
        }

        return applyLabelToMessage(msgIdOpt.get(), toApply.getId(), service, userId);
    }

    /**
     * A missing label counts as success, since there is nothing to take off. The label is fetched
     * before the removal, so its message total still counts this message; a total of 1 or less
     * means no other message carries it, and the cached id is dropped. The label itself stays in
     * Gmail.
     */
    synchronized static boolean removeLabel(GoogleConfirmInfo info, Action act, String userId, Gmail service, SimpleUndoStore undoStore) {

        Optional<Label> opt = getLabelWithName(act.getValue(), service, userId);
        if (opt.isEmpty()) {
            LOG.log(Level.WARNING, "no label with name {0} to remove", act.getValue());
            return true;
        }
        Label l = opt.get();

        Optional<String> msgId = info.getMessageId();
        if (msgId.isEmpty()) {
            LOG.warning("no msg id in removeLabel");
            return false;
        }

        removeLabelFromMessage(msgId.get(), l.getId(), service, userId);
        if (l.getMessagesTotal() <= 1) { // only this message!
            LOG.log(Level.INFO, "no messages left with the label {0} -  removing", l.getName());
            undoStore.removeEntry("mail_label", userId + act.getValue());
        }
        return true;
    }

    private static boolean applyLabelToMessage(String msgId, String labelId, Gmail service, String userId) {

        try {
            ModifyMessageRequest msg = new ModifyMessageRequest();
            // Adds just this one label; the message's other labels are left as they are.
            msg.setAddLabelIds(Collections.singletonList(labelId));
            Message m = service.users().messages().modify(userId, msgId, msg).execute();
            return true;
        } catch (IOException ex) {
            Logger.getLogger(GmailLabelAction.class.getName()).log(Level.WARNING, null, ex);
        }
        return false;
    }

    private static boolean removeLabelFromMessage(String msgId, String labelId, Gmail service, String userId) {

        try {
            ModifyMessageRequest msg = new ModifyMessageRequest();
            msg.setRemoveLabelIds(Collections.singletonList(labelId));
            service.users().messages().modify(userId, msgId, msg).execute();
            return true;
        } catch (IOException ex) {
            Logger.getLogger(GmailLabelAction.class.getName()).log(Level.WARNING, null, ex);
        }
        return false;
    }

    /**
     * Scans all of the user's labels for an exact, case-sensitive name match and returns the first
     * one. The match is fetched again with labels.get, so the result is the full label resource,
     * including the message count that removeLabel reads.
     */
    private static Optional<Label> getLabelWithName(String name, Gmail service, String userId) {
        try {
            ListLabelsResponse rsp = service.users().labels().list(userId).execute();
            List<Label> all = rsp.getLabels();

            for (Label l : all) {
                if (l.getName().equals(name)) {
                    Label details = service.users().labels().get(userId, l.getId()).execute();
                    return Optional.of(details);
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(GmailLabelAction.class.getName()).log(Level.WARNING, null, ex);
        }

        return Optional.empty();
    }

    /**
     * Confirms a cached id still exists: for a deleted label the get call throws, which ends here
     * as empty, so setLabel falls back to a search by name.
     */
    private static Optional<Label> getLabelWithId(String id, Gmail service, String userId) {
        try {
            Label ret = service.users().labels().get(userId, id).execute();
            if (ret != null) {
                return Optional.of(ret);
            }
        } catch (IOException ex) {
            Logger.getLogger(GmailLabelAction.class.getName()).log(Level.WARNING, null, ex);
        }

        return Optional.empty();
    }

    /**
     * New labels are user labels shown in both the label list and the message list, with a fixed
     * text and background colour pair.
     */
    private static Optional<Label> createLabelWithName(String name, Gmail service, String userId) {
        try {
            Label l = new Label();
            l.setName(name);
            LabelColor colour = new LabelColor();
            colour.setBackgroundColor("#fb4c2f");
            colour.setTextColor("#ffffff");
            l.setColor(colour);
            l.setLabelListVisibility("labelShow");
            l.setMessageListVisibility("show");
            l.setType("user");
            l.setMessagesTotal(0);
            Label ret = service.users().labels().create(userId, l).execute();
            if (ret != null) {
                return Optional.of(ret);
            }
        } catch (IOException ex) {
            Logger.getLogger(GmailLabelAction.class.getName()).log(Level.WARNING, null, ex);
        }

        return Optional.empty();
    }

    /**
     * Maps a string of Gmail system label ids to one display word by substring test in a fixed
     * priority order, so the first match in that order wins: "UNREAD,INBOX,IMPORTANT" gives Inbox,
     * not Important. TRASH shows as Bin, and a string with none of these comes back unchanged.
     */
    public static String getMainLabel(String labels) {
        // converts the main label from gmail to an easier to understand form

        if (labels.contains("INBOX")) {
            return "Inbox";
        } else if (labels.contains("SENT")) {
            return "Sent";
        } else if (labels.contains("STARRED")) {
            return "Starred";
        } else if (labels.contains("DRAFTS")) {
            return "Drafts";
        } else if (labels.contains("SNOOZED")) {
            return "Snoozed";
        } else if (labels.contains("SPAM")) {
            return "Spam";
        } else if (labels.contains("TRASH")) {
            return "Bin";
        } else if (labels.contains("IMPORTANT")) {
            return "Important";
        } else if (labels.contains("UNREAD")) {
            return "Unread";
        } else if (labels.contains("CATEGORY_PERSONAL")) {
            return "Personal";
        } else if (labels.contains("CATEGORY_FORUMS")) {
            return "Forums";
        } else if (labels.contains("CATEGORY_SOCIAL")) {
            return "Social";
        } else if (labels.contains("CATEGORY_UPDATES")) {
            return "Updates";
        } else if (labels.contains("CATEGORY_PROMOTIONS")) {
            return "Promotions";
        }
        return labels;
    }
}
