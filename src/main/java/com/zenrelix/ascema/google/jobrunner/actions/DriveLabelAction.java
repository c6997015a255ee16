/*
 * Applies a Drive label modification to one file as the user named in the confirm info, and
 * reverts it from a saved snapshot. setLabel decodes a DriveLabelModificationCommand from the
 * action value, snapshots the fields it will touch into the SimpleUndoStore under the key docId
 * plus labelId, then applies the change through a shared DriveLabelHelper. undoLabel looks up that
 * key: a stored snapshot is written back and its entry removed, and with no snapshot the label is
 * removed from the file. Both obtain their Drive client through getDriveForUser.
 */
package com.zenrelix.ascema.google.jobrunner.actions;

import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.google.jobrunner.GoogleCredentialsFactory;
import com.zenrelix.ascema.google.jobrunner.ServiceFactory;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleConfirmInfo;
import com.zenrelix.ascema.indexingcommon.endpoint.google.DriveLabelFieldModification;
import com.zenrelix.ascema.indexingcommon.endpoint.google.DriveLabelModificationCommand;
import com.zenrelix.ascema.indexingcommon.endpoint.google.DriveLabelModificationSerialisation;
import com.zenrelix.ascema.indexingcommon.endpoint.google.GoogleLabelFieldSelectChoice;
import com.zenrelix.ascema.indexingcommon.endpoint.google.LabelFieldType;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Label;
import com.google.api.services.drive.model.LabelField;
import com.google.auth.oauth2.GoogleCredentials;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DriveLabelAction {
    private static final Logger LOG = Logger.getLogger(DriveLabelAction.class.getName());
    /**
     * One helper instance is shared by every static call in this class.
     */
    private static final DriveLabelHelper helper = new DriveLabelHelper();

    // strategy:
    // (a) serialise the original state to the undo store
    // (b) modify the label
    // RESULT:
    // undoStore has the original field values encoded as a DriveLabelModificationCommand
    static boolean setLabel(String origTaskId, GoogleConfirmInfo info, Action act, SimpleUndoStore undoStore) {
        // The action value is JSON for a DriveLabelModificationCommand; if it does not decode,
        // false is returned before any Drive client is built.
        Optional<DriveLabelModificationCommand> opt = DriveLabelModificationSerialisation.fromJson(act.getValue());
        if (!opt.isPresent()) {
            LOG.log(Level.WARNING, "Failed to deserialize drivelabelmodification {0}", act.getValue());
            return false;
        }

        Optional<Drive> drive = getDriveForUser(info);
        if (drive.isEmpty()) {
            return false;
        }

        Optional<String> docIdOpt = info.getDriveItemId();
        if (docIdOpt.isEmpty()) {
            LOG.log(Level.WARNING, "no docid in confirm info? {0}", info.encodeToString());
            return false;
        }

        DriveLabelModificationCommand mod = opt.get();
        String docId = docIdOpt.get();

        try {
            // The snapshot is taken before the change, so it holds the pre-change values;
            // saveOldState logs its own field errors, so the change goes ahead even with a partial
            // snapshot. True is returned only when modifyFileLabel yields a value, and an
            // IOException from it gives false.
            saveOldState(drive.get(), origTaskId, docId, mod, undoStore);
            return helper.modifyFileLabel(drive.get(), docId, mod).isPresent();
        } catch (IOException ex) {
            Logger.getLogger(DriveLabelAction.class.getName()).log(Level.WARNING, null, ex);
        }
        return false;
    }

    /**
     * Snapshots the current values of only the fields that mod will change. If the label is not on
     * the file nothing is stored, which is the case undoLabel handles by removing the label.
     */
    private static void saveOldState(Drive drive, String origTaskId, String docId,
                              DriveLabelModificationCommand mod, SimpleUndoStore undoStore) {

        Optional<Label> existingLabelOpt = helper.getLabelOnFileWithId(drive, docId, mod.getLabelId());
        if (existingLabelOpt.isEmpty()) {
            return;
        }

        Label existingLabel = existingLabelOpt.get();

        // re-create mod command with original field values
        DriveLabelModificationCommand toSave = new DriveLabelModificationCommand();
        // The snapshot targets the same label id, so writing it back touches the same label.
        toSave.setLabelId(mod.getLabelId());
        List<DriveLabelFieldModification> fieldsToSave = new ArrayList();
        toSave.setFields(fieldsToSave);

        for (DriveLabelFieldModification fieldMod : mod.getFields()) {
            try {
                // An IOException here is caught per field, so that field is left out and the
                // others are still saved.
                Optional<LabelField> existingOpt = helper.getCurrentLabelFieldForFile(drive, existingLabel,
                        fieldMod.getFieldId());
                if (existingOpt.isPresent()) {

                    // If the field exists but every value kind below is null or empty, no entry is
                    // added for it.
                    LabelField f = existingOpt.get();
                    DriveLabelFieldModification existing = new DriveLabelFieldModification();
                    existing.setFieldId(f.getId());

                    if (f.getDateString() != null && !f.getDateString().isEmpty()) {
                        // Only the first non-empty value kind of a field is saved, checked in the
                        // order date, integer, selection, text, user.
                        existing.setDateValues(DateConverter.toJavaDate(f.getDateString()));
                        existing.setFieldType(LabelFieldType.DATE);
                        fieldsToSave.add(existing);
                    } else if (f.getInteger() != null && !f.getInteger().isEmpty()) {
                        existing.setIntegerValues(f.getInteger());
                        existing.setFieldType(LabelFieldType.INTEGER);
                        fieldsToSave.add(existing);
                    } else if (f.getSelection() != null && !f.getSelection().isEmpty()) {
                        // Only the selected value is known here, so each is kept as the first
                        // constructor argument with the other two left empty.
                        List<GoogleLabelFieldSelectChoice> choices = new ArrayList();
                        for (String s : f.getSelection()) {
                            choices.add(new GoogleLabelFieldSelectChoice(s, "", ""));
                        }
                        existing.setSelectionValues(choices);
                        existing.setFieldType(LabelFieldType.SELECTION);
                        fieldsToSave.add(existing);
                    } else if (f.getText() != null && !f.getText().isEmpty()) {
                        existing.setTextValues(f.getText());
                        existing.setFieldType(LabelFieldType.TEXT);
                        fieldsToSave.add(existing);
                    } else if (f.getUser() != null && !f.getUser().isEmpty()) {
                        // Users are saved by email address alone.
                        existing.setUserValues(f.getUser().stream()
                                .map(u -> u.getEmailAddress()).collect(Collectors.toList()));
                        existing.setFieldType(LabelFieldType.USER);
                        fieldsToSave.add(existing);
                    }
                } else {
                    // A field with no value yet is saved by its id alone, so undo unsets it.
                    DriveLabelFieldModification unset = new DriveLabelFieldModification();
                    unset.setFieldId(fieldMod.getFieldId());
                    fieldsToSave.add(unset);
                }
            } catch (IOException ex) {
                Logger.getLogger(DriveLabelAction.class.getName()).log(Level.WARNING, null, ex);
            }
        }
        // The key joins docId and labelId with no separator, e.g. docId "d1" and labelId "L9" give
        // "d1L9"; undoLabel rebuilds the same key.
        String ser = DriveLabelModificationSerialisation.toJson(toSave);
        undoStore.put(origTaskId, docId + mod.getLabelId(), ser);
    }

    /**
     * Restores the label state recorded by setLabel for the same task id, file and label. Only the
     * label id is taken from the action value; its field values are not used here.
     */
    static boolean undoLabel(String origTaskId, GoogleConfirmInfo info, Action act, SimpleUndoStore undoStore) {
        Optional<DriveLabelModificationCommand> opt = DriveLabelModificationSerialisation.fromJson(act.getValue());
        if (!opt.isPresent()) {
            LOG.log(Level.WARNING, "Failed to deserialize drivelabelmodification {0}", act.getValue());
            return false;
        }

        Optional<String> docIdOpt = info.getDriveItemId();
        if (docIdOpt.isEmpty()) {
            LOG.log(Level.WARNING, "no docid in confirm info? {0}", info.encodeToString());
            return false;
        }

        Optional<Drive> drive = getDriveForUser(info);
        if (drive.isEmpty()) {
            return false;
        }

        DriveLabelModificationCommand mod = opt.get();
        String docId = docIdOpt.get();

        Optional<String> ser = undoStore.get(origTaskId, docId + mod.getLabelId());
        if (ser.isPresent()) {
            // If the stored JSON no longer decodes, false is returned and the label is left as it
            // is.
            Optional<DriveLabelModificationCommand> existingOpt = DriveLabelModificationSerialisation.fromJson(ser.get());
            if (existingOpt.isPresent()) {
                try {
                    // The entry is removed only after the old values are written back, so if that
                    // write throws, the saved state is kept for a later undo.
                    helper.modifyFileLabel(drive.get(), docId, existingOpt.get());
                    // The Optional from modifyFileLabel is not checked, so the entry is removed
                    // and true returned whenever that call does not throw.
                    undoStore.removeEntry(origTaskId, docId + mod.getLabelId());
                    return true;
                } catch (IOException ex) {
                    Logger.getLogger(DriveLabelAction.class.getName()).log(Level.WARNING, null, ex);
                }
            }
            return false;
        }

        // Reached when no saved state exists. The label was
        // then absent before, so removing it restores the original state.
        try {
            // The helper's boolean is returned as is; an IOException gives false.
            return helper.removeFileLabel(drive.get(), docId, mod.getLabelId());
        } catch (IOException ex) {
            Logger.getLogger(DriveLabelAction.class.getName()).log(Level.WARNING, null, ex);
        }
        return false;
    }


    /**
     * Builds a Drive client from the credentials of the user or group email in info. Each missing
     * step (no email, no credentials or a null client) gives an empty result, and the first two
     * are logged.
     */
    private static Optional<Drive> getDriveForUser(GoogleConfirmInfo info) {
        Optional<String> email = info.getUserOrGroupEmail();
        if (email.isEmpty()) {
            LOG.warning("no email in confirm info");
            return Optional.empty();
        }

        Optional<GoogleCredentials> googleCreds = GoogleCredentialsFactory.getCredentailsForUser(email.get());
        if (googleCreds.isEmpty()) {
            LOG.log(Level.WARNING, "no creds for {0}", email.get());
            return Optional.empty();
        }

        Drive d = ServiceFactory.getInstance().getDriveFromCredentials(googleCreds.get());
        if (d != null) {
            return Optional.of(d);
        }

        return Optional.empty();
    }
}
