/*
 * Removes groups of permissions from a Drive file, acting as the user or group named in a
 * GoogleConfirmInfo, and can restore them later. setPermissions chooses which permissions to
 * delete from the action type, deletes them, and saves them in a GooglePermissionsUndoStore under
 * the original task id and the file id. revertPermissions reads that entry, creates each
 * permission again, and then removes the entry. An undo therefore only works after setPermissions
 * has run for the same task id and file id.
 */
package com.zenrelix.ascema.google.jobrunner.actions;

import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.google.jobrunner.FileHelpers;
import com.zenrelix.ascema.google.jobrunner.GoogleCredentialsFactory;
import com.zenrelix.ascema.google.jobrunner.ServiceFactory;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleConfirmInfo;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;
import com.google.auth.oauth2.GoogleCredentials;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DrivePermissionAction {

    private static final Logger LOG = Logger.getLogger(DrivePermissionAction.class.getName());

    static boolean setPermissions(
            String origTaskId,
            GoogleConfirmInfo info,
            Action act,
            GooglePermissionsUndoStore undoStore) {
        // getDriveFromConfirmInfo gives empty when the drive item id is missing, so the get on
        // that id below cannot fail.
        Optional<Drive> opt = getDriveFromConfirmInfo(info);
        if (opt.isEmpty()) {
            return false;
        }
        Drive drive = opt.get();

        Optional<File> fileOpt = FileHelpers.getFileFromGoogle(drive, info.getDriveItemId().get());
        if (fileOpt.isEmpty()) {
            LOG.log(Level.WARNING, "no file {0}", info.getDriveItemId().get());
            return false;
        }
        File file = fileOpt.get();
        List<Permission> existing = file.getPermissions();

        List<Permission> toDelete = new ArrayList<>();
        // Permissions are chosen by type or role. For owner, user and anyone permissions,
        // REMOVE_DOMAIN picks 1 of 3 and RESTRICT_TO_OWNER picks 2 of 3. Any other action type
        // picks none.
        for (Permission p : existing) {

            switch (act.getType()) {
                case GOOGLE_DRIVE_REMOVE_ANYONE -> {
                    if (p.getType().equals("anyone")) {
                        toDelete.add(p);
                    }
                }
                case GOOGLE_DRIVE_REMOVE_DOMAIN -> {
                    if (p.getType().equals("anyone") || p.getType().equals("domain")) {
                        toDelete.add(p);
                    }
                }
                case GOOGLE_DRIVE_RESTRICT_TO_OWNER -> {
                    if (!p.getRole().equals("owner")) {
                        toDelete.add(p);
                    }
                }
            }

        }
        // basic guard against deleting all permissions.

        if (toDelete.size() == existing.size()) {
            // The check also refuses a file whose permission list is empty, because then both
            // sizes are 0.
            LOG.info("not setting empty permissions");
            return false;
        }

        for (Permission p : toDelete) {
            try {
                // A failed delete is logged and the loop goes on, so the permissions saved below
                // may include some that were never removed.
                drive.permissions().delete(file.getId(), p.getId()).execute();
                LOG.log(Level.INFO, "removed permission {0} from {1}",
                        new Object[]{p.getDisplayName(), file.getName()});
            } catch (IOException ex) {
                Logger.getLogger(DrivePermissionAction.class.getName()).log(Level.WARNING, null, ex);
            }
        }

        saveOldState(origTaskId, file.getId(), toDelete, undoStore);
        return true;
    }

    static boolean revertPermissions(
            String origTaskId, GoogleConfirmInfo info, Action act, GooglePermissionsUndoStore undoStore) {

        Optional<String> fileOpt = info.getDriveItemId();
        if (fileOpt.isEmpty()) {
            LOG.warning("no fileId to undo action");
            return false;
        }
        String fileId = fileOpt.get();

        Optional<List<Permission>> permissionsOpt = undoStore.get(origTaskId, fileId);
        if (permissionsOpt.isEmpty()) {
            LOG.warning("no stored permissions to undo action");
            // Returning true lets the caller treat an undo with nothing stored as done.
            return true; // nothing stored, so there is nothing to undo
        }

        Optional<Drive> opt = getDriveFromConfirmInfo(info);
        if (opt.isEmpty()) {
            return false;
        }
        Drive drive = opt.get();

        for (Permission p : permissionsOpt.get()) {

            try {
                Permission toSet = createWritablePermission(p);
                // Notification email is turned off, so restoring access does not email the people
                // whose permissions are created again.
                drive.permissions().create(fileId, toSet).setSendNotificationEmail(false).execute();
            } catch (IOException ex) {
                Logger.getLogger(DrivePermissionAction.class.getName()).log(Level.WARNING, null, ex);
            }

        }

        // The undo entry is removed even if some creates failed, so a second revert finds nothing
        // to restore.
        undoStore.removeEntry(origTaskId, fileId);
        return true;
    }

    /**
     * Copies only the fields set on the create request. The id and any fields not copied here are
     * left unset on the new permission.
     */
    private static Permission createWritablePermission(Permission p) {
        Permission ret = new Permission();
        ret.setType(p.getType());
        ret.setEmailAddress(p.getEmailAddress());
        ret.setRole(p.getRole());

        ret.setAllowFileDiscovery(p.getAllowFileDiscovery());
        ret.setDomain(p.getDomain());

        ret.setExpirationTime(p.getExpirationTime());

        ret.setView(p.getView());

        ret.setPendingOwner(p.getPendingOwner());

        return ret;
    }

    private static void saveOldState(String origTaskId, String fileId, List<Permission> permissions, GooglePermissionsUndoStore undoStore) {
        undoStore.put(origTaskId, fileId, permissions);
    }

    /**
     * Acts as the user whose email is in the confirm info, or uses the user or group id when no
     * email is present. It gives empty when there is no drive item id, no email or id, or no
     * credentials are found.
     */
    private static Optional<Drive> getDriveFromConfirmInfo(GoogleConfirmInfo info) {
        Optional<String> driveItemOpt = info.getDriveItemId();
        Optional<String> emailOpt = info.getUserOrGroupEmail();
        if (emailOpt.isEmpty()) {
            emailOpt = info.getUserOrGroupId();
        }
        if (driveItemOpt.isPresent()) {
            Optional<GoogleCredentials> credsOpt = Optional.empty();

            if (emailOpt.isPresent()) {
                credsOpt = GoogleCredentialsFactory.getCredentailsForUser(emailOpt.get());
            }

            if (credsOpt.isPresent()) {
                Drive drive = ServiceFactory.getInstance().getDriveFromCredentials(credsOpt.get());
                return Optional.of(drive);
            } else {
                LOG.warning("Failed to get credentials , no user or group");
            }
        } else {
            LOG.warning("no driveopt");
        }
        return Optional.empty();
    }
}
