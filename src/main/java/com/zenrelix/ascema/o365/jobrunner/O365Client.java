/*
 * Wraps the Microsoft Graph beta client so the rest of the program can connect with a tenant, an
 * application id and a secret. Once connected, it reads users, groups, drives, mail, OneNote,
 * SharePoint, Teams and calendar content, and makes a few changes: drive permissions, Outlook
 * categories and sent alert mail. A successful connect stores the factory in manager and its
 * client in graphClient, and every other call goes through that client. Collection methods fetch
 * the first page and then drain the remaining pages into a list through iterateAndAddToCollection.
 * Failures are mostly logged and turned into an empty list, an empty Optional or false. Users are
 * cached by id in usersById, and the tenant display name is cached after its first lookup.
 */
package com.zenrelix.ascema.o365.jobrunner;

import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.core.settings.WorkingFolder;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.endpointcommon.emailalerts.EmailFormatter;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.o365.auth.GraphServiceClientFac;
import com.zenrelix.ascema.o365.jobrunner.outlook.MailFolderIterator;
import com.microsoft.graph.beta.drives.item.items.item.invite.InvitePostRequestBody;
import com.microsoft.graph.beta.models.Attachment;
import com.microsoft.graph.beta.models.AttachmentCollectionResponse;
import com.microsoft.graph.beta.models.BodyType;
import com.microsoft.graph.beta.models.Calendar;
import com.microsoft.graph.beta.models.CalendarCollectionResponse;
import com.microsoft.graph.beta.models.CalendarGroup;
import com.microsoft.graph.beta.models.CalendarGroupCollectionResponse;
import com.microsoft.graph.beta.models.Channel;
import com.microsoft.graph.beta.models.ChannelCollectionResponse;
import com.microsoft.graph.beta.models.Chat;
import com.microsoft.graph.beta.models.ChatCollectionResponse;
import com.microsoft.graph.beta.models.ChatMessage;
import com.microsoft.graph.beta.models.ChatMessageCollectionResponse;
import com.microsoft.graph.beta.models.ConversationMember;
import com.microsoft.graph.beta.models.ConversationMemberCollectionResponse;
import com.microsoft.graph.beta.models.Domain;
import com.microsoft.graph.beta.models.DomainCollectionResponse;
import com.microsoft.graph.beta.models.Drive;
import com.microsoft.graph.beta.models.DriveCollectionResponse;
import com.microsoft.graph.beta.models.DriveItem;
import com.microsoft.graph.beta.models.DriveItemCollectionResponse;
import com.microsoft.graph.beta.models.DriveRecipient;
import com.microsoft.graph.beta.models.EmailAddress;
import com.microsoft.graph.beta.models.Event;
import com.microsoft.graph.beta.models.EventCollectionResponse;
import com.microsoft.graph.beta.models.FileAttachment;
import com.microsoft.graph.beta.models.Group;
import com.microsoft.graph.beta.models.GroupCollectionResponse;
import com.microsoft.graph.beta.models.Identity;
import com.microsoft.graph.beta.models.Importance;
import com.microsoft.graph.beta.models.ItemBody;
import com.microsoft.graph.beta.models.ListCollectionResponse;
import com.microsoft.graph.beta.models.ListItem;
import com.microsoft.graph.beta.models.ListItemCollectionResponse;
import com.microsoft.graph.beta.models.MailFolder;
import com.microsoft.graph.beta.models.MailFolderCollectionResponse;
import com.microsoft.graph.beta.models.Message;
import com.microsoft.graph.beta.models.OnenotePage;
import com.microsoft.graph.beta.models.OnenotePageCollectionResponse;
import com.microsoft.graph.beta.models.OutlookCategory;
import com.microsoft.graph.beta.models.OutlookCategoryCollectionResponse;
import com.microsoft.graph.beta.models.Permission;
import com.microsoft.graph.beta.models.PermissionCollectionResponse;
import com.microsoft.graph.beta.models.Recipient;
import com.microsoft.graph.beta.models.SharePointIdentity;
import com.microsoft.graph.beta.models.SharePointIdentitySet;
import com.microsoft.graph.beta.models.Site;
import com.microsoft.graph.beta.models.SiteCollectionResponse;
import com.microsoft.graph.beta.models.Team;
import com.microsoft.graph.beta.models.User;
import com.microsoft.graph.beta.models.UserCollectionResponse;
import com.microsoft.graph.beta.models.security.SensitivityLabel;
import com.microsoft.graph.beta.models.security.SensitivityLabelCollectionResponse;
import com.microsoft.graph.beta.serviceclient.GraphServiceClient;
import com.microsoft.graph.beta.users.item.sendmail.SendMailPostRequestBody;
import com.microsoft.graph.core.tasks.PageIterator;
import com.microsoft.kiota.serialization.AdditionalDataHolder;
import com.microsoft.kiota.serialization.Parsable;
import com.microsoft.kiota.serialization.ParsableFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * General wrapper on o365 methods to get all different types of content
 */
public class O365Client {
    /**
     * Shared logger for the class; the catch blocks that call Logger.getLogger with the same class
     * name get this same named logger back.
     */
    private static final Logger LOG = Logger.getLogger(O365Client.class.getName());
    /**
     * Stays null until a connect overload reaches the factory constructor, so isConnected and
     * getLastErrorMessage check for null before delegating.
     */
    private GraphServiceClientFac manager = null;
    /**
     * Null until a connect succeeds. Methods that skip the isConnected check rely on it being set;
     * a null here turns into a NullPointerException, which the methods that catch RuntimeException
     * or Exception log, while the OneNote content methods let it propagate.
     */
    private GraphServiceClient graphClient = null;
    /**
     * Keyed by the id that Graph returns, filled by getUserFromId and getAllUsers and never
     * emptied; getUserFromEmail neither reads nor writes it.
     */
    private final Map<String,User> usersById = new HashMap<>(); // cache users by id
    /**
     * Left null when the constructor fails to build it, in which case sendEmail logs a warning and
     * sends nothing.
     */
    private EmailFormatter emailFormatter;
    /**
     * An empty string means the name has not been resolved yet; getTenantName replaces it on its
     * first call and keeps the result.
     */
    private String tenantName = "";

    /**
     * A failure to read the working folder is only logged, so the client can still connect and
     * read content, but it cannot send mail.
     */
    public O365Client() {
        try {
            emailFormatter = new EmailFormatter(WorkingFolder.getWorkingFolder());
        } catch (IOException ex) {
            Logger.getLogger(O365Client.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Returns null before the first successful connect, so callers chaining request builders on it
     * must connect first.
     */
    public GraphServiceClient getGraphClient() {
        return graphClient;
    }
    
    /**
     * Reports false before any connect attempt; after that it reflects the most recent factory,
     * including one whose connect failed.
     */
    public boolean isConnected() {
        if (manager == null) {
            return false;
        }
        return manager.isConnected();
    }
    
    /**
     * Returns an empty string before any connect attempt, otherwise the factory's last error text.
     */
    public String getLastErrorMessage() {
        if (manager == null) {
            return "";
        }
        return manager.getLastErrorMessage();
    }
    
    /**
     * Reads credentials from the settings singleton; when none are stored it returns false and
     * leaves any existing manager and graphClient as they were.
     */
    public boolean connect() {
        SettingsFile settings = SettingsFile.getInstance();
        Optional<CloudCredentials> ccopt = settings.getCloudCredentials();
        if (ccopt.isEmpty()) {
            LOG.warning("no credentials for o365 connect");
            return false;
        }
        CloudCredentials cc = ccopt.get();
        return connect(cc);
    }
    
    /**
     * The credentials object carries the tenant in its host field, the application id in its user
     * field and the secret in its password field. If any of the three is null or empty, the method
     * returns false before a factory is created.
     */
    public boolean connect(CloudCredentials cc) {
        String tenant = cc.getHost(); 
        String appid = cc.getUser();
        String secret = cc.getPwd();
        if (tenant == null || tenant.isEmpty() ||
                appid == null || appid.isEmpty() ||
                secret == null || secret.isEmpty()) {
            return false;
        }
        return connect(tenant,appid,secret);
    }
    
    /**
     * Each call replaces manager with a new factory, even if an earlier connect succeeded.
     */
    public boolean connect(String tenant, String apiKey, String secret) {
        manager = new GraphServiceClientFac(tenant,apiKey,secret);
        // On failure graphClient keeps whatever an earlier successful connect stored, while
        // isConnected now reports false because manager was replaced.
        if (manager.isConnected() == false) {
            return false;
        }
        // Only a connected factory hands out its client, so graphClient always comes from the same
        // factory that reported success.
        graphClient = manager.getGraphServiceClient();
        return true;
    }
    
    /**
     * get all objects through the iterator and also some error handling
     */
    public <T extends Parsable, V extends Parsable & AdditionalDataHolder>
            void iterateAndAddToCollection(Collection<T> toFill, V holder, ParsableFactory<V> m) 
        throws 
            InvocationTargetException, 
            RuntimeException, 
            IllegalAccessException, 
            NoSuchMethodException, 
            ReflectiveOperationException {   
        // The holder is the first page the caller already fetched; the factory parses each
        // following page, and the iterator follows the next-page links using the shared
        // graphClient.
        PageIterator<T, V> iter = new PageIterator.Builder<T, V>()
            .client(graphClient)
            .collectionPage(holder)
            .collectionPageFactory(m)
            .processPageItemCallback(item -> {
                toFill.add(item);                
                return true;
            })
            .build();     
        // Blocks until no next-page link remains. Exceptions propagate, and items added before a
        // failure stay in toFill, so a caller that catches the error still returns a partial list.
        iter.iterate();
    }
        
    /**
     * Synchronized so that concurrent first calls resolve the name once; later calls return the
     * cached value without a request.
     */
    public synchronized String getTenantName() {
        if (tenantName.isEmpty()) {
            List<Domain> all = new ArrayList<>();
            // The fallback is set before the request, so after any failure the cached name stays
            // "M365". Because it is no longer empty, the lookup is not retried.
            tenantName = "M365";
            try {
                 DomainCollectionResponse page = graphClient.domains().get();
                 iterateAndAddToCollection(all,page,DomainCollectionResponse::createFromDiscriminatorValue);
                if (all.isEmpty()) {
                    return tenantName;
                }
                // The default domain wins. For example, with domains d1 and d2 where d2 is the
                // default, the name becomes "d2 (M365)"; if neither is the default, the first one,
                // d1, is used.
                for (Domain d: all) {
                    if (d.getIsDefault()) {
                        tenantName = d.getId() + " (M365)";
                        return tenantName;
                    }
                }
                tenantName = all.get(0).getId() + " (M365)";
            } catch (RuntimeException ex) {
                LOG.log(Level.WARNING,"Failed to get tenant name {0} {1}", new Object[]{"",ExceptionUtils.getRootCauseMessage(ex)});                                
            } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException ex) {
                Logger.getLogger(O365Client.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ReflectiveOperationException ex) {
                Logger.getLogger(O365Client.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return tenantName;
    }
    
    /**
     * get a user based on an id
     */
    public Optional<User> getUserFromId(String id) {
        // A cache hit returns without any network request; the cache is shared with getAllUsers,
        // so a full user listing makes later single lookups free.
        if (usersById.containsKey(id)) {
            return Optional.of(usersById.get(id));
        }
        try {
            // Any exception, including a missing user, is logged and ends in an empty Optional
            // rather than propagating.
            User ret = graphClient.users().byUserId(id).get();
            if (ret != null) {
                // The entry is stored under the id Graph returned, not the argument. If a caller
                // looks up by another key that Graph accepts on this path, that key never produces
                // a cache hit.
                usersById.put(ret.getId(),ret);
                return Optional.of(ret);
            }
        } catch (RuntimeException ex) {            
            LOG.log(Level.WARNING,"Failed to get user from id {0} {1}", new Object[]{id,ExceptionUtils.getRootCauseMessage(ex)});
        }
        return Optional.empty();
    }
    
    /**
     * get a user based on email address
     */
    public Optional<User> getUserFromEmail(String email) {
        // Addresses the users-by-id path with the email string itself. A result without an id
        // counts as not found, and exceptions are swallowed without logging, so callers only see
        // an empty Optional.
        try {
            User user = graphClient.users().byUserId(email).get();
            if (user != null && user.getId() != null) {
                return Optional.of(user);
            }
        } catch (RuntimeException ex) { }
        return Optional.empty();
    }
    
    /**
     * get all users
     */
    public List<User> getAllUsers() {
        List<User> ret = new ArrayList<>();
        // Returns an empty list when not connected, without touching the cache.
        if (!isConnected()) {
            return ret;
        }
        try {
            UserCollectionResponse  page = graphClient.users().get();
            // On a failure part-way through paging, the users collected so far are still returned
            // and cached below.
            iterateAndAddToCollection(ret,page,UserCollectionResponse::createFromDiscriminatorValue);            
        } catch (Exception ex) {
            LOG.log(Level.WARNING,"Failed to get allusers {0} {1}",new Object[]{"",ExceptionUtils.getRootCauseMessage(ex)});
        }        
        // Every returned user overwrites any older cached copy with the same id, which refreshes
        // stale entries.
        for (User u: ret) {
            usersById.put(u.getId(), u);
        }
        return ret;
    }
    
    /**
     * get group from cloudgroup
     */
    public Optional<Group> getGroup(CloudGroup g) {
        // Unlike the Identity overload, there is no null-id check here; a null id fails inside the
        // request builder and is logged as a warning.
        try {
            Group ret = graphClient.groups().byGroupId(g.getId()).get();
            if (ret != null) {
                return Optional.of(ret);
            }
        } catch (RuntimeException ex) {            
            LOG.log(Level.WARNING,"Failed to get group from cg {0} {1}",new Object[]{g.getDisplayName(),ExceptionUtils.getRootCauseMessage(ex)});
        }
        return Optional.empty();
    }
    
    /**
     * get group from identity object
     */
    public Optional<Group> getGroup(Identity g) {
        // Identities may carry only a display name; without an id, no request is made and the
        // result is empty.
        if (g.getId() == null) {
            return Optional.empty();
        }
        try {
            Group ret = graphClient.groups().byGroupId(g.getId()).get();
            if (ret != null) {
                return Optional.of(ret);
            }
        } catch (RuntimeException ex) {            
            LOG.log(Level.WARNING,"Failed to get group {0} {1}",new Object[]{g.getDisplayName(),ExceptionUtils.getRootCauseMessage(ex)});
        }
        return Optional.empty();
    }
    
    /**
     * get all groups
     */
    public List<Group> getAllGroups() {
        List<Group> ret = new ArrayList<>();
        if (!isConnected()) {
            return ret;
        }
        try {
            // Groups are not cached, so each call pages through the full group list again; partial
            // results survive a failure part-way through.
            GroupCollectionResponse  page = graphClient.groups().get();
            iterateAndAddToCollection(ret,page,GroupCollectionResponse::createFromDiscriminatorValue);            
        } catch (Exception ex) {
            LOG.log(Level.WARNING,"Failed to get all groups  {0} {1}",new Object[]{"",ExceptionUtils.getRootCauseMessage(ex)});
        } 
        return ret;
    }
    
    /**
     * convert the microsoft user to our use object
     */
    public static CloudUser toCloudUser(User u,String host) {
        // Arguments are passed as display name, mail, id, then the caller's host; mail can be null
        // for accounts without a mailbox, and it is passed through unchanged.
        return new CloudUser(u.getDisplayName(),u.getMail(),u.getId(),host);
    }
    
    /**
     * convert microsoft group to ours
     */
    public static CloudGroup toCloudGroup(Group g,String host) {
        // Same field order as toCloudUser; the host is not taken from the group, so callers pass
        // the tenant host they connected with.
        return new CloudGroup(g.getDisplayName(),g.getMail(),g.getId(),host);
    }
    
    /**
     * get all drives for a user or group
     */
    public List<Drive> getDrives(UserOrGroup ug) {
        List<Drive> ret = new ArrayList<>();
        if (!isConnected()) {
            return ret;
        }
        try {
            DriveCollectionResponse  page;
            // The flag picks the users or groups path for the same id. This error path logs the
            // localized message instead of the root cause.
            if (ug.isIsUser()) {
               page = graphClient.users().byUserId(ug.getId()).drives().get();
            }
            else {
               page = graphClient.groups().byGroupId(ug.getId()).drives().get();
            }
            iterateAndAddToCollection(ret,page,DriveCollectionResponse::createFromDiscriminatorValue);            
        } catch (Exception ex) {
            LOG.log(Level.WARNING,"Failed to get drive for {0}  {1}",new Object[]{ug.getDisplayName(),ex.getLocalizedMessage()});
        }        
        return ret;
    }
    
    /**
     * create a filter for microsoft given our config
     */
    private String createFilter(SearchFilterCommon config) {
        // The config is not read and the result is always an empty string, so the filter branch in
        // getItems never sets a query filter.
        String ret = "";
        // right now only grab top level in root
        return ret;
    }
    
    /**
     * get the children of the drive root
     */
    public List<DriveItem> getAllItems(Drive d) {
        List<DriveItem> ret = new ArrayList<>();
        if (!isConnected()) {
            return ret;
        }
        try {
            // A single request for the root item with no paging, so only the children list carried
            // on that one response object can be returned.
            DriveItem page = graphClient.drives().byDriveId(d.getId()).root().get();
            // Returns whatever the root item holds, or an empty list when it holds no children.
            if (page.getChildren() != null) {
                return page.getChildren();
            }
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING,"Failed to get all drive items for {0} {1}", new Object[]{d.getName(),ExceptionUtils.getRootCauseMessage(ex)});
        }
        return ret;
    }
    
    /**
     * get all items from the drive
     */
    public List<DriveItem> getItems(Drive d,SearchFilterCommon config) {
        List<DriveItem> ret = new ArrayList<>();
        if (!isConnected()) {
            return ret;
        }
        try {
            String filter = createFilter(config);
            // Addresses the root by the literal item id "root" and pages through its immediate
            // children, so unlike getAllItems it follows next-page links. It does not recurse into
            // subfolders; getFolderItems handles one level at a time.
            DriveItemCollectionResponse page = graphClient.drives().byDriveId(d.getId()).items().byDriveItemId("root").children().get(requestConfig ->{
                // The lambda is called while the request is built; an empty filter leaves the
                // query parameters unset.
                if (!filter.isEmpty()) {
                    requestConfig.queryParameters.filter = filter;
                }
            });
            iterateAndAddToCollection(ret,page,DriveItemCollectionResponse::createFromDiscriminatorValue);
        } 
        catch (Exception ex) {
            LOG.log(Level.WARNING,"Failed to get drive items {0} {1}", new Object[]{d.getName(),ExceptionUtils.getRootCauseMessage(ex)});
        }        
        return ret;
    }
    
    /**
     * get the content from o365
     */
    public Optional<byte[]> getOneDriveContent(String driveId,String itemId) {
        try {
            // Nested try-with-resources closes the response stream and the buffer in reverse
            // order, even when the copy loop throws.
            try (InputStream req = graphClient.drives().byDriveId(driveId).items().byDriveItemId(itemId).content().get()) {
                // A null stream yields an empty Optional without an exception, so callers cannot
                // distinguish it from a failed download.
                if (req == null) {
                    return Optional.empty();
                }
                try (ByteArrayOutputStream result = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[1024];
                    // run the copy routine
                    int length;
                    // read may return fewer bytes than the buffer holds, so only length bytes are
                    // written each time. For example, a 2500-byte body might arrive as 1024, 1024
                    // and 452 bytes before -1 ends the loop.
                    while ((length = req.read(buffer)) != -1) {
                        result.write(buffer, 0, length);
                    }     
                    // The whole file is held in memory as one array, so its size is bounded by the
                    // heap.
                    byte[] ret = result.toByteArray();                    
                    return Optional.of(ret);
                }
            }            
        } catch (IOException | RuntimeException ex) {
            LOG.log(Level.WARNING,"Failed to get onedrive content for {0} {1}",new Object[]{itemId,ExceptionUtils.getRootCauseMessage(ex)});
        }
        return Optional.empty();
    }
    
    /**
     * get the item content for a onedrive doc
     */
    public Optional<byte[]> getOneDriveContent(Drive drive,DriveItem doc) {
        // Delegates with the two ids; both objects must carry ids, because nothing here checks for
        // null.
        return getOneDriveContent(drive.getId(),doc.getId());
    }  
    
   public Optional<DriveItem> getItem(String driveId,String itemId) {
        try {
            // Returns the item's metadata only; the content comes from getOneDriveContent. The
            // warning logs ex.getMessage rather than the root cause used elsewhere.
            DriveItem item = graphClient.drives().byDriveId(driveId).items().byDriveItemId(itemId).get();
            if (item != null) {
                return Optional.of(item);
            }
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING,"Failed to get drive item {0}",ex.getMessage());
        }
        return Optional.empty();
    } 
   
    /**
     * drives have directories
     */
    public List<DriveItem> getFolderItems(Drive drive,DriveItem folder) {
        List<DriveItem> ret = new ArrayList<>();
        if (!isConnected()) {
            return ret;
        }
        try {
            // Lists one level under the given folder, with all pages. Callers walk deeper folders
            // by calling this again for each child that is itself a folder.
            DriveItemCollectionResponse page = graphClient.drives().byDriveId(drive.getId()).items().byDriveItemId(folder.getId()).children().get();
            iterateAndAddToCollection(ret,page,DriveItemCollectionResponse::createFromDiscriminatorValue);
        } catch (Exception ex) {
            LOG.log(Level.WARNING,"Failed to get folder items for {0} {1}", new Object[]{folder.getName(),ExceptionUtils.getRootCauseMessage(ex)});
        }
        return ret;
    }   
    
    /**
     * get all permissions granted for a drive item
     */
    public List<Permission> getPermissions(String driveId,String docId) {
        List<Permission> ret = new ArrayList<>();
        if (!isConnected()) {
            return ret;
        }
        try {
            PermissionCollectionResponse page;
            // Pages through every permission on the item, inherited ones included if the service
            // lists them, and keeps partial results on failure.
            page = graphClient
                    .drives()
                    .byDriveId(driveId)
                    .items()
                    .byDriveItemId(docId)
                    .permissions().get();
            iterateAndAddToCollection(ret,page,PermissionCollectionResponse::createFromDiscriminatorValue);
        } catch (Exception ex) {
            LOG.log(Level.WARNING,"Failed to get drive item permissions for {0} {1}", new Object[]{docId,ExceptionUtils.getRootCauseMessage(ex)});
        }
        return ret;
    }
    
    /**
     * remove the permission from onedrive doc
     */
    public boolean removePermission(String driveId,String docId,Permission permission) {
        if (!isConnected()) {
            return false;
        }
        try {
            // Deletes by the permission's id alone. The method returns true whenever the call does
            // not throw, and only runtime exceptions are caught.
            getGraphClient()
                    .drives()
                    .byDriveId(driveId)
                    .items()
                    .byDriveItemId(docId)
                    .permissions()
                    .byPermissionId(permission.getId())
                    .delete();
            return true;
        }
        catch (RuntimeException ex) {
            LOG.log(Level.WARNING,"Failed to remove drive item permission for {0} {1}", new Object[]{docId,ExceptionUtils.getRootCauseMessage(ex)});
            return false;
        }
    }
    
    /**
     * adds a permission to the onedrive item
     */
    public boolean addPermission(String driveId,String docId,Permission permission) {
        // Recreates a permission by sending an invite for its recipients and roles rather than
        // copying the permission object. Link-only permissions without grantee identities are
        // rejected below.
        if (!isConnected()) {
            return false;
        }
        try {
            ArrayList<DriveRecipient> recipientsList = new ArrayList<>();
            // A single grantedToV2 identity takes precedence. The grantedToIdentitiesV2 list is
            // read only when that is absent, and each entry becomes one recipient.
            if (permission.getGrantedToV2() != null) {
                SharePointIdentitySet ident = permission.getGrantedToV2();
                DriveRecipient dr = sharepointIdentityToDriveRecipient(ident);
                recipientsList.add(dr);
            }
            else {
                // With neither grantee form present, nothing is sent and false is returned after a
                // warning.
                if (permission.getGrantedToIdentitiesV2() == null) {
                    LOG.warning("no grantedToV2 or grantedToIdentitiesV2 in addPermission");
                    return false;
                }
                for (SharePointIdentitySet ident: permission.getGrantedToIdentitiesV2()) {
                    DriveRecipient dr = sharepointIdentityToDriveRecipient(ident);
                    recipientsList.add(dr);
                }
            }
            String expires = null;
            // The expiration is sent as the text of its toString form, or null when the permission
            // has none.
            if (permission.getExpirationDateTime() != null) {
                expires = permission.getExpirationDateTime().toString();
            }
            InvitePostRequestBody toset = new InvitePostRequestBody();
            toset.setRoles(permission.getRoles());
            // These three flags are fixed for every call: no invitation mail goes out, sign-in is
            // required and inherited permissions are kept, whatever the source permission said.
            toset.setSendInvitation(false);
            toset.setRequireSignIn(true);
            toset.setRetainInheritedPermissions(true);
            toset.setRecipients(recipientsList);
            toset.setExpirationDateTime(expires);            
            // The post goes through getGraphClient, the same client as graphClient; true means
            // only that no runtime exception was thrown.
            getGraphClient()
                .drives()
                .byDriveId(driveId)
                .items()
                .byDriveItemId(docId)
                .invite()
                .post(toset);
            return true;
        }
        catch (RuntimeException ex) {
            LOG.log(Level.WARNING,"Failed to add drive item permission {0} {1}", new Object[]{permission,ExceptionUtils.getRootCauseMessage(ex)});
            return false;
        }
    }
    
    /**
     * convert from microsoft object to their required objects
     */
    private DriveRecipient  sharepointIdentityToDriveRecipient(SharePointIdentitySet s) {
        // Uses only the first non-null identity, in the order application, device, group, user,
        // site group, site user. If all six are null, an empty recipient is returned and still
        // added to the invite.
        DriveRecipient ret = new DriveRecipient();        
        if (s.getApplication() != null) {
            Identity id = s.getApplication();
            ret.setObjectId(id.getId());
        }
        else if (s.getDevice() != null) {
            Identity id = s.getDevice();
            ret.setObjectId(id.getId());
        }
        else if (s.getGroup() != null) {
            Identity id = s.getGroup();
            ret.setObjectId(id.getId()); 
        }
        else if (s.getUser() != null) {
            Identity id = s.getUser();
            // A user identity without an id falls back to its display name in the email field, so
            // this path works only when the display name holds an address.
            if (id.getId() != null) {
                ret.setObjectId(id.getId());
            } else {
                ret.setEmail(id.getDisplayName());
            }
        }
        else if (s.getSiteGroup() != null) {
            SharePointIdentity id = s.getSiteGroup();
            // A site group is matched by its display name placed in the alias field, not by an id.
            ret.setAlias(id.getDisplayName());
        }
        else if (s.getSiteUser() != null) {
            SharePointIdentity id = s.getSiteUser();
            ret.setObjectId(id.getId());
        }
        return ret;
    }

    /**
     * get the mail folder for the user (call for each user)
     */
    public List<MailFolder> getMailFolders(User user) {
        List<MailFolder> ret = new ArrayList<>();
        if (!isConnected()) {
            return ret;
        }
        try {         
            // Reads the user's mail folder collection with all pages; folders nested below these
            // are not requested here.
            MailFolderCollectionResponse page = graphClient.users().byUserId(user.getId()).mailFolders().get();
            iterateAndAddToCollection(ret,page,MailFolderCollectionResponse::createFromDiscriminatorValue);
        } catch (Exception ex) {
            LOG.log(Level.WARNING,"Failed to get mail folder for {0} {1}", new Object[]{user.getDisplayName(),ex.getLocalizedMessage()});
        }        
        return ret;
    }
    
    /**
     * get the attachments from a mail message for a user
     */
    public List<Attachment> getOutlookAttachments(String userId,Message message) {
        List<Attachment> ret = new ArrayList<>();
        if (!isConnected()) {
            return ret;
        } 
        try {
            // Attachments are addressed through the user's message collection by message id, so
            // the folder the message sits in does not matter.
            AttachmentCollectionResponse page = graphClient
                    .users()
                    .byUserId(userId)
                    .messages()
                    .byMessageId(message.getId())
                    .attachments()
                    .get();
            iterateAndAddToCollection(ret, page, AttachmentCollectionResponse::createFromDiscriminatorValue);
        } catch (Exception ex) {
            LOG.log(Level.WARNING,"Failed to get mail attachment for {0} {1}", new Object[]{userId,ex.getLocalizedMessage()});
        }      
        return ret;
    }
    
    /**
     * get teh content in raw - sometimes base64 encoded
     */ 
    public byte[] extractMailAttachmentContent(Attachment a) {
        // A typed FileAttachment already exposes decoded bytes, so they are returned as-is.
        if (a instanceof FileAttachment fa) {  
            // this returns the raw binary (not base64)
            return fa.getContentBytes();
        }
        // Other attachment types may still carry the content in their untyped additional data
        // under "contentBytes"; that string is Base64-decoded. When it is absent, a zero-length
        // array is returned.
        Object elem = a.getAdditionalData().get("contentBytes");
        if (elem != null) {
            // usually base64 encoded
            String raw = (String)elem;  
            return Base64.decodeBase64(raw.getBytes());
        }
        return new byte[0];
    }
    
    /**
     * get teh content in raw - sometimes base64 encoded
     */ 
    public byte[] extractMailAttachmentAsBase64(Attachment a) {
        // Mirror of extractMailAttachmentContent with the opposite output: typed bytes are
        // Base64-encoded, while the additional-data string is already encoded and is returned as
        // its bytes in the platform default charset.
        if (a instanceof FileAttachment fa) {  
            // this returns the raw binary (not base64)
            return Base64.encodeBase64(fa.getContentBytes());
        }
        Object elem = a.getAdditionalData().get("contentBytes");
        if (elem != null) {
            // usually base64 encoded
            String raw = (String)elem;  
            return raw.getBytes();
        }
        return new byte[0];
    }
    
    /**
     * get a mail folder iterator and traverse the content
     */
    public Optional<MailFolderIterator> getMailIterator(User user,MailFolder folder,SearchFilterCommon config) {
        // Returns an iterator sharing this client's graphClient; the paging and filtering over the
        // folder's messages happen inside MailFolderIterator using the given config.
        if (!isConnected()) {
            return Optional.empty();
        }
        return Optional.of(new MailFolderIterator(graphClient,user,folder,config));
    }
    
    /**
     * get a mail message
     */
    public Optional<Message> getMessage(String userId,String folderId,String messageId) {
        // Fetched through the folder-scoped path, so the folder id must be the one that holds the
        // message. Failures are logged at info level only.
        try {
            // expand the msip_labels extended property
            Message m = graphClient.users().byUserId(userId).mailFolders().byMailFolderId(folderId).messages().byMessageId(messageId)
                    .get(exp -> {
                        // The filter inside the expand keeps only the single-value extended
                        // property whose id string matches, so that one property arrives with the
                        // message and no others do.
                        exp.queryParameters.expand = new String[] {"singleValueExtendedProperties($filter=id eq 'String {00020386-0000-0000-C000-000000000046} Name msip_labels')"};
                    });
            if (m != null) {
                return Optional.of(m);
            }
        }
        catch (RuntimeException ex) {
            LOG.info(ExceptionUtils.getRootCauseMessage(ex));
        }
        return Optional.empty();
    }

    /**
     * send an email message
     */
    public void sendEmail(String fromEmail,String ccEmail,String toEmail,String title,String bodytext,String urlForO365) {
        // Logged before any check, so the log shows an attempt even when nothing ends up being
        // sent.
        LOG.log(Level.INFO, "Send alert message to {0}",toEmail);
        if (emailFormatter == null) {
            LOG.warning("no email formatter to send email");
            return;
        }
        Recipient to = new Recipient();
        to.setEmailAddress(new EmailAddress());
        to.getEmailAddress().setAddress(toEmail);
        
        Recipient from = new Recipient();
        from.setEmailAddress(new EmailAddress());
        from.getEmailAddress().setAddress(fromEmail);
         
        List<Recipient> tolist = new ArrayList<>();
        tolist.add(to);
        // The cc address is added to the To list, so it becomes a direct recipient; a null or
        // empty cc is skipped.
        if (ccEmail != null && !ccEmail.isEmpty()) {
            Recipient cc = new Recipient();
            cc.setEmailAddress(new EmailAddress());
            cc.getEmailAddress().setAddress(ccEmail);
            tolist.add(cc);
        }
        
        Message msg = new Message();
        msg.setImportance(Importance.High);
        msg.setToRecipients(tolist);
        msg.setFrom(from);
        msg.setSubject(title);
        // Both bodies are built every time. An empty HTML body switches the message to plain text;
        // otherwise HTML is used and the text version is discarded.
        String textbody = emailFormatter.getPlainTextEmailBody(bodytext,urlForO365);
        String htmlbody = emailFormatter.getHtmlEmailBody(bodytext,urlForO365);
        ItemBody body = new ItemBody();
        // use text on error
        if (htmlbody.isEmpty()) {
            body.setContentType(BodyType.Text);
            body.setContent(textbody);
        } else {
            body.setContentType(BodyType.Html);
            body.setContent(htmlbody);
        }
        msg.setBody(body);
        try {
            // The sending mailbox is chosen in three steps: the from address's own user, then the
            // to address's user with from changed to the recipient, then each tenant user in turn.
            // For example, an unknown sender and a known recipient send through the recipient's
            // mailbox as the recipient.
            Optional<User> user = getUserFromEmail(fromEmail);
            SendMailPostRequestBody mailparams = new SendMailPostRequestBody();
            // Sent copies are not saved, so the mailbox used for sending keeps no record of the
            // alert.
            mailparams.setSaveToSentItems(Boolean.FALSE);
            mailparams.setMessage(msg);
            if (user.isPresent()) {
                graphClient.users().byUserId(user.get().getId()).sendMail().post(mailparams);
            } else {
                LOG.log(Level.INFO, "from user not found {0} try to send from self",fromEmail);
                user = getUserFromEmail(toEmail);
                if (user.isPresent()) {
                    msg.setFrom(to);
                    graphClient.users().byUserId(user.get().getId()).sendMail().post(mailparams);
                } else {
                    LOG.log(Level.INFO, "to user not found {0} try to send with random user",toEmail);
                    // This also refreshes the user cache. An empty tenant, or a failed listing,
                    // ends the method silently without a warning.
                    List<User> users = getAllUsers();
                    if (users.isEmpty()) {
                        return ;
                    }                    
                    // Users are tried in listing order. The first post that does not throw ends
                    // the method; each failure is swallowed, so if every user fails nothing is
                    // logged.
                    for (User u: users) {
                        try {
                            msg.setFrom(from);
                            graphClient.users().byUserId(u.getId()).sendMail().post(mailparams);
                            return;
                        }
                        catch (RuntimeException e) { }
                    }
                }
            }
        } catch (RuntimeException ex) {
            // Only failures outside the per-user loop reach this handler, such as a failed post in
            // the first two steps.
            LOG.log(Level.WARNING,"Failed to send email to {0} {1}", new Object[]{toEmail,ex.getLocalizedMessage()});
        }
    }
    
    /**
     * get the categories from email for a user
     */
    public List<OutlookCategory> listCategories(String userId) {
        List<OutlookCategory> ret = new ArrayList<>();

        try {
            // Reads the user's master category list with all pages. There is no connection check,
            // so a missing client ends in a logged warning and an empty list.
            OutlookCategoryCollectionResponse page = getGraphClient()
                   .users()
                   .byUserId(userId)
                   .outlook()
                   .masterCategories()
                   .get();
            iterateAndAddToCollection(ret,page,OutlookCategoryCollectionResponse::createFromDiscriminatorValue);
        } catch (Exception ex) {
           LOG.log(Level.WARNING,"Failed to get email categories  {0}",ex.getLocalizedMessage());
        }
        return ret;
    }
    
    /**
     * add a category to email for a user
     */
    public void createCategory(String userId, OutlookCategory outlookCategory) {
        // The result is not returned, so callers learn about a failed post, such as a duplicate
        // category name, only from the log.
        try {
           getGraphClient().users().byUserId(userId).outlook().masterCategories().post(outlookCategory);
        }
        catch (RuntimeException ex) {
           LOG.log(Level.WARNING,"Failed to add email category  {0}",ex.getLocalizedMessage());
        }
    }
    
    /**
     * assign a category to an email message
     */
    public boolean setCategoriesOnMessage(String userId, String msgId, List<String> cats) {
        // The patch body sets only categories, so other message fields are left alone while the
        // message's category list is replaced by cats. An empty list clears all categories.
        try {
            Message m = new Message();
            m.setCategories(cats);
            getGraphClient().users().byUserId(userId).messages().byMessageId(msgId).patch(m);
            return true;
        }
        catch (RuntimeException ex) {
            LOG.info(ExceptionUtils.getRootCauseMessage(ex));
            return false;
        }
    }
    
    /**
     * get a notes page
     */
    public Optional<OnenotePage> getOneNotePage(UserOrGroup ug, String pageId) {
        if (!isConnected()) {
            return Optional.empty();
        }
        try {
            if (ug.isIsUser()) {
                // Both paths expand the parent notebook and section in one request. A null
                // response makes Optional.of throw, which is caught here and turned into an empty
                // result.
                return Optional.of(graphClient.users().byUserId(ug.getId()).onenote().pages().byOnenotePageId(pageId).get(m -> { m.queryParameters.expand = new String[]{"parentNotebook,parentSection"}; }));
            }
            return Optional.of(graphClient.groups().byGroupId(ug.getId()).onenote().pages().byOnenotePageId(pageId).get(m -> { m.queryParameters.expand = new String[]{"parentNotebook,parentSection"}; }));
        }
        catch (RuntimeException ex) {
            LOG.log(Level.WARNING,"Failed to get OneNote page for {0} {1}",new Object[]{ug.getDisplayName(),ex.getLocalizedMessage()});
            return Optional.empty();
        }
    }

    /**
     * get all notes pages for a user (beta api)
     */
    public List<OnenotePage> getAllOneNotePages(UserOrGroup ug) {
        List<OnenotePage> ret = new ArrayList<>();
        if (!isConnected()) {
            return ret;
        }
        try {         
            OnenotePageCollectionResponse page;
            if (ug.isIsUser()) {
                // The same expand applies to every page of the listing, so each returned page
                // carries its notebook and section without further requests.
                page = graphClient.users().byUserId(ug.getId()).onenote().pages().get(m -> { m.queryParameters.expand = new String[]{"parentNotebook,parentSection"}; });                
            } else {
                page = graphClient.groups().byGroupId(ug.getId()).onenote().pages().get(m -> { m.queryParameters.expand = new String[]{"parentNotebook,parentSection"}; });                
            }
            iterateAndAddToCollection(ret,page, OnenotePageCollectionResponse::createFromDiscriminatorValue);
        } catch (Exception ex) {
            LOG.log(Level.WARNING,"Failed to get OneNote page for {0} {1}",new Object[]{ug.getDisplayName(),ex.getLocalizedMessage()});
        }        
        return ret;
    }

    /**
     * get the content of a OneNote page
     */
    public InputStream getOneNoteContent(final UserOrGroup ug,final String pageId) throws RuntimeException  {
        // Delegates with the user flag and id. The caller owns the returned stream and must close
        // it.
        return getOneNoteContent(ug.isIsUser(),ug.getId(),pageId);
    }
    
    /**
     * No exception handling: failures, including an unconnected client, propagate to the caller as
     * runtime exceptions.
     */
    public InputStream getOneNoteContent(boolean isUser,final String id,final String pageId) throws RuntimeException  {
        if (isUser) {
            return graphClient.users().byUserId(id).onenote().pages().byOnenotePageId(pageId).content().get();
        }
        return graphClient.groups().byGroupId(id).onenote().pages().byOnenotePageId(pageId).content().get();
    }

    /**
     * get the content of a OneNote page
     */
    public InputStream getOneNoteContent(UserOrGroup ug,OnenotePage page) throws RuntimeException  {
        // Convenience overload that takes the page id from the page object.
        return getOneNoteContent(ug,page.getId());
    }

    /**
     * get a notes attachment
     */
    public InputStream getNotesAttachmentContent(boolean isUser,String userId,String dataAttr) throws RuntimeException  {
        // The resource id is taken as the second-to-last path segment. For example, "x/y/z" splits
        // into three parts and gives "y"; because split drops trailing empty strings, "x/y/" gives
        // two parts and yields "x".
        String[] strs = dataAttr.split("/");
        String id = "";
        if (strs.length > 1) {
            id = strs[strs.length-2];
        } else {
            // With no slash at all, only a warning is logged; the id stays empty and the request
            // below is still made with it.
            LOG.log(Level.WARNING,"Failed to parse dataAttr for onenote attachment {0}", dataAttr);
        }
        if (isUser) {
            return graphClient.users().byUserId(userId).onenote().resources().byOnenoteResourceId(id).content().get();
        }
        return graphClient.groups().byGroupId(userId).onenote().resources().byOnenoteResourceId(id).content().get();
    }
    
    /**
     * get the attachment from o365
     */
    public InputStream getNotesAttachmentContent(UserOrGroup ug,String dataAttr) throws RuntimeException {
        // Delegates with the user flag and id; exceptions propagate and the caller must close the
        // stream.
        return getNotesAttachmentContent(ug.isIsUser(),ug.getId(),dataAttr);
    }

    /**
     * get all permissions that are set on site
     */
    public List<Permission> getPermissionsFromSite(Site site) {
        List<Permission> ret = new ArrayList<>();
        if (!isConnected()) {
            return ret;
        }
        try {         
            PermissionCollectionResponse page;
            // Lists permissions set on the site itself through all pages; item-level drive
            // permissions come from getPermissions instead.
            page = graphClient.sites().bySiteId(site.getId()).permissions().get();
            iterateAndAddToCollection(ret,page,PermissionCollectionResponse::createFromDiscriminatorValue);
        } catch (Exception ex) {
            LOG.log(Level.WARNING,"Failed to get permissions from site {0} {1}",new Object[]{site.getName(),ExceptionUtils.getRootCauseMessage(ex)});
        }
        return ret;
    }
 

    /**
     * Puts the tenant root site first, then each group's root site in getAllGroups order, skipping
     * groups without one. With N groups, this makes N+1 site requests besides the group paging.
     */
    public List<Site> getAllTopLevelSites() {
        List<Site> ret = new ArrayList<>();      
        Optional<Site> r = getRootSiteForTenant();
        if (r.isPresent()) {
            ret.add(r.get());
        }
        List<Group> ggroups = getAllGroups();
        for (Group g: ggroups) {
            Optional<Site> opt = getRootSiteForGroup(g);
            if (opt.isPresent())  {
                ret.add(opt.get());
            }
        }
        return ret;
    }

     /**
     * get a the top leve root site for tenant
     */
    public Optional<Site> getRootSiteForTenant() {
        if (!isConnected()) {
            return Optional.empty();
        }
        try {
            // "root" is passed as the site id, so the request returns the tenant's root site
            // without a known id.
            Site root = graphClient.sites().bySiteId("root").get();
            if (root != null)  {
                return Optional.of(root);
            }
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING,"Failed to get root sites for tenant {0} {1}",new Object[]{"",ExceptionUtils.getRootCauseMessage(ex)});
        }
        return Optional.empty();
    }
    
    /**
     * get a root site for group
     */
    public Optional<Site> getRootSiteForGroup(Group g) {
        if (!isConnected()) {
            return Optional.empty();
        }
        try {
            // gets site for group or team
            Site root = graphClient.groups().byGroupId(g.getId()).sites().bySiteId("root").get();
            if (root != null)  {
                return Optional.of(root);
            }
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING,"Failed to get site for {0} {1}",new Object[]{g.getDisplayName(),ex.getLocalizedMessage()});
        }
        return Optional.empty();
    }
    
    /**
     * get all the sub sites on a site
     */
    public List<Site> getSubSites(Site site) {
        List<Site> ret = new ArrayList<>();
        if (!isConnected()) {
            return ret;
        }
        try {         
            SiteCollectionResponse page;
            // Returns only the direct subsites of the site, with all pages; deeper levels need
            // repeated calls on each result.
            page = graphClient.sites().bySiteId(site.getId()).sites().get();
            iterateAndAddToCollection(ret, page, SiteCollectionResponse::createFromDiscriminatorValue);
        } catch (Exception ex) {
            LOG.log(Level.WARNING,"Failed to get sub sites {0} {1}",new Object[]{site.getName(),ExceptionUtils.getRootCauseMessage(ex)});
        }
        return ret;
    }
    
    /**
     * get the drive for the site
     */
    public Optional<Drive> getDriveForSite(Site site) {
        return getDriveForSite(site.getId());
    }

    public Optional<Drive> getDriveForSite(String siteId) {
        try {
            // A null drive makes Optional.of throw; that exception is caught as a RuntimeException
            // and becomes an empty result after a warning.
            return Optional.of(getGraphClient().sites().bySiteId(siteId).drive().get());
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING,"Failed to get drive for site {0} {1}",new Object[]{siteId,ExceptionUtils.getRootCauseMessage(ex)});
        }
        return Optional.empty();
    }
    
    /**
     * get all lists from sharepoint site
     */
    public List<com.microsoft.graph.beta.models.List> getSharepointListsOnSite(Site site) {
        List<com.microsoft.graph.beta.models.List> ret = new ArrayList<>();
        try {
            ListCollectionResponse page;
            // Expanding columns returns each list's column definitions with the list, saving a
            // request per list.
            page = getGraphClient().sites().bySiteId(site.getId()).lists().get(m -> { m.queryParameters.expand = new String[]{"columns"}; });
            iterateAndAddToCollection(ret,page, ListCollectionResponse::createFromDiscriminatorValue);
        } catch (Exception ex) {
            LOG.log(Level.WARNING,"Failed to get sp lists on site for {0} {1}",new Object[]{site.getName(),ExceptionUtils.getRootCauseMessage(ex)});
        }
        return ret;
    }

    /**
     * get all items from sharepoint list
     */
    public List<ListItem> getSharepointListItems(Site site,com.microsoft.graph.beta.models.List list) {
        List<ListItem> ret = new ArrayList<>();
        try {
            ListItemCollectionResponse page;
            // Expanding fields puts each item's column values on the item; all pages are read.
            page = getGraphClient().sites().bySiteId(site.getId()).lists().byListId(list.getId()).items().get(m -> { m.queryParameters.expand = new String[]{"fields"}; });
            iterateAndAddToCollection(ret,page, ListItemCollectionResponse::createFromDiscriminatorValue);
        } catch (Exception ex) {
            LOG.log(Level.WARNING,"Failed to get sp list items for {0} {1}",new Object[]{list.getId(),ExceptionUtils.getRootCauseMessage(ex)});
        }
        return ret;
    }

    /**
     * get list item fields
     */
    public Optional<ListItem> getListItem(String siteId,String listId,String itemId) {
        try {
            // Reads one item with its field values expanded, addressed by site, list and item ids.
            ListItem ret = getGraphClient().sites().bySiteId(siteId).lists().byListId(listId).items().byListItemId(itemId).get(m -> { m.queryParameters.expand = new String[]{"fields"}; });
            if (ret != null) {
                return Optional.of(ret);
            }
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING,"Failed to get list items {0} {1}",new Object[]{itemId,ExceptionUtils.getRootCauseMessage(ex)});
        }
        return Optional.empty();
    }
    
    /**
     * get content from sharepoint
     */
    public Optional<byte[]> getSharepointContent(Site site,DriveItem doc) {
        // Resolves the site's drive first, an extra request on every call, then copies the content
        // the same way getOneDriveContent does.
        Optional<Drive> driveOpt = getDriveForSite(site);
        if (driveOpt.isPresent()) {
            try {
                // There is no null check on the stream here; a null body leads to a caught
                // NullPointerException and an empty result.
                try (InputStream req = graphClient.drives().byDriveId(driveOpt.get().getId()).items().byDriveItemId(doc.getId()).content().get()) {                    
                    try (ByteArrayOutputStream result = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[1024];
                        // run the copy routine
                        int length;
                        while ((length = req.read(buffer)) != -1) {
                            result.write(buffer, 0, length);
                        }     
                        byte[] ret = result.toByteArray();                    
                        return Optional.of(ret);
                    }
                }            
            } catch (IOException | RuntimeException ex) {
                LOG.log(Level.WARNING,"Failed to get sharepoint content {0} {1}",new Object[]{doc.getName(),ExceptionUtils.getRootCauseMessage(ex)});
            }
        }
        return Optional.empty();
    }
    
    /**
     * get members from chat
     */
    public List<ConversationMember> getMembersFromChat(Chat chat) {
        List<ConversationMember> ret = new ArrayList<>();
        try {
            ConversationMemberCollectionResponse page = null;
            // Reads members through the top-level chat path by chat id, with all pages.
            page = getGraphClient().chats().byChatId(chat.getId()).members().get();
            iterateAndAddToCollection(ret,page,ConversationMemberCollectionResponse ::createFromDiscriminatorValue);            
        } catch (Exception ex) {
            LOG.log(Level.WARNING,"Failed to get members for chat {0} {1}",new Object[]{chat.getId(),ExceptionUtils.getRootCauseMessage(ex)});
        }
        return ret;
    }
    
    /**
     * get self chat for certain user (chat with self)
     */
    public Optional<Chat> getSelfChat(User user) {
        try {
            // Requests one fixed chat id under the user with its members expanded; any failure,
            // including an absent chat, ends in an empty Optional.
            Chat chat = getGraphClient().users().byUserId(user.getId()).chats().byChatId("48:notes").get(m -> { m.queryParameters.expand = new String[]{"members"}; } );
            if (chat != null) {
                return Optional.of(chat);
            }
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING,"Failed to get chats for user {0} {1}",new Object[]{user.getDisplayName(),ExceptionUtils.getRootCauseMessage(ex)});
        }
        return Optional.empty();
    }   
    
    /**
     * get all chats for a user
     */
    public List<Chat> getChatsForUser(User user) {
        List<Chat> ret = new ArrayList<>();
        try {
            // The member expand applies to every page, so each chat arrives with its member list.
            ChatCollectionResponse page = getGraphClient().users().byUserId(user.getId()).chats().get(m -> { m.queryParameters.expand = new String[]{"members"}; } );
            iterateAndAddToCollection(ret,page, ChatCollectionResponse ::createFromDiscriminatorValue);            
        } catch (Exception ex) {
            LOG.log(Level.WARNING,"Failed to get chats for user {0} {1}",new Object[]{user.getDisplayName(),ExceptionUtils.getRootCauseMessage(ex)});
        }
        return ret;
    }
    
    /**
     * get all messages for a chat
     */
    public List<ChatMessage> getMessagesForChat(Chat chat) {
        List<ChatMessage> ret = new ArrayList<>();
        try {
            // Messages are read through the top-level chat path, while getChatMessage reads one
            // message through the user-scoped path.
            ChatMessageCollectionResponse page = getGraphClient().chats().byChatId(chat.getId()).messages().get();
            iterateAndAddToCollection(ret,page, ChatMessageCollectionResponse ::createFromDiscriminatorValue);            
        } catch (Exception ex) {
            LOG.log(Level.WARNING,"Failed to get messages for chat for {0} {1}",new Object[]{chat.getId(),ExceptionUtils.getRootCauseMessage(ex)});
        }
        return ret;
    }
    
    /**
     * get chat message for user
     */
    public Optional<ChatMessage> getChatMessage(String userId,String chatId,String msgId) {
        try {
            ChatMessage msg =  graphClient.users().byUserId(userId).chats().byChatId(chatId).messages().byChatMessageId(msgId).get();
            if (msg != null) {
                return Optional.of(msg);
            }
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING,"Failed to get chat message for {0} {1}",new Object[]{msgId,ExceptionUtils.getRootCauseMessage(ex)});
        }
        return Optional.empty();
    } 
    
    /**
     * need to call the graph api then get team from group
     */
    public Optional<Team> getTeamByGroupId(String id) {
        try {
            // The team is looked up through its group id, so callers holding a Group from
            // getAllGroups can check for a team; groups without a team log a warning and return
            // empty.
            Team t = graphClient.groups().byGroupId(id).team().get();
            if (t != null)  {
                return Optional.of(t);
            }
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING,"Failed to get teams by groupid {0} {1}",new Object[]{id,ExceptionUtils.getRootCauseMessage(ex)});
        }
        return Optional.empty();
    }
    
    /**
     * get all channels for a team
     */
    public List<Channel> getChannelsForTeam(Team t) {
        List<Channel> ret = new ArrayList<>();
        try {
            // Lists channels through the team's allChannels collection, while the message and
            // member methods below address each channel through the channels collection by id.
            ChannelCollectionResponse page = getGraphClient().teams().byTeamId(t.getId()).allChannels().get();
            iterateAndAddToCollection(ret,page,ChannelCollectionResponse::createFromDiscriminatorValue);            
        } catch (Exception ex) {
            LOG.log(Level.WARNING,"Failed to get channels for team {0} {1}",new Object[]{t.getDisplayName(),ExceptionUtils.getRootCauseMessage(ex)});
        }
        return ret;
    }
    
    /**
     * get all root messages for a team channel
     */
    public List<ChatMessage> getRootMessagesForTeamsChannel(Team team,Channel channel) {
        List<ChatMessage> ret = new ArrayList<>();
        try {
            // Returns only the channel's top-level messages; replies to each one are fetched with
            // getTeamsChatMessageReplies.
            ChatMessageCollectionResponse page = getGraphClient().teams().byTeamId(team.getId()).channels().byChannelId(channel.getId()).messages().get();
            iterateAndAddToCollection(ret,page,ChatMessageCollectionResponse::createFromDiscriminatorValue);            
        } catch (Exception ex) {
            LOG.log(Level.WARNING,"Failed to get channel root messages for {0} {1}",new Object[]{channel.getId(),ExceptionUtils.getRootCauseMessage(ex)});
        }
        return ret;
    }
        
    /**
     * get a message for a teams group
     */
    public Optional<ChatMessage> getTeamsChatMessage(String teamId,String channelId,String msgId) {
        try {
            ChatMessage ret =  graphClient.teams().byTeamId(teamId).channels().byChannelId(channelId).messages().byChatMessageId(msgId).get();
            if (ret != null) {
                return Optional.of(ret);
            }
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING,"Failed to get teams chat msg for {0} {1}",new Object[]{msgId,ExceptionUtils.getRootCauseMessage(ex)});
        }
        return Optional.empty();
    }
    
    /**
     * get the teams chat reply
     */
    public Optional<ChatMessage> getTeamsChatMessageReply(String teamId,String channelId,String msgId,String replyId) {
        try {
            // The final segment addresses the reply's own id under the parent message's replies.
            ChatMessage ret = graphClient.teams().byTeamId(teamId).channels().byChannelId(channelId).messages().byChatMessageId(msgId).replies().byChatMessageId1(replyId).get();
            if (ret != null) {
                return Optional.of(ret);
            }
        } catch (RuntimeException ex) {
            // Unlike its neighbours, this handler reads the message from the root-cause exception
            // object directly.
            LOG.log(Level.WARNING,"Failed to get teams chat reply for {0} {1}",new Object[]{replyId,ExceptionUtils.getRootCause(ex).getMessage()});
        }
        return Optional.empty();
    } 
    
    /**
     * get replies on a chat message
     */
    public List<ChatMessage> getTeamsChatMessageReplies(String teamId,String channelId,String msgId) {
        List<ChatMessage> ret = new ArrayList<>();
        try {
            // Returns every reply to one root message, with all pages.
            ChatMessageCollectionResponse page = getGraphClient().teams().byTeamId(teamId).channels().byChannelId(channelId).messages().byChatMessageId(msgId).replies().get();
            iterateAndAddToCollection(ret,page,ChatMessageCollectionResponse::createFromDiscriminatorValue);            
        } catch (Exception ex) {
            LOG.log(Level.WARNING,"Failed to get teams chat message replies {0} {1}",new Object[]{msgId,ExceptionUtils.getRootCauseMessage(ex)});
        }
        return ret;
    }
    
    /**
     * get members in a channel (not team)
     */
    public List<ConversationMember> getMembersFromChannel(String teamId,String channelId) {
        List<ConversationMember> ret = new ArrayList<>();
        try {
            // Reads the members of the channel itself rather than the team's member list.
            ConversationMemberCollectionResponse page = graphClient.teams().byTeamId(teamId).channels().byChannelId(channelId).members().get();
            iterateAndAddToCollection(ret,page,ConversationMemberCollectionResponse ::createFromDiscriminatorValue);            
        } catch (Exception ex) {
            LOG.log(Level.WARNING,"Failed to get members for channel for {0} {1}",new Object[]{channelId,ExceptionUtils.getRootCauseMessage(ex)});
        }
        return ret;
    }

    /**
     * get all calendars for a user or group
     */
    public List<Calendar> getCalendars(UserOrGroup ug) {
        List<Calendar> ret = new ArrayList<>();
        if (!isConnected()) {
            return ret;
        }
        try {
            // Users may have several calendar groups, so each group's calendars are collected in
            // group order. A group has one calendar, which is added directly with no paging.
            if (ug.isIsUser()) {   
                List<CalendarGroup> cgs = new ArrayList<>();
                // get the calendar groups, then the calendars in each
                CalendarGroupCollectionResponse page = graphClient.users().byUserId(ug.getId()).calendarGroups().get();
                iterateAndAddToCollection(cgs, page, CalendarGroupCollectionResponse::createFromDiscriminatorValue);                   
                for (CalendarGroup cg: cgs) {
                    // One extra request per calendar group; a failure in any group stops the loop,
                    // and the calendars gathered so far are returned.
                    CalendarCollectionResponse page2 = graphClient.users().byUserId(ug.getId()).calendarGroups().byCalendarGroupId(cg.getId()).calendars().get();
                    iterateAndAddToCollection(ret, page2, CalendarCollectionResponse::createFromDiscriminatorValue);                   
                }                
            }
            else {
                // only calendar, no group in group
                ret.add(graphClient.groups().byGroupId(ug.getId()).calendar().get());
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING,"Failed to get calendar for {0} {1}",new Object[]{ug.getDisplayName(),ExceptionUtils.getRootCauseMessage(ex)});
        }        
        return ret;
    }
    
    /**
     * get all events for a calendar for a user or group
     */
    public List<Event> getEvents(UserOrGroup ug, Calendar cal) {
        List<Event> ret = new ArrayList<>();
        if (!isConnected()) {
            return ret;
        }
        try {
            EventCollectionResponse page;
            // For groups, the cal argument is ignored and the group's single calendar is read,
            // matching what getCalendars returns for groups.
            if (ug.isIsUser()) {
                page = graphClient.users().byUserId(ug.getId()).calendars().byCalendarId(cal.getId()).events().get();
            }
            else {
                page = graphClient.groups().byGroupId(ug.getId()).calendar().events().get();
            }
            iterateAndAddToCollection(ret,page,EventCollectionResponse::createFromDiscriminatorValue);
        } catch (Exception ex) {
            LOG.log(Level.WARNING,"Failed to get events for {0} {1}",new Object[]{ug.getDisplayName(),ExceptionUtils.getRootCauseMessage(ex)});
        }
        return ret;
    }
    
    /**
     * get a calendar event
     */
    public Optional<Event> getEventForUser(String userId,String eventId) {
        try {
            // A null event makes Optional.of throw, which is caught and logged, so a missing event
            // yields an empty result.
            return Optional.of(graphClient.users().byUserId(userId).events().byEventId(eventId).get());
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING,"Failed to get event for user {0} ",ExceptionUtils.getRootCauseMessage(ex));
        }
        return Optional.empty();
    }
    
    /**
     * get a calendar event
     */
    public Optional<Event> getEventForGroup(String userId,String eventId) {
        try {
            // The id argument is used as a group id here; the behaviour otherwise matches
            // getEventForUser.
            return Optional.of(graphClient.groups().byGroupId(userId).events().byEventId(eventId).get());
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING,"Failed to get event for group  {0} ",ExceptionUtils.getRootCauseMessage(ex));
        }
        return Optional.empty();
    }
    
    /**
     * get all attachments from accalendar event
     */
    public List<Attachment> getCalendarAttachments(UserOrGroup ug, Event event) {
        // Delegates with the user flag and id of the owner of the event.
        return getCalendarAttachments(ug.isIsUser(),ug.getId(),event);
    }

    public List<Attachment> getCalendarAttachments(boolean isUser,String id, Event event) {
        List<Attachment> ret = new ArrayList<>();
        if (!isConnected()) {
            return ret;
        }
        try {
            AttachmentCollectionResponse page;
            if (isUser) {
                // Attachments are addressed through the owner's event collection, not through a
                // specific calendar.
                page = graphClient.users().byUserId(id).events().byEventId(event.getId()).attachments().get();
            }
            else {
                page = graphClient.groups().byGroupId(id).events().byEventId(event.getId()).attachments().get();
            }
            iterateAndAddToCollection(ret,page,AttachmentCollectionResponse::createFromDiscriminatorValue);
        } catch (Exception ex) {
            LOG.log(Level.WARNING,"Failed to get calendar attachment  {0} ",ExceptionUtils.getRootCauseMessage(ex));
        }
        return ret;
    }
    
    /**
     * set the categories on the calendar event
     * could be for a user or group
     */
    public boolean setCategoriesOnEvent(String userId, String eventId, List<String> cats) {
        // Patches through the users path only, setting just categories, so the event's category
        // list is replaced by cats while its other fields stay as they were.
        try {
            Event ev = new Event();
            ev.setCategories(cats);
            getGraphClient().users().byUserId(userId).events().byEventId(eventId).patch(ev);
            return true;
        }
        catch (RuntimeException ex) {
            LOG.info(ExceptionUtils.getRootCauseMessage(ex));
            return false;
        }
    }  
    
    /**
     * get entities associated with sensitivity labels
     */
    public List<SensitivityLabel> getSensitivityLabels() {
        List<SensitivityLabel> ret = new ArrayList<>();
        try {
            // Reads the tenant's sensitivity labels through the security information protection
            // path with all pages; failures are logged at info level and leave a partial or empty
            // list.
            SensitivityLabelCollectionResponse page = getGraphClient().security().informationProtection().sensitivityLabels().get();
            iterateAndAddToCollection(ret, page, SensitivityLabelCollectionResponse::createFromDiscriminatorValue);
        } catch (Exception ex) {
            LOG.info(ExceptionUtils.getRootCauseMessage(ex));
        }
        return ret;        
    }
}
