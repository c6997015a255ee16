/*
 * Applies Alfresco actions to one document found by repository path and reverses them again,
 * recording the outcome in an ActionResult. The four action kinds are aspect, copy, move and tag.
 * The CMIS session handles lookups, aspect updates and moves. The REST helper handles tags, copies
 * and deletes. Perform requests resolve the document once and hand the whole action list to
 * doAction. Undo resolves a document separately for each action, at the original path or in the
 * target folder. Copies and moves are recorded in the performed store under the task template id,
 * the document id and "copy" or "move", so a rerun of the same task does not repeat them.
 */
package com.zenrelix.ascema.alfresco.jobrunner;

import com.zenrelix.ascema.alfresco.jobrunner.cache.AlfrescoFileInfo;
import com.zenrelix.ascema.core.events.ActionChangingEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.jobrunner.BaseActionator;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionType;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.FileableCmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.json.JSONArray;
import org.json.JSONObject;

public class Actionator extends BaseActionator
{

    private final static Logger LOG = Logger.getLogger(Actionator.class.getName());
    
    /**
     * Null when the REST helper could not log in during construction.
     */
    private RestActions rest;
    /**
     * Set from whether a session was supplied. When it is false, every perform and undo request
     * with actions fails with "No Connection" before any lookup.
     */
    private boolean hasCmisConnection = false;
    /**
     * Cleared only when the REST login fails, in which case rest is null; tag actions check this
     * flag, the ignore-path check then takes the host from the stored credentials, but copy and
     * delete call rest without checking it.
     */
    private boolean hasRestConnection = true;
    
    private final Session session;

    /**
     * Uses the shared session from CMISSessionFac. If that yields null, the instance is still
     * built, but every action request fails.
     */
    public static Actionator fromBuiltInSession(WorkPackage wp, ActionsPerformedStore performedStore)
    {
        return new Actionator(wp, CMISSessionFac.getSession(), performedStore);
    }

    public Actionator(WorkPackage wp, Session session, ActionsPerformedStore performedStore)
    {
        super(wp, performedStore);

        this.session = session;
        hasCmisConnection = (session != null);
        // Building the REST helper is where the login happens. A NotLoggedInException leaves rest
        // null and the flag false, while CMIS-only actions can still run.
        try
        {
            rest = new RestActions(new HttpHelper());
        } 
        catch (NotLoggedInException ex)
        {
            hasRestConnection = false;
            rest = null;
        }
        
        // Only a warning; construction does not fail, and each request reports the missing
        // connection itself.
        if (!hasCmisConnection)
            LOG.log(Level.WARNING, "No cmis connections - not going to perform any actions {0}", 
                    CMISSessionFac.getLastFailureReason());
    }

    /**
     * The result keeps the path exactly as the file info holds it, while the lookup uses a copy
     * with backslashes turned into slashes (for example "Sites\\a\\x.txt" becomes
     * "Sites/a/x.txt"). A null or empty list gives a not-applicable result. No session, or no
     * document at the path, gives a failed result. Otherwise doAction decides the outcome.
     */
    public ActionResult doActionFromFileInfo(List<Action> actions, AlfrescoFileInfo info)
    {
        String path = info.getPath().replace("\\", "/");
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.ALFRESCO),
               true, actions, info.getPath());

        if (actions != null && !actions.isEmpty())
        {
            if (!hasCmisConnection)
            {
                LOG.warning("No cmis connection");
                ret.fail("No Connection");
            } 
            else
            {
                Document doc = getDocumentFromPath(path, session);

                if (doc != null)
                {
                    doAction(actions, doc, ret);
                    return ret;
                } 
                else
                {
                    LOG.log(Level.WARNING, "No document to perform action on {0}", info.getPath());
                    ret.fail("Document not found");
                }
            }
        } 
        else
            ret.na();

        return ret;
    }

    /**
     * Same flow as doActionFromFileInfo for a plain path string. The result is built before the
     * slash replacement, so it reports the path as the caller gave it.
     */
    public ActionResult doActionFromPath(List<Action> actions, String path)
    {
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.ALFRESCO),
               true, actions, path);
        
        path = path.replace("\\", "/");

        if (actions != null && !actions.isEmpty())
        {
            if (!hasCmisConnection)
            {
                LOG.warning("No cmis connection");
                ret.fail("No Connection");
            } 
            else
            {
                Document doc = getDocumentFromPath(path, session);

                if (doc != null)
                {
                    doAction(actions, doc, ret);
                    return ret;
                } 
                else
                {
                    LOG.log(Level.WARNING, "No document to perform action on {0}", path);
                    ret.fail("Document not found");
                }
            }
        } 
        else
            ret.na();
        
        return ret;
    }

    /**
     * Every action in the list writes into the same result, so the last ok or fail call sets its
     * final state. An exception in one action is logged, fails the result, and the loop goes on to
     * the next action.
     */
    private void doAction(List<Action> actions, Document doc, ActionResult ret)
    {
        // Paths on the ignore list for this host are skipped for all actions. Without a REST login
        // the host comes from the stored credentials, as RestAuth reads it.
        String host = hasRestConnection ? rest.getHost()
                : SettingsFile.getInstance().getCloudCredentials().map(CloudCredentials::getHost).orElse("");
        // The check uses the path the repository reports for the document, not the path the caller
        // asked for.
        if (isActionIgnorePath(host, CmisObjectUtils.getPath(doc)))
        {
            LOG.log(Level.INFO, "{0} is in action ignore list, not performing action", CmisObjectUtils.getPath(doc));
            // One ignore result covers the whole list: no action runs and no change event is
            // posted.
            ret.ignore();
        }
        else
        {
            
            //Announce that this document is about to be changed
            EventBus.eventBus.post(new ActionChangingEvent(doc.getId(),
                    NamedArea.fromCloud(CloudPlatformAreaType.ALFRESCO)));
            
            for (Action act : actions)
            {
                try
                {
                    LOG.log(Level.INFO, "Do action {0}", act);

                    switch (act.getType())
                    {
                        case ALFRESCO_ASPECT:
                            addAspect(doc, act, ret);
                            break;

                        case ALFRESCO_COPY:
                            copyFile(doc, act, ret);
                            break;

                        case ALFRESCO_MOVE:
                            moveFile(doc, act, ret);
                            break;

                        case ALFRESCO_TAG:
                            // Each tag action is checked on its own, so without REST the tag fails
                            // while the other actions in the list still run.
                            if (!hasRestConnection)
                            {
                                LOG.info("Not tagging - no rest connection");
                                ret.fail("No Connection");
                            } 
                            else
                            {
                                // One tag per action, taken from the action value.
                                boolean ok = rest.addNewTags(doc.getId(), Collections.singleton(act.getValue()));

                                if (ok)
                                {
                                    ret.ok();
                                } 
                                else
                                {
                                    ret.fail("Failed to add tags");
                                }
                            }

                            break;

                        // An unknown type only logs; the result keeps whatever an earlier action
                        // set.
                        default:
                            LOG.warning("Unknown action type");
                    }
                }
                catch (Exception ex)
                {
                    LOG.warning(ex.getMessage());
                    ret.fail(ex.getMessage());
                }
            }
        }
    }

    /**
     * Reads the secondary type ids, appends the aspect if it is missing, and writes the whole list
     * back. An aspect that is already present counts as success without any update.
     */
    private void addAspect(Document doc, Action act, ActionResult ret)
    {
        String aspect = act.getValue();
        // copied: the client gives an immutable empty list for a document without secondary types
        List<Object> aspects = new ArrayList<>(doc.getProperty("cmis:secondaryObjectTypeIds").getValues());
        if (!aspects.contains(aspect))
        {
            aspects.add(aspect);
            HashMap<String, Object> props = new HashMap();
            props.put("cmis:secondaryObjectTypeIds", aspects);
            // Success here means only that updateProperties returned an object.
            boolean ok = doc.updateProperties(props) != null;
            
            if (ok)
            {
                ret.ok();
            } 
            else
            {
                ret.fail("Failed to add aspect");
            }
        } 
        else
            ret.ok();
    }

    /**
     * Copies into the folder named by the action value. On success it records the source's id
     * under "copy", which the check on a rerun looks up.
     */
    private void copyFile(Document doc, Action act, ActionResult ret)
    {
        String folder = act.getValue();

        if (doc != null)
        {
            if (actionsPerformedStore.isAlreadyPerformed(workPack.job().getTaskTemplateId(),
                    doc.getId(), "copy"))
            {
                LOG.log(Level.INFO, "already copied {0} not repeating action", doc.getName());
                ret.ok();
                return;
            } 
            else
            {
                // The target folder is found by path over CMIS, but the copy itself goes through
                // REST using the folder's id.
                CmisObject obj = CmisObjectUtils.getObjectFromPath(folder, session);

                if (obj != null && CmisObjectUtils.isFolder(obj))
                {
                    Folder to = (Folder) obj;
                    Optional<JSONObject> opt = rest.copyFile(doc, to.getId());
                    if (opt.isPresent())
                    {
                        JSONObject copyobj = opt.get();
                        // Only the first entry of the "results" array is inspected. More than one
                        // entry is logged but still judged by the first entry's "success". A
                        // missing key in that entry makes org.json throw, and doAction's catch
                        // then fails the result.
                        JSONArray optresults = copyobj.optJSONArray("results");
                        if (optresults != null)
                        {
                            if (optresults.length() == 0)
                            {
                                LOG.info("no results in copy result");
                                ret.fail("No results from server");
                                return;
                            }
                            if (optresults.length() > 1)
                            {
                                LOG.warning("More than one file copied?");
                            }

                            JSONObject res = optresults.getJSONObject(0);
                            boolean success = res.getBoolean("success");
                            if (success)
                            {
                                actionsPerformedStore.putPerformed(workPack.job().getTaskTemplateId(),
                                        doc.getId(), "copy");
                                ret.ok();
                                return;
                            }
                        }
                        // Reached when the response has no "results" array or the first entry
                        // reports no success.
                        LOG.info("copy failed");
                        ret.fail("No results object from server");
                        return;
                    }
                } 
                else
                {
                    // Falls through to the failure below. A REST call that returned an empty
                    // Optional ends there too, so both cases report "Document not found".
                    LOG.log(Level.WARNING, "{0} not a folder in copyFile", folder);
                }
            }
        }
        LOG.log(Level.WARNING, "couldn't copy - the file doesn't exist", folder);
        ret.fail("Document not found");
    }

    /**
     * Moves the document from the folder CmisObjectUtils.getFolder gives into the folder named by
     * the action value. On success it records the moved object's id under "move". Undo reuses this
     * method with the copy found in the target folder and an action pointing back at the source
     * folder.
     */
    private void moveFile(Document doc, Action act, ActionResult ret)
    {
        String folder = act.getValue();
        if (doc != null)
        {
            if (actionsPerformedStore.isAlreadyPerformed(workPack.job().getTaskTemplateId(),
                    doc.getId(), "move"))
            {
                LOG.log(Level.INFO, "already moved {0} not repeating action", doc.getName());
                ret.ok();
                return;
            }

            // Without a parent folder, the CMIS move has no source to move from.
            Optional<Folder> fromOpt = CmisObjectUtils.getFolder(doc);
            if (fromOpt.isEmpty())
            {
                LOG.log(Level.WARNING, "no parents for {0} in move", doc.getName());
                ret.fail("Parent folder not found");
                return;
            }

            CmisObject obj = CmisObjectUtils.getObjectFromPath(folder, session);
            if (obj != null && CmisObjectUtils.isFolder(obj))
            {
                Folder to = (Folder) obj;
                // The id stored in the performed store is the one returned by the move, not the id
                // read before it.
                FileableCmisObject moved = doc.move(fromOpt.get(), to);
                if (moved != null)
                {
                    LOG.log(Level.INFO, "Moved {0}", moved.getName());
                    actionsPerformedStore.putPerformed(workPack.job().getTaskTemplateId(),
                            moved.getId(), "move");
                    ret.ok();
                } 
                else
                {
                    LOG.log(Level.INFO, "Move failed {0}", doc.getName());
                    ret.fail("Move Failed");
                }
            } 
            else
            {
                ret.fail("not a folder in moveFile");
                LOG.log(Level.WARNING, "{0} not a folder in moveFile", folder);
            }
        } 
        else
        {
            LOG.log(Level.WARNING, "can't move since the file doesn't exist!");
            ret.fail("No Document found");
        }
    }

    /**
     * Looks up an object by id and returns it only if it is a document. Both the missing case and
     * the non-document case log a warning and return null.
     */
    private Document getDocument(String uuid, String name, Session cmisSession)
    {
        CmisObject obj = CmisObjectUtils.getObject(uuid, cmisSession);

        if (null == obj)
        {
            LOG.log(Level.WARNING, "Failed to get object for {0}", name);
        } 
        else if (!CmisObjectUtils.isDocument(obj))
        {
            LOG.log(Level.WARNING, "Object is not document? {0}", name);
        } 
        else
        {
            return (Document) obj;
        }

        return null;
    }

    /**
     * Returns null both when nothing exists at the path and when the object there is not a
     * document, so callers treat the two cases alike.
     */
    private Document getDocumentFromPath(String path, Session cmisSession)
    {
        CmisObject obj = CmisObjectUtils.getObjectFromPath(path, cmisSession);

        if (null == obj)
        {
            LOG.log(Level.WARNING, "Failed to get object for {0}", path);
        }
        else if (!CmisObjectUtils.isDocument(obj))
        {
            LOG.log(Level.WARNING, "Object is not document? {0}", path);
        }
        else
        {
            return (Document) obj;
        }

        return null;
    }

    /**
     * The false flag marks the result as an undo. Unlike perform, no document is resolved here,
     * because undoAction looks up a different document for each action kind.
     */
    ActionResult undoActionFromPath(List<Action> actions, String path) 
    {
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.ALFRESCO),
               false, actions, path);

        if (actions != null && !actions.isEmpty())
        {
            if (!hasCmisConnection)
            {
                LOG.warning("No cmis connection");
                ret.fail("No Connection");
            }
            else
            {
                path = path.replace("\\", "/");
                undoAction(actions, path, ret);
                return ret;
            }
        }
        else
            ret.na();
        
        return ret;
    }
    
    private void undoAction(List<Action> actions, String path, ActionResult ret)
    {
        // These locals carry over between loop iterations: copy and move set targetDoc and
        // sourceDir, while the other kinds set doc.
        String sourceDir = null;
        Document targetDoc = null;
        Document doc = null;
        String docId = "";
        
        for (Action act : actions)
        {
            try
            {
                LOG.log(Level.INFO, "Undo action {0}", act);
                
                //Copy and move act on the document in the target folder
                if (act.getType().equals(ActionType.ALFRESCO_COPY)
                        || act.getType().equals(ActionType.ALFRESCO_MOVE))
                {
                    // Example: for path "/Sites/a/doc.txt" and action value "/Archive", the target
                    // path is "/Archive/doc.txt". lastIndexOf("doc.txt") is 9, so sourceDir is
                    // "/Sites/a/", with its trailing slash.
                    String lastValueInFilePath = getLastValueInFilePath(path);
                    String targetPath = act.getValue() + "/" + lastValueInFilePath;
                    targetDoc = getDocumentFromPath(targetPath, session);
                    docId = targetDoc.getId();
                    sourceDir = path.substring(0, path.lastIndexOf(lastValueInFilePath));
                }
                else
                {
                    // Aspect and tag undo act on the document still at the original path. If it is
                    // missing, the result becomes not applicable and the remaining actions are
                    // skipped.
                    doc = getDocumentFromPath(path, session);

                    if (doc != null)
                    {
                        docId = doc.getId();
                    }
                    else
                    {
                        LOG.log(Level.WARNING, "No document to perform action on {0}", path);
                        ret.na();
                        return;
                    }
                }
                
                // One event per action, carrying the id of the document that this action touches.
                EventBus.eventBus.post(new ActionChangingEvent(docId,
                        NamedArea.fromCloud(CloudPlatformAreaType.ALFRESCO)));

                switch (act.getType())
                {
                    case ALFRESCO_ASPECT:
                        removeAspect(doc, act, ret);
                        break;

                    case ALFRESCO_COPY:
                        deleteFile(targetDoc, act, ret);
                        break;

                    case ALFRESCO_MOVE:
                        // Builds a fresh move action whose value is the source folder, so moveFile
                        // takes the copy in the target folder back where it came from.
                        moveFile(targetDoc, new Action(ActionType.ALFRESCO_MOVE, sourceDir, "move file"), ret);
                        break;

                    case ALFRESCO_TAG:
                        if (!hasRestConnection)
                        {
                            LOG.info("Not removing tag - no rest connection");
                            ret.fail("No rest connection");
                        }
                        else
                        {
                            // The return value of removeTags is not inspected, so the result is ok
                            // once the call returns without throwing.
                            rest.removeTags(doc.getId(), Collections.singleton(act.getValue()));
                            ret.ok();
                        }

                        break;

                    default:
                        LOG.warning("Unknown action type");
                }
            }
            catch (Exception ex)
            {
                LOG.warning(ex.getMessage());
                ret.fail(ex.getMessage());
            }
        }
    }
    
    /**
     * Returns the text after the last "/", ignoring one trailing slash. For example, "/a/b/" gives
     * "b", and "name" with no slash gives "name" because lastIndexOf returns -1. A null or empty
     * path gives null.
     */
    private String getLastValueInFilePath(String path)
    {
        String lastValueInFilePath = null;

        if (path != null && path.length() > 0)
        {
            int lastPathSeparatorIndex = path.lastIndexOf("/");

            if (lastPathSeparatorIndex + 1 == path.length())
            {
                path = path.substring(0, path.length() - 1);
                lastPathSeparatorIndex = path.lastIndexOf("/");
            }
            
            lastValueInFilePath = path.substring(lastPathSeparatorIndex + 1);
        }
        
        return lastValueInFilePath;
    }

    /**
     * Removes the aspect from the list read from the document and writes that list back. An aspect
     * that is absent counts as success without any update.
     */
    private void removeAspect(Document doc, Action act, ActionResult ret)
    {
        String aspect = act.getValue();
        List<Object> aspects = doc.getProperty("cmis:secondaryObjectTypeIds").getValues();
        if (aspects.contains(aspect))
        {
            aspects.remove(aspect);
            HashMap<String, Object> props = new HashMap();
            props.put("cmis:secondaryObjectTypeIds", aspects);
            boolean ok = doc.updateProperties(props) != null;

            if (ok)
            {
                ret.ok();
            } 
            else
            {
                ret.fail("Failed to remove aspect");
            }
        } 
        else
            ret.ok();
    }

    /**
     * Removes the given document through the REST interface.
     */
    private void deleteFile(Document doc, Action act, ActionResult ret)
    {
        // The action value is only logged; the document removed is the one passed in, which on
        // undo is the copy found in the target folder.
        String value = act.getValue();
        LOG.log(Level.INFO, "deleting file {0}", value);

        if (doc != null)
        {
            // The outcome of removeFile is not checked, so reaching the next line means ok.
            rest.removeFile(doc.getId());

            ret.ok();
        } 
        else
        {
            LOG.log(Level.INFO, "couldn't delete since the file {0} doesnt exist", value);
            ret.fail("Document not found");
        }
    }
}
