/*
 * Wraps the Confluence REST API for a job runner. Each request method builds a URL from the
 * inherited baseUrl, the context path and a resource path, sends it through the inherited execute*
 * helpers, and wraps the JSON reply in a type from the types package. Most reads return Optional
 * and turn empty bodies, JSON errors and not-found replies into empty, while FiveHundredException
 * and usually NoAtlassianConnectionException reach the caller. Writes cover labels, attachment
 * comments and copies, content deletion and read/update restrictions, and label and attachment
 * creations pass the new ids to ConfluenceSearchJobRunner. login leaves a failure text in
 * lasterror for getLastMessage, and isOnPrem and getUserEmail are defaults that subclasses can
 * override.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.rest;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.AttachmentMetadataCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseContent;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseContentCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.ContentRestrictions;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Group;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.GroupCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.LabelCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.SearchResponse;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.SpaceCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.UserCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.VersionCollection;
import com.zenrelix.ascema.atlassian.jobrunner.rest.ConnectionManagers;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.ResponseJsonWithStatus;
import com.zenrelix.ascema.atlassian.jobrunner.rest.RestBase;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;
import com.google.common.base.Splitter;
import com.google.common.net.UrlEscapers;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.StandardCookieSpec;
import org.apache.hc.client5.http.entity.mime.HttpMultipartMode;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConfluenceRestBase extends RestBase {

    /**
     * Logger.getLogger with this same name returns this logger, so the inline getLogger calls
     * below and LOG write to one channel.
     */
    private static final Logger LOG = Logger.getLogger(ConfluenceRestBase.class.getName());
    
    /**
     * Starts empty and is only written by login failures, so after a successful login it keeps
     * whatever an earlier failure left.
     */
    private String lasterror = "";
    
    /**
     * Path segment placed between baseUrl and the resource path for nearly every endpoint;
     * getAllAttachmentsMetadata uses a fixed prototype path instead.
     */
    protected final String context;

    /**
     * Host and token go to RestBase; context is kept here and fixed for the object's life.
     */
    protected ConfluenceRestBase(String host, IAtlassianAuthToken token, String context) {
        super(host, token);
        this.context = context;
    }

    /**
     * Not final; it returns false here, which picks the 15-minute window in
     * getAttachmentsModifiedInLastNMinutes unless a subclass returns true.
     */
    public boolean isOnPrem() {
        return false;
    }

    /**
     * Probes the anonymous-user endpoint with the normal request headers and reports success only
     * on HTTP 200; every failure path sets lasterror and returns false rather than throwing.
     */
    public final boolean login() {
        String url = this.baseUrl + context + "/user/anonymous";

        HttpGet get = new HttpGet(url);
        addRequestHeaders(get);
        
        try {
            // A new client is built on the shared login connection manager for each call, with
            // relaxed cookie parsing; try-with-resources closes both the client and the response.
            try (CloseableHttpClient httpClient = HttpClients.custom()
                    .setConnectionManager(ConnectionManagers.getLoginManager())
                    .setDefaultRequestConfig(RequestConfig.custom()
                            .setCookieSpec(StandardCookieSpec.RELAXED)
                            .build())
                    .build();
                    
                    CloseableHttpResponse response = httpClient.execute(get)) {

                // The header check comes before the status check, so a denied login gets the
                // CAPTCHA message whatever its status code.
                Header anyErr = response.getFirstHeader("X-Seraph-LoginReason");
                if (anyErr!=null && anyErr.getValue().equals("AUTHENTICATION_DENIED"))
                {
                    lasterror = "API asked for CAPTCHA, you need to log in via a browser";
                    return false;
                }
                // A 404 points to a wrong base URL or context; any other non-200 code is reported
                // as a credential problem, with code and reason phrase appended.
                if (response.getCode() != 200) {
                    if (response.getCode()==404)
                        this.lasterror = "Failed to login, bad url? " + response.getCode()+" "+response.getReasonPhrase();
                    else
                        this.lasterror = "Failed to login, bad username or password?" +
                                            response.getCode()+" "+response.getReasonPhrase();
                    return false;
                }
                return true;
            }
        } catch (UnknownHostException e) {
            this.lasterror = "Unknown Host "+e.getMessage();
        } catch (IOException ex) {
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.SEVERE, null, ex);
            this.lasterror = "Unknown error "+ex.getMessage(); 
        }

        return false;
    }
    /**
     * Returns the text set by the last failed login, or an empty string if none has failed yet.
     */
    public final String getLastMessage()
    {
        return this.lasterror;
    }

    /**
     * Returns pages, blog posts and comments changed within the last minute, or empty when the
     * body is empty, parsing fails, the endpoint is not found or the connection is lost.
     */
    public Optional<BaseContentCollection> getContentModifiedInLastMinute() throws FiveHundredException {
        String cql = "type in (page,blogpost,comment) and lastmodified>=now(\"-1m\")";

        // The fragment escaper percent-encodes spaces and quotes, so the CQL becomes a single
        // query value; for example a space becomes %20.
        String query = UrlEscapers.urlFragmentEscaper().escape(cql);

        String url = baseUrl + context + "/content/search?cql=" + query;

        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return Optional.of(new BaseContentCollection(new JSONObject(json)));
            }
        } catch (JSONException |NotFoundException ex) {
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, "", ex.getMessage());
        } catch (NoAtlassianConnectionException ex) {
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, null, ex);
        }
        return Optional.empty();
    }

    /**
     * Same flow as getContentModifiedInLastMinute but for attachments only, with a time window
     * chosen by isOnPrem.
     */
    public Optional<BaseContentCollection> getAttachmentsModifiedInLastNMinutes() throws FiveHundredException {
        String query;
        // The window is 10 minutes when isOnPrem is true and 15 minutes otherwise.
        if (isOnPrem()) {
            String cql = " lastmodified >= now(\"-10m\") and type = attachment";
            query = UrlEscapers.urlFragmentEscaper().escape(cql);
        } else {
            String cql = " lastmodified >= now(\"-15m\") and type = attachment";
            query = UrlEscapers.urlFragmentEscaper().escape(cql);
        }

        String url = baseUrl + context + "/content/search?cql=" + query;

        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return Optional.of(new BaseContentCollection(new JSONObject(json)));
            }
        } catch (JSONException | NotFoundException ex) {
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, "", ex.getMessage());
        } catch (NoAtlassianConnectionException ex) {
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, null, ex);
        }
        return Optional.empty();
    }

    /**
     * Fetches one content item with read/update restrictions for users and groups, space, history,
     * container, ancestors, version and storage body expanded; an empty body, bad JSON or
     * not-found gives empty.
     */
    public final Optional<BaseContent> getBaseContentWithDetailsForRt(String id)
            throws NoAtlassianConnectionException, FiveHundredException {
        
        StringBuilder url = new StringBuilder(this.baseUrl);
        url.append(context).append("/content/").append(id);

        var expand = "restrictions.read.restrictions.group,restrictions.update.restrictions.group,"
                + "restrictions.read.restrictions.user,restrictions.update.restrictions.user,"
                + "space,history,container,history.lastUpdated,history.ownedBy,ancestors,version,body.storage";
        
        url.append("?expand=").append(expand);
        
        try {
            String json = executeGet(url.toString());
            if (json.isEmpty()) {
                return Optional.empty();
            }
            JSONObject obj = new JSONObject(json);
            return Optional.of(new BaseContent(obj));
        } catch (JSONException | NotFoundException ex) {
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, "", ex.getMessage());
            return Optional.empty();
        }
    }
    
    /**
     * Builds one of two requests: the current version with restrictions, ancestors and child
     * attachments, comments and pages expanded, or a historical version with only body, history
     * and space.
     */
    public final Optional<BaseContent> getBaseContentWithDetails(ConfluenceConfirmInfo idAndVersion)
            throws NoAtlassianConnectionException, FiveHundredException {

        StringBuilder url = new StringBuilder(this.baseUrl);
        url.append(context).append("/content/").append(idAndVersion.getId());
        
        if (idAndVersion.isCurrentVersion()) {
            var expand = "restrictions.read.restrictions.group,restrictions.update.restrictions.group,"
                    + "restrictions.read.restrictions.user,restrictions.update.restrictions.user,"
                    + "space,ancestors,history,history.lastUpdated,history.ownedBy,childTypes.attachment,childTypes.comment,childTypes.page,"
                    + "children.attachment,children.comment,ancestors,version,body.storage";
            url.append("?expand=").append(expand);
        } else {
            var expand = "body.storage,history,history.lastUpdated,history.ownedBy,space";
            // For a historical version 3 the query becomes
            // ?status=historical&version=3&expand=body.storage,history,...; the version number is
            // appended as is.
            url.append("?status=historical&version=").append(idAndVersion.getVersion()).append("&expand=").append(expand);
        }

        try {
            String json = executeGet(url.toString());
            if (json.isEmpty()) {
                return Optional.empty();
            }
            JSONObject obj = new JSONObject(json);
            return Optional.of(new BaseContent(obj));
        } catch (JSONException | NotFoundException ex) {
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, "", ex.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Reads the restrictions grouped by operation for one content id and wraps them in
     * ContentRestrictions; JSON and not-found errors give empty.
     */
    public Optional<ContentRestrictions> getContentRestrictions(String contentId)
            throws NoAtlassianConnectionException, FiveHundredException {
        var expand = "restrictions.user,read.restrictions.user,update.restrictions.user,"
                + "restrictions.group,read.restrictions.group,update.restrictions.group";

        String url = baseUrl + context + "/content/" + contentId + "/restriction/byOperation";

        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return Optional.of(new ContentRestrictions(new JSONObject(json)));
            }
        } catch (JSONException | NotFoundException ex) {
            LOG.warning(ex.getLocalizedMessage());
        }
        return Optional.empty();
    }

    public Optional<AttachmentMetadataCollection> getAllAttachmentsMetadata(String pageId)
            throws NoAtlassianConnectionException, FiveHundredException {

        // Uses the fixed /rest/prototype/1 path instead of context, so this endpoint does not
        // follow the context given to the constructor.
        String url = baseUrl + "/rest/prototype/" + "1/content/" + pageId + "/attachments";

        try {
            String json = executeGet(url);
            if (json.isEmpty()) {
                return Optional.empty();
            }
            JSONObject obj = new JSONObject(json);
            return Optional.of(new AttachmentMetadataCollection(obj));
        } catch (NotFoundException ex) {
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, null, ex);
        }
        return Optional.empty();
    }
    
        /**
         * Lists the versions of one object with each version's content and its history expanded;
         * only NotFoundException is caught, so a JSONException from parsing reaches the caller.
         */
        public Optional<VersionCollection> getVersions(String objId)
                throws NoAtlassianConnectionException, FiveHundredException {
        try {
            String url = baseUrl + context + "/content/" + objId + "/version?expand=content,content.history,content.history.lastUpdated,history.ownedBy";
            String json = executeGet(url);
             if (json.isEmpty()) {
                return Optional.empty();
            }
            JSONObject obj = new JSONObject(json);

            return Optional.of(new VersionCollection(obj));
        } catch (NotFoundException ex) {
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, null, ex);
        }
        return Optional.empty();
    }

    /**
     * Takes a server-relative link such as an attachment download link and prefixes it with
     * baseUrl before downloading.
     */
    public byte[] downloadFromLinkWithoutDomain(String link) throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {

        String url = baseUrl + link;

        return download(url);
    }

    /**
     * Downloads through the inherited streaming GET; a JSONException is logged and gives an empty
     * array, while NotFoundException is passed on to the caller.
     */
    protected byte[] download(String link) throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {

        try {
            byte[] json = executeStreamGetWithBasicAuth(link);
            return json;
        } catch (JSONException ex) {
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, null, ex);
        }
        return new byte[0];
    }

    /**
     * Fetches one page of at most 200 spaces; a caller that needs more can pass the collection to
     * getMore.
     */
    public Optional<SpaceCollection> getSpaces() throws NoAtlassianConnectionException, FiveHundredException {

        String url = baseUrl + context + "/space?limit=200";

        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return Optional.of(new SpaceCollection(new JSONObject(json)));
            }
        } catch (JSONException | NotFoundException ex) {
            LOG.warning(ex.getLocalizedMessage());
        }
        return Optional.empty();
    }
    
    public Optional<SpaceCollection> getSpecificSpaces(Set<AtlassianSpace> spacekeys) throws NoAtlassianConnectionException, 
                                                                                            FiveHundredException {
        // Repeats the spaceKey parameter per key, for example keys DEV and OPS give
        // spaceKey=DEV&spaceKey=OPS in set iteration order; an empty set leaves the URL ending in
        // a bare '?'.
        String spacekeystring = spacekeys.stream()
                                        .map(s -> "spaceKey=".concat(s.getKey()))
                                        .collect(Collectors.joining("&"));
        
        String url = baseUrl + context + "/space?" + spacekeystring;

        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return Optional.of(new SpaceCollection(new JSONObject(json)));
            }
        } catch (JSONException | NotFoundException ex) {
            LOG.warning(ex.getLocalizedMessage());
        }
        return Optional.empty();
    }

    /**
     * Re-reads one space by key with its permissions expanded and returns a new Space; only
     * NotFoundException is caught here.
     */
    public Optional<Space> getSpaceProperties(Space space) throws NoAtlassianConnectionException, FiveHundredException {
        try {
            String url = baseUrl + context + "/space/" + space.getKey() + "?expand=permissions";
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return Optional.of(new Space(new JSONObject(json)));
            }
        } catch (NotFoundException ex) {
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, null, ex);
        }
        return Optional.empty();
    }

    /**
     * depth=all asks for every blog post in the space rather than only top-level ones.
     */
    public Optional<BaseContentCollection> getSpaceBlogposts(Space space)
            throws NoAtlassianConnectionException, FiveHundredException {

        String url = baseUrl + context + "/space/" + space.getKey() + "/content/blogpost?depth=all";

        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return Optional.of(new BaseContentCollection(new JSONObject(json)));
            }
        } catch (JSONException | NotFoundException ex) {
            LOG.warning(ex.getLocalizedMessage());
        }
        return Optional.empty();
    }



    /**
     * Follows a collection's next link, which is relative to baseUrl, and builds the next page
     * through from.create so the result has the same collection type; empty body, JSON or
     * not-found errors give empty.
     */
    public <T extends BaseCollection<T>> Optional<T> getMore(T from) throws NoAtlassianConnectionException, FiveHundredException {
        try {
            
            String url = baseUrl + from.getNext() ;

            String json = executeGet(url);
            if (json.isEmpty()) {
                return Optional.empty();
            }
            JSONObject obj = new JSONObject(json);

            return Optional.of(from.create(obj));
        } catch (JSONException | NotFoundException ex) {
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, null, ex);
        }
        return Optional.empty();
    }
    
    /**
     * Sets the comment on an existing attachment by PUT to the page's child attachment; JSON or
     * not-found errors give the shared error response instead of throwing.
     */
    public final ResponseJsonWithStatus addCommentToAttachment(String comment, String pageId, String attachmentId, int versionNumber) 
                    throws NoAtlassianConnectionException, FiveHundredException {
       
        
       String url = baseUrl + context + "/content/" + pageId + "/child/attachment/" + attachmentId;
       
      JSONObject obj = new JSONObject();
      obj.put("id", attachmentId);
      obj.put("type", "attachment");

       JSONObject version = new JSONObject();
       // The caller passes the attachment's current version and the payload carries the next one,
       // so version 4 is sent as 5.
       version.put("number", versionNumber+1);
       obj.put("version", version);
       
       JSONObject metadata = new JSONObject();
       metadata.put("comment", comment);
       obj.put("metadata", metadata);
        try
        {
          return this.executePutWithPayload(url, obj.toString());

        } catch (JSONException|NotFoundException ex) {
            LOG.warning(ex.getLocalizedMessage());
        }
        return ResponseJsonWithStatus.getErrorResponse();
    }
        
    /**
     * Sends DELETE for the given content id and returns executeDelete's result; JSON, not-found
     * and connection errors are logged and give false.
     */
    public boolean removeComment(String contentId) {
        String url = baseUrl + context + "/content/" + contentId;

        try {
            return executeDelete(url);
        } catch (JSONException ex) {
            LOG.warning(ex.getLocalizedMessage());
        } catch (NotFoundException|NoAtlassianConnectionException ex) {
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, null, ex);
        }
        return false;
    }
    
    /**
     * Space key and page title taken from a slash-separated path by getSpaceAndTitle.
     */
    public record SpaceAndTitle(String spaceKey, String title) {}

    /**
     * Returns null for a null or empty path or one with fewer than two segments; otherwise the
     * first segment is the space and the last is the title.
     */
    protected final SpaceAndTitle getSpaceAndTitle(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        // Splitter keeps empty segments, so a trailing slash as in SPACE/Page/ gives an empty
        // title, and /SPACE/Parent/Page gives space SPACE and title Page with Parent ignored.
        List<String> parts = Splitter.on('/').splitToList(path);
        if (parts.size() < 2) {
            return null;
        }

        String space = parts.get(0);
        String title = parts.get(parts.size() - 1);

        return new SpaceAndTitle(space, title);
    }

    /**
     * Resolves a path like SPACE/.../Title by a CQL title search, then fetches each hit with
     * details until one matches both space and title.
     */
    public Optional<BaseContent> getPageFromPath(String path) throws NoAtlassianConnectionException, FiveHundredException {

        SpaceAndTitle parts = getSpaceAndTitle(path);
        if (parts == null) {
            return Optional.empty();
        }
        
        String space = parts.spaceKey();
        String title = parts.title();
        
        StringBuilder sb = new StringBuilder();
        sb.append("type = page");
        sb.append(" and ");
        sb.append("title = \"").append(title).append("\"");

        // The form-parameter escaper encodes spaces as '+' and also encodes '=' and quotes, so the
        // whole CQL stays one cql parameter.
        String cql = UrlEscapers.urlFormParameterEscaper().escape(sb.toString());

        String url = baseUrl + context + "/search?cql=" + cql;

        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                SearchResponse res = new SearchResponse(new JSONObject(json));

                if (res.getResults().size() > 0) {
                    for (var c : res.getResults()) {
                        // One extra request per search hit, made in result order, until the first
                        // match; it stops at the first match.
                        Optional<BaseContent> expandedOpt = getBaseContentWithDetails(new ConfluenceConfirmInfo(c.getId()));
                        if (expandedOpt.isPresent()) {
                            Optional<Space> spaceOpt = expandedOpt.get().getSpace();
                            // The space segment may match either the space name or the space key,
                            // and all comparisons ignore case, so dev/home matches a space keyed
                            // DEV titled Home.
                            if (spaceOpt.isPresent()
                                    && (spaceOpt.get().getName().equalsIgnoreCase(space) || spaceOpt.get().getKey().equalsIgnoreCase(space))
                                    && expandedOpt.get().getTitle().equalsIgnoreCase(title)) {
                                return expandedOpt;
                            }
                        }
                    }
                }
            }
        } catch (JSONException |NotFoundException ex) {
            LOG.warning(ex.getLocalizedMessage());
        }
        return Optional.empty();
    }

    /**
     * Adds a global label and passes each label id in the response to
     * ConfluenceSearchJobRunner.addObjectToActioned; a failed response or bad JSON gives empty.
     */
    public final Optional<LabelCollection> addLabel(String id, String tag)
            throws NoAtlassianConnectionException {
        JSONObject obj = new JSONObject();

        
        // Spaces become underscores and colons are dropped, so "My Tag:x" is sent as My_Tagx; case
        // is kept here, unlike removeLabel.
        String tag_with_underscore = tag.replaceAll(" ", "_").replaceAll(":","");

        obj.put("prefix", "global");
        obj.put("name", tag_with_underscore);


        String url = baseUrl + context + "/content/" + id + "/label";

        try {
            ResponseJsonWithStatus resp = executePost(url, obj.toString());
            if (resp.success()) {
                LabelCollection labelcollection = new LabelCollection(new JSONObject(resp.json()));
                for (var l : labelcollection.getResults()) {
                    ConfluenceSearchJobRunner.addObjectToActioned(l.getId());
                }
                return Optional.of(labelcollection);
            }
        } catch (JSONException ex) {
            LOG.warning(ex.getLocalizedMessage());
        }
        return Optional.empty();
    }

    /**
     * Deletes a label by name, and treats a not-found reply as success because the label is then
     * already absent.
     */
    public boolean removeLabel(String contentId, String tag) {
        // Lowercased before spaces become underscores and colons are dropped, so "My Tag:x"
        // becomes my_tagx in the query.
        String tag_with_underscore = tag.toLowerCase().replaceAll(" ", "_").replaceAll(":","");
        
        String url = baseUrl + context + "/content/" + contentId + "/label?name=" + tag_with_underscore;

        try {
            return executeDelete(url);
        } catch (JSONException ex) {
            LOG.warning(ex.getLocalizedMessage());
        } catch (NoAtlassianConnectionException ex) {
            LOG.warning(ex.getLocalizedMessage());
        } catch (NotFoundException ex) {
            LOG.warning(ex.getLocalizedMessage());
            return true;
        }
        return false;
    }

    /**
     * Deletes every restriction on the content; a not-found reply is logged and gives false, so
     * restrictPageToUserAndGroup stops.
     */
    private boolean removeAllRestrictions(String id)
            throws NoAtlassianConnectionException {
        String url = baseUrl + context + "/content/" + id + "/restriction";

        try {
            return executeDelete(url);
        } catch (NotFoundException ex) {
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, null, ex);
        }
        return false;
    }

    /**
     * Rebuilds a two-entry restriction array, read then update, from a saved ContentRestrictions
     * and PUTs it back; errors from the request reach the caller.
     */
    public ResponseJsonWithStatus restorePermissions(String contentId, ContentRestrictions restrictions) 
             throws NotFoundException, NoAtlassianConnectionException, FiveHundredException {
        String url = baseUrl + context + "/content/" + contentId + "/restriction";
        
        JSONArray payload = new JSONArray();
        
        JSONObject read = new JSONObject();
        read.put("operation","read");
        
        JSONObject readRestrictions = new JSONObject();
        // Only user and group lists that are present are copied; when an operation has none, its
        // restrictions object is sent empty.
        var opt = restrictions.getRead();
        if (opt.isPresent())
        {
            var ugOpt = opt.get().getRestrictions();
            if (ugOpt.isPresent())
            {
                var userOpt = ugOpt.get().getUser();
                if (userOpt.isPresent())
                {
                    readRestrictions.put("user", userOpt.get().getUsersJsonArr());
                }
                var groupOpt = ugOpt.get().getGroup();
                if (groupOpt.isPresent())
                {
                    readRestrictions.put("group", groupOpt.get().getGroupJsonArr());
                }
            }
        }
        
        read.put("restrictions", readRestrictions);
        payload.put(read);
        
        JSONObject up = new JSONObject();
        up.put("operation","update");
        
        JSONObject upRestrictions = new JSONObject();
        opt = restrictions.getUpdate();
        if (opt.isPresent())
        {
            var ugOpt = opt.get().getRestrictions();
            if (ugOpt.isPresent())
            {
                var userOpt = ugOpt.get().getUser();
                if (userOpt.isPresent())
                {
                    upRestrictions.put("user", userOpt.get().getUsersJsonArr());
                }
                var groupOpt = ugOpt.get().getGroup();
                if (groupOpt.isPresent())
                {
                    upRestrictions.put("group", groupOpt.get().getGroupJsonArr());
                }
            }
        }
        
        up.put("restrictions", upRestrictions);
        payload.put(up);
        
        var status = executePutWithPayload(url, payload.toString());

        return status;
    }

    /**
     * Clears existing restrictions first and then posts one shared user and group list for both
     * read and update; it returns false if clearing fails, before anything is posted.
     */
    public boolean restrictPageToUserAndGroup(String contentId, Set<String> userids, Set<String> groupNames)
            throws NoAtlassianConnectionException, FiveHundredException {
        
 
        // Because the clear happens before the post, the content has no restrictions between the
        // two calls and stays so if the post does not succeed.
        if (!removeAllRestrictions(contentId)) {
            return false;
        }
        
        String url = baseUrl + context + "/content/" + contentId + "/restriction";

        JSONArray userarray = new JSONArray();
        // Each id is sent as a known user identified by accountId.
        for (var userid : userids) {
            JSONObject user = new JSONObject();
            user.put("type", "known");
            user.put("accountId", userid);
            userarray.put(user);
        }
        
        // Keep the current user in the restriction so the page stays accessible to us
        Optional<User> useropt = getCurrentUser();
        if(useropt.isPresent()){
            User u = useropt.get();
            if(!userids.contains(u.getAccountId())){
                JSONObject user = new JSONObject();
                user.put("type", "known");
                user.put("accountId", u.getAccountId());
                userarray.put(user);
            }
        }
        
        JSONObject user = new JSONObject();
        user.put("user", userarray);

        JSONArray grouparray = new JSONArray();
        for (var groupName : groupNames) {
            JSONObject group = new JSONObject();
            group.put("type", "group");
            group.put("name", groupName);
            grouparray.put(group);
        }
        JSONObject group = new JSONObject();
        group.put("group", grouparray);
        
        // Read and update reference this same object, so both operations get identical user and
        // group lists.
        JSONObject restrictions = new JSONObject();
        restrictions.put("user", userarray);
        restrictions.put("group", grouparray);

        JSONArray payload = new JSONArray();
        
        JSONObject read = new JSONObject();
        read.put("operation", "read");
        read.put("restrictions", restrictions);
        
        JSONObject write = new JSONObject();
        write.put("operation", "update");
        write.put("restrictions", restrictions);
        
        payload.put(read);
        payload.put(write);
        
        // A JSONException from the post is logged and gives false; connection and server errors
        // propagate.
        try {
            var resp = executePost(url, payload.toString());
            return resp.success();
        } catch (JSONException ex) {
            LOG.warning(ex.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Finds the destination page from a path, downloads the source attachment's bytes and uploads
     * them as a new attachment on that page with a "From: path" comment; any missing page, link or
     * unparsable reply gives empty.
     */
    public Optional<BaseContent> copyAttachment(BaseContent attachmenToCopy, String destinationpath, String path)
            throws NoAtlassianConnectionException, FiveHundredException {

        Optional<BaseContent> searchresponseopt = getPageFromPath(destinationpath);
        if (!searchresponseopt.isPresent()) {
            return Optional.empty();
        }
        
        BaseContent destinationpage = searchresponseopt.get();

        // Attachments go to the destination page's child attachment endpoint.
        String url = baseUrl + this.context + "/content/" + destinationpage.getId()+"/child/attachment";

        var downloadLink = attachmenToCopy.getDownloadLink();
        if (!downloadLink.isPresent()) {
            LOG.warning("Failed to get download link");
            return Optional.empty();
        }
        try {
            // A not-found download is caught below and gives empty.
            byte[] content = downloadFromLinkWithoutDomain(downloadLink.get());

            HttpPut put = new HttpPut(url);
            // The nocheck header is sent with the multipart upload along with the shared request
            // headers.
            put.addHeader("X-Atlassian-Token", "nocheck");
            addRequestHeaders(put);

            // Multipart builder sets its own Content-Type with the boundary
            put.removeHeaders("Content-Type");

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // LEGACY mode writes the multipart parts in the older browser-compatible form.
            builder.setMode(HttpMultipartMode.LEGACY);

            // The file part carries the source attachment's title as its file name, so the copy
            // keeps the same name.
            builder.addBinaryBody("file", content, ContentType.APPLICATION_OCTET_STREAM, attachmenToCopy.getTitle());
            builder.addBinaryBody("minorEdit", "false".getBytes());
            
            var comment  = "From: " + path;
            builder.addBinaryBody("comment", comment.getBytes());

            HttpEntity entity = builder.build();
            put.setEntity(entity);
            
            
            ResponseJsonWithStatus state = executePut(put);
            
            // Only a successful reply with a body is parsed; the first result is taken as the new
            // attachment, its id is passed on to ConfluenceSearchJobRunner and it is returned.
            if(state.success() && !state.json().isEmpty()){
            BaseContentCollection attachmentCollection = new BaseContentCollection(new JSONObject(state.json()));
            if(!attachmentCollection.getResults().isEmpty()){
            ConfluenceSearchJobRunner.addObjectToActioned(attachmentCollection.getResults().get(0).getId());
            return Optional.of(attachmentCollection.getResults().get(0));
            }else{
                    LOG.warning("Failed to parse copyAttachment return");
                return Optional.empty();
            }
           }

        } catch (NotFoundException | JSONException ex) {
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, null, ex);
        }

        return Optional.empty();
    }
    
    /**
     * Not final and returns empty here, so a subclass can supply an email lookup.
     */
    public Optional<String> getUserEmail(User user) throws NoAtlassianConnectionException, FiveHundredException {
        return Optional.empty();
    }

    /**
     * True only for a status 400 whose message contains either of the two title phrases; a body
     * that is not JSON or has no statusCode makes org.json throw JSONException to the caller.
     */
    protected boolean isPageTitleAlreadyExistsException(String json) {
        if (json == null || json.isBlank()){
             return false;
        }
        
       JSONObject obj = new JSONObject(json);
        
       
       if (obj.getInt("statusCode") == 400) {
           if(obj.has("message") && obj.getString("message").contains("A page with this title already exists")){
              return true;
           }
           if(obj.has("message") && obj.getString("message").contains("unable to resolve page title")){
              return true;
           }
       }
       return false;
    }
    
    /**
     * Builds the next copy name: a null or blank name gives "filename", a trailing number in
     * parentheses is incremented, otherwise " (2)" goes before the extension.
     */
    protected  String getNewFilename(String filename)
    {
        if( filename == null || filename.isBlank()){
            return "filename";
        }
            
        String extension = "";
        // Only a dot after the first character marks an extension, so ".bashrc" has none and
        // becomes ".bashrc (2)", while "report.pdf" splits into "report" and ".pdf".
        if(filename.lastIndexOf(".")>0){
           extension = filename.substring(filename.lastIndexOf(".") , filename.length());
           filename = filename.substring(0, filename.lastIndexOf("."));
        }
        
        // The greedy prefix makes the match use the last "(" that has a ")" after it, and the lazy
        // group stops at the next ")".
        Pattern regex = Pattern.compile(".*\\((.*?)\\)");
        Matcher regexMatcher = regex.matcher(filename);
        if (regexMatcher.find()) {
             try{
                String copy = regexMatcher.group(1);
                // For "report (2).pdf" the group is 2, giving "report (3).pdf"; non-numeric text
                // such as "(draft)" throws NumberFormatException and falls through to " (2)".
                int newcopy = Integer.parseInt(copy) + 1;
                int copyindex = filename.lastIndexOf(copy);
              return filename.substring(0, copyindex) + newcopy + ")"+ extension;
             }catch (NumberFormatException e){}
           
        }
        return filename + " (2)" + extension;
          
    }
    
    /**
     * Fetches one page of groups; getMore can follow its next link.
     */
    public final Optional<GroupCollection> getGroups() throws NoAtlassianConnectionException, FiveHundredException {

        String url = baseUrl + context + "/group";

        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return Optional.of(new GroupCollection(new JSONObject(json)));
            }
        } catch (JSONException | NotFoundException ex) {
            LOG.warning(ex.getLocalizedMessage());
        }
        return Optional.empty();
    }

    public final Optional<Group> getGroupFromName(String groupname) throws NoAtlassianConnectionException, 
                                                                                    FiveHundredException {

        // The fragment escaper leaves '/' unencoded, so it is replaced afterwards; for example
        // "dev/ops" becomes dev%252Fops in the path.
        String escaped = UrlEscapers.urlFragmentEscaper().escape(groupname);
        // Slashes in group names have to be double-encoded in the path
        escaped = escaped.replace("/", "%252F");
        String url = baseUrl + context + "/group/" + escaped ;

        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return Optional.of(new Group(new JSONObject(json)));
            }
        } catch (JSONException | NotFoundException ex) {
            LOG.warning(ex.getLocalizedMessage());
        }
        return Optional.empty();
    }
    

    /**
     * Same group-name escaping as getGroupFromName, then lists members with their personal details
     * expanded.
     */
    public Optional<UserCollection> getUsersInGroup( Group group)
            throws NoAtlassianConnectionException, FiveHundredException {
        
        String escaped = UrlEscapers.urlFragmentEscaper().escape(group.getName());
        escaped = escaped.replace("/", "%252F"); 
        String url = baseUrl + context + "/group/" + escaped + "/member?expand=details.personal";

        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return Optional.of(new UserCollection(new JSONObject(json)));
            }
        } catch (JSONException | NotFoundException ex) {
            LOG.warning(ex.getLocalizedMessage());
        }
        return Optional.empty();
    }

    
    /**
     * Looks up one user by account id; not-found and JSON errors are logged and give empty.
     */
    public Optional<User> getUserFromAccountId(String accountId) throws NoAtlassianConnectionException, FiveHundredException{
        
        String url = baseUrl + context + "/user/?accountId=" + accountId;

        User usr;
        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                 usr = new User(new JSONObject(json));
                 return Optional.of(usr);
            }
        } catch (NotFoundException ex) {
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, null, ex);
        } catch (JSONException ex) {
            LOG.warning(ex.getLocalizedMessage());
        }
        return Optional.empty();
    }
    
    /**
     * Reads the user the token authenticates as; restrictPageToUserAndGroup uses it to keep that
     * account in the new restriction set.
     */
    private Optional<User> getCurrentUser() throws NoAtlassianConnectionException, FiveHundredException{
        
        String url = baseUrl + context + "/user/current";

        User usr;
        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                 usr = new User(new JSONObject(json));
                 return Optional.of(usr);
            }
        } catch (NotFoundException ex) {
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, null, ex);
        } catch (JSONException ex) {
            LOG.warning(ex.getLocalizedMessage());
        }
        return Optional.empty();
    }
}
