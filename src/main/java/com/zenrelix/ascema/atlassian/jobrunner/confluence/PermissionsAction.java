/*
 * Restricts a Confluence item to its owner, or to a set of users and groups, and later puts its
 * old restrictions back. Attachments and comments cannot be restricted directly, so both restrict
 * methods switch to the item's actionable parent. They read the current restrictions before
 * changing anything and save them in the undo store under the task id and content id. A saved
 * entry marks the item as already restricted for that task. restorePermissions reads that entry
 * back, reapplies it, and removes it only when the restore succeeds.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluencePermissionsUndoStore;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ParentInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.ContentRestriction;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.ContentRestrictions;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Group;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.GroupCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.UserCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.UsersAndGroupsRestrictions;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.ContentType;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.ISimpleWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.ResponseJsonWithStatus;
import com.zenrelix.ascema.core.jobrunner.IActionsPerformedStore;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only static methods and a logger, so calls share state only through the stores and REST
 * client passed in.
 */
public class PermissionsAction
{

    private static final Logger LOG = Logger.getLogger(PermissionsAction.class.getName());

    /**
     * Returns true when the owner-only restriction is applied, or when it was already done for
     * this task or parent; returns false when an attachment or comment has no actionable parent,
     * or when the REST call reports failure. Connection and server errors from the REST client
     * propagate to the caller.
     */
    public static boolean restrictPageToOwner(String origTaskId, ISimpleWrapper doc, Action act, ConfluenceRestBase rest, String origTemplate, IActionsPerformedStore checker, ConfluenceConfirmInfo confirm, ConfluencePermissionsUndoStore permissionsUndoStore) throws NoAtlassianConnectionException, FiveHundredException
    {
        //get the id
        String id = doc.getId();
        //if this is an attachment or comment then if there is no parent we cannot do anything
        if (doc.getContentType().equals(ContentType.ATTACHMENT) || doc.getContentType().equals(ContentType.COMMENT))
        {
            //check if already done for parent
            Optional<ParentInfo> parentInfoOpt = confirm.getParent();
            // Without a parent there is nothing that can carry the restriction, so the call fails
            // rather than restricting the attachment or comment itself.
            if (!parentInfoOpt.isPresent())
            {
                LOG.log(Level.WARNING, "Cannot find actionable parent for content type:{0} id:{1}", new Object[]
                {
                    doc.getContentType(), doc.getId()
                });
                return false;
            }
            // From here on, id is the parent's id, so the checker, the REST calls and the undo
            // store all work on the parent. Two attachments on the same page share one parent, so
            // the second one finds the action already performed and returns true.
            id = parentInfoOpt.get().getActionableParentId();
            Boolean check = checker.isAlreadyPerformed(origTaskId, id, act.toString());
            if (check)
            {
                LOG.log(Level.INFO, "Ignoring duplicate action on {0}", id);
                return true;
            }
        }
        //is already resticted then do not restrict
        if (isAlreadyResticted(origTaskId, id, permissionsUndoStore))
        {
            LOG.log(Level.INFO, "not restricting to owner again - already done for this task {0}", origTaskId);
            return true;
        }
        //get the owner of the doc being worked on
        User createdBy = doc.getOwner(rest);
        // The set holds only the owner's account id, and an empty group set is passed, so only the
        // owner keeps access.
        Set<String> userIds = new HashSet<>();
        userIds.add(createdBy.getAccountId());
        //get current restrictions so they can be restored later
        Optional<ContentRestrictions> restrictions = rest.getContentRestrictions(id);
        // The restrictions were read on the line before this call, so the saved copy is the state
        // before the change. Reading them after the change would save the owner-only restriction
        // as the undo state.
        if (rest.restrictPageToUserAndGroup(id, userIds, Collections.emptySet()))
        {
            // The action is recorded whether or not earlier restrictions were found.
            checker.putPerformed(origTaskId, id, act.toString());
            // Only a present result is saved. When there is none, the undo store has no entry for
            // this id, and restorePermissions later logs that no undo info exists and returns
            // true.
            if (restrictions.isPresent())
            {
                permissionsUndoStore.put(origTaskId, id, restrictions.get());
            }
            return true;
        }
        // Nothing is recorded on failure, so a later call for the same task tries again.
        return false;
    }

    /**
     * Users and groups are gathered from every action in the collection, not only from act; act is
     * used only as the key for the performed-action record. The return values and errors follow
     * the same rules as restrictPageToOwner.
     */
    public static boolean restrictPageToUserAndGroup(String origTaskId, ISimpleWrapper doc, Action act, Collection<Action> actions, ConfluenceRestBase rest, String origTemplate, IActionsPerformedStore checker, ConfluenceConfirmInfo confirm, ConfluencePermissionsUndoStore permissionsUndoStore) throws NoAtlassianConnectionException, FiveHundredException
    {
        Set<String> userids = new HashSet<>();
        Set<String> groupnames = new HashSet<>();
        for (Action action : actions)
        {
            if (action.getType().equals(ActionType.CONFLUENCE_RESTRICT_TO_USER))
            {
                // Values are comma-separated and trimmed, and the sets collapse duplicates. For
                // example, " a1, b2 ,a1" gives {"a1","b2"}.
                for (String id : action.getValue().split(","))
                {
                    userids.add(id.trim());
                }
            }
            // The two type checks are independent, and actions of any other type add nothing.
            if (action.getType().equals(ActionType.CONFLUENCE_RESTRICT_TO_GROUP))
            {
                for (String id : action.getValue().split(","))
                {
                    groupnames.add(id.trim());
                }
            }
        }
        //get the id
        String id = doc.getId();
        //if this is an attachment or comment then if there is no parent we cannot do anything
        if (doc.getContentType().equals(ContentType.ATTACHMENT) || doc.getContentType().equals(ContentType.COMMENT))
        {
            Optional<ParentInfo> parentInfoOpt = confirm.getParent();
            if (!parentInfoOpt.isPresent())
            {
                LOG.log(Level.WARNING, "Cannot find actionable parent for content type:{0} id:{1}", new Object[]
                {
                    doc.getContentType(), doc.getId()
                });
                return false;
            }
            // As in restrictPageToOwner, id now points at the parent. A parent already handled for
            // this task returns true without a second REST call.
            id = parentInfoOpt.get().getActionableParentId();
            Boolean check = checker.isAlreadyPerformed(origTaskId, id, act.toString());
            if (check)
            {
                LOG.log(Level.INFO, "Ignoring duplicate action on {0}", id);
                return true;
            }
        }
        //is already resticted then do not restrict
        if (isAlreadyResticted(origTaskId, id, permissionsUndoStore))
        {
            LOG.log(Level.INFO, "not restricting again - already done for this task {0}", origTaskId);
            return true;
        }
        // Restrictions are fetched before restricting, so the undo store receives the state before
        // the change.
        Optional<ContentRestrictions> restrictions = rest.getContentRestrictions(id);
        if (rest.restrictPageToUserAndGroup(id, userids, groupnames))
        {
            checker.putPerformed(origTaskId, id, act.toString());
            if (restrictions.isPresent())
            {
                //did have restricted info so save it
                permissionsUndoStore.put(origTaskId, id, restrictions.get());
            }
            return true;
        }
        return false;
    }

    /**
     * A saved undo entry for the task and id counts as proof that the restriction was applied.
     * restorePermissions removes the entry after a successful restore, so the same task can
     * restrict the item again after an undo.
     */
    private static boolean isAlreadyResticted(String origTaskId, String id, ConfluencePermissionsUndoStore permissionsUndoStore)
    {
        Optional<ContentRestrictions> opt = permissionsUndoStore.get(origTaskId, id);
        return opt.isPresent();
    }

    /**
     * Returns false only when a saved restriction could not be reapplied; every other path returns
     * true, including when there is nothing to undo.
     */
    public static boolean restorePermissions(String origTaskId, Optional<ISimpleWrapper> docOpt, Action act, Collection<Action> actions, ConfluenceRestBase rest, String origTemplate, IActionsPerformedStore checker, ConfluenceConfirmInfo confirm, ConfluencePermissionsUndoStore permissionsUndoStore) throws NoAtlassianConnectionException
    {
        // A root-type item with no document has nothing to restore. A non-root item with an empty
        // docOpt still goes to the parent branch, which does not read docOpt.
        if (docOpt.isEmpty() && confirm.isRootType())
        {
            return true;
        }

        // For root types the item itself was restricted. The saved entry is looked up by
        // confirm.getId(), while the restore call and the undo record use the document's id.
        if (confirm.isRootType())
        {
            //check if already done
            Boolean check = checker.isAlreadyUndone(origTaskId, docOpt.get().getId(), act.toString());
            // An undo already recorded for this task and document makes the call a no-op that
            // returns true.
            if (check)
            {
                LOG.info("already done undo permissions");
                return true;
            }
            //get the info from the store
            Optional<ContentRestrictions> opt = permissionsUndoStore.get(origTaskId, confirm.getId());
            if (opt.isPresent())
            {
                boolean ret = restorePermissionsFromRestrictions(opt.get(), docOpt.get().getId(), rest);
                if (ret)
                {
                    // The entry is kept when the restore fails, and the undo is not marked as
                    // done, so a later call retries it.
                    permissionsUndoStore.removeEntry(origTaskId, confirm.getId());
                    checker.putUndo(origTaskId, docOpt.get().getId(), act.toString());
                }
                return ret;
            }
        } else
        {
            //do for parent
            Optional<ParentInfo> parentOpt = confirm.getParent();
            // Non-root items, meaning attachments and comments, had their actionable parent
            // restricted. If no parent is known, the method falls through to the final return of
            // true.
            if (parentOpt.isPresent())
            {
                //check if already done
                Boolean check = checker.isAlreadyUndone(origTaskId, parentOpt.get().getActionableParentId(), act.toString());
                // Several children of one parent share the parent's undo, so after the first child
                // restores it, later children return true here.
                if (check)
                {
                    LOG.info("already done undo permissions for parent");
                    return true;
                }
                //get the info from the store
                Optional<ContentRestrictions> opt = permissionsUndoStore.get(origTaskId, parentOpt.get().getActionableParentId());
                if (opt.isPresent())
                {
                    boolean ret = restorePermissionsFromRestrictions(opt.get(), parentOpt.get().getActionableParentId(), rest);
                    if (ret)
                    {
                        permissionsUndoStore.removeEntry(origTaskId, parentOpt.get().getActionableParentId());
                        checker.putUndo(origTaskId, parentOpt.get().getActionableParentId(), act.toString());
                    }
                    return ret;
                }
            }
        }
        //no info so we can continue
        LOG.info("no undo info found");
        // Reached when no entry was saved, for example when the item had no earlier restrictions
        // or the entry was already removed by a successful restore.
        return true;

    }

    /**
     * First tries the saved restrictions as they are. If that fails, it rewrites the read and
     * update user and group lists in place with freshly fetched users and groups, then makes
     * exactly one more attempt and returns that attempt's result. Caught REST errors give false.
     */
    private static boolean restorePermissionsFromRestrictions(ContentRestrictions cr, String contentId, ConfluenceRestBase rest)
    {
        try
        {
            ResponseJsonWithStatus ret = rest.restorePermissions(contentId, cr);
            if (ret.success())
            {
                return true;
            }
            //restore failed so drop deleted users, refetch groups and try again
            Optional<ContentRestriction> opt = cr.getRead();
            // The read restriction is cleaned first; the update restriction gets the same
            // treatment afterwards.
            if (opt.isPresent())
            {
                Optional<UsersAndGroupsRestrictions> ugOpt = opt.get().getRestrictions();
                if (ugOpt.isPresent())
                {
                    Optional<UserCollection> userOpt = ugOpt.get().getUser();
                    if (userOpt.isPresent())
                    {
                        Set<User> usersRead = new HashSet<>();
                        for (User user : userOpt.get().getUsers())
                        {
                            // A user the lookup cannot find is left out of the rebuilt set.
                            Optional<User> userFetched = rest.getUserFromAccountId(user.getAccountId());
                            if (userFetched.isPresent())
                            {
                                User currentUser = userFetched.get();
                                // A fetched user whose account id equals its public name is
                                // treated as deleted and dropped. For example, accountId "x" with
                                // publicName "x" is removed.
                                if (currentUser.getAccountId().equals(currentUser.getPublicName()))
                                {
                                    //deleted
                                    LOG.log(Level.INFO, "Remove deleted user {0} in restore permissions",currentUser.getPublicName());
                                    continue;
                                }
                                usersRead.add(currentUser);
                            }
                        }
                        // This replaces the users inside cr. The store is not changed, because get
                        // deserialises a new object from stored bytes on every call.
                        userOpt.get().setUsers(usersRead);
                    }
                    Optional<GroupCollection> groupOpt = ugOpt.get().getGroup();
                    if (groupOpt.isPresent())
                    {
                        List<Group> groupsRead = new ArrayList<>();
                        for (Group group : groupOpt.get().getGroups())
                        {
                            // Each group is replaced by the object fetched by name, and names the
                            // lookup cannot find are dropped.
                            Optional<Group> groupFetched = rest.getGroupFromName(group.getName());
                            if (groupFetched.isPresent())
                            {
                                groupsRead.add(groupFetched.get());
                            }
                        }
                        groupOpt.get().setGroups(groupsRead);
                    }
                }
            }
            // The update restriction is rebuilt the same way as the read one.
            opt = cr.getUpdate();
            if (opt.isPresent())
            {
                Optional<UsersAndGroupsRestrictions> ugOpt = opt.get().getRestrictions();
                if (ugOpt.isPresent())
                {
                    Optional<UserCollection> userOpt = ugOpt.get().getUser();
                    if (userOpt.isPresent())
                    {
                        Set<User> usersUpdate = new HashSet<>();
                        for (User user : userOpt.get().getUsers())
                        {
                            Optional<User> userFetched = rest.getUserFromAccountId(user.getAccountId());
                            if (userFetched.isPresent())
                            {
                                //just remove users that cannot be found
                                User currentUser = userFetched.get();
                                if (currentUser.getAccountId().equals(currentUser.getPublicName()))
                                {
                                    //deleted
                                    LOG.log(Level.INFO, "Remove deleted user {0} in restore permissions",currentUser.getPublicName());
                                    continue;
                                }
                                usersUpdate.add(currentUser);
                            }
                        }
                        userOpt.get().setUsers(usersUpdate);
                    }
                    Optional<GroupCollection> groupOpt = ugOpt.get().getGroup();
                    if (groupOpt.isPresent())
                    {
                        List<Group> groupsUpdate = new ArrayList<>();
                        for (Group group : groupOpt.get().getGroups())
                        {
                            Optional<Group> groupFetched = rest.getGroupFromName(group.getName());
                            if (groupFetched.isPresent())
                            {
                                groupsUpdate.add(groupFetched.get());
                            }
                        }
                        groupOpt.get().setGroups(groupsUpdate);
                    }
                }
            }
            // This is the single retry; its result is final.
            return rest.restorePermissions(contentId, cr).success();
        } catch (NotFoundException | NoAtlassianConnectionException | FiveHundredException ex)
        {
            // Errors are logged and fall through to false, so the caller keeps the undo entry and
            // the undo is not recorded as done.
            Logger.getLogger(PermissionsAction.class.getName()).log(Level.WARNING, null, ex);
        }
        return false;
    }
}
