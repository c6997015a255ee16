/*
 * Removes selected permissions from a drive item and records them so they can be restored later.
 * Both restrict methods read the item's current permissions through the client and delete the ones
 * they reject. They store the deleted list in the undo store under the task template id and a key
 * made by joining the drive id and item id. revertPermissions looks up the same key, adds each
 * stored permission back and drops the entry. The ActionResult passed in is marked ok or na to
 * report the outcome.
 */
package com.zenrelix.ascema.o365.jobrunner.drive;

import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.PermissionHelper;
import com.microsoft.graph.beta.models.Permission;
import com.microsoft.graph.beta.models.SharePointIdentitySet;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PermissionsActionsHelper 
{
    private final O365PermissionUndoStore undoStore;
    private static final Logger LOG = Logger.getLogger(PermissionsActionsHelper.class.getName());
    private final O365Client client;

    public PermissionsActionsHelper(O365PermissionUndoStore undoStore, O365Client client)
    {
        this.undoStore = undoStore;
        this.client = client;
    }
    
    
    void revertPermissions(String taskTemplateId, String driveId, String driveItemId, ActionResult ret) 
    {
        // The key is the plain concatenation of drive id and item id, the same key the restrict
        // methods store under, so revert finds only entries written for the same template and
        // item.
        String key = driveId+driveItemId;
        Optional<List<Permission>> toSet = undoStore.get(taskTemplateId, key);
        // An absent entry is not treated as an error: the item may never have been restricted or
        // may already have been reverted, and the result is still reported ok.
        if (toSet.isEmpty())
        {
            LOG.info("no stored permissions, could have been already restricted");
            ret.ok();
        } else
        {
            for (Permission ur : toSet.get())
                PermissionHelper.addPermission(client, driveId, driveItemId, ur);
           
        }
        LOG.log(Level.INFO, "Reverted permissions on {0}", ret.getPath());
        // The entry is removed after the permissions are re-added, so a second revert for the same
        // key takes the empty branch.
        undoStore.removeEntry(taskTemplateId, key);
        ret.ok();
    }

    void restrictToOwners(String taskTemplateId, String driveId, String itemId, ActionResult ret) {
        String key = driveId+itemId;
        List<Permission> toSetBack = new ArrayList<>();
        boolean changed = false;
        List<Permission> members = client.getPermissions(driveId,itemId);
        for (Permission member : members)
        {
            boolean owner = false;
            // A permission with null roles counts as non-owner and is removed; only one whose
            // roles include exactly the string owner is kept.
            if (member.getRoles() != null)
                for (String s : member.getRoles())
                    if (s.equals("owner"))
                        owner = true;
            if (!owner)
            {
                client.removePermission(driveId, itemId, member);
                // Each removed permission is kept in toSetBack so revertPermissions can add it
                // back later.
                toSetBack.add(member);
                ret.ok();
                changed = true;
                LOG.log(Level.INFO, "Restrict to owner {0} ", ret.getPath());
            }
        }
        // The undo entry is written only when at least one permission was removed; otherwise the
        // result is marked na and the store is left untouched.
        if (!changed)
            ret.na();
        else
            undoStore.put(taskTemplateId, key, toSetBack);
    }

    void restrictToOrganisation(String taskTemplateId, String driveId, String itemId, ActionResult ret) {
        String key = driveId+itemId;
        List<Permission> toSetBack = new ArrayList<>();
        boolean changed = false;
        List<Permission> members = client.getPermissions(driveId,itemId);
        for (Permission member : members)
        {
            boolean anon = false;
            // A permission is removed when its sharing link scope is anonymous, or when any site
            // user it is granted to has a login name containing #ext#. For example, a link scoped
            // to organization whose identities all lack #ext# is kept.
            if (member.getLink() != null)
            {
               String scope = member.getLink().getScope();
               if (scope != null && scope.equals("anonymous"))
                   anon = true;
               if (scope != null && scope.equals("users"))
               {
                   if (member.getGrantedToIdentitiesV2() != null)
                   {
                       for (SharePointIdentitySet identity : member.getGrantedToIdentitiesV2())
                       {
                           if (identity.getSiteUser() != null)
                           {
                               if (identity.getSiteUser().getLoginName().contains("#ext#"))
                                   anon = true;
                           }
                       }
                   }
               }
            }
            if (member.getGrantedToIdentitiesV2() != null)
            {
                for (SharePointIdentitySet identity : member.getGrantedToIdentitiesV2())
                {
                    if (identity.getSiteUser() != null)
                    {
                        if (identity.getSiteUser().getLoginName().contains("#ext#"))
                            anon = true;
                    }
                }
            } else
            {
               // grantedToV2 is consulted only when grantedToIdentitiesV2 is null, so a permission
               // with an empty identity list is not checked against grantedToV2.
               if (member.getGrantedToV2() != null)
                    {
                        SharePointIdentitySet identity = member.getGrantedToV2();
                        if (identity.getSiteUser() != null)
                        {
                            if (identity.getSiteUser().getLoginName().contains("#ext#"))
                               anon = true;
                        }
                }
            }
                
            if (anon)
            {
                client.removePermission(driveId, itemId, member);
                toSetBack.add(member);
                ret.ok();
                changed = true;
                LOG.log(Level.INFO, "Restrict to org {0} ", ret.getPath());
            }
        }
        if (changed)
            undoStore.put(taskTemplateId, key, toSetBack);
        else
            ret.na();
    }
}
