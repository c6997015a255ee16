/*
 * Wraps the Confluence Cloud REST API for a job runner. Each fetch method builds a URL from
 * baseUrl and an id, runs the inherited executeGet, and parses a non-empty body into a typed
 * wrapper returned in an Optional. Not-found and JSON parse failures are logged and become an
 * empty Optional, while connection and server-error exceptions are thrown to the caller.
 * Collections come back one page at a time, and a caller follows the next link by passing a
 * returned collection to getMore. Comments are created and deleted through the footer-comments
 * endpoint, and group membership goes through a v1 path.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.rest;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Group;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.SpaceCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.UserCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2Attachment;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2AttachmentCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2AttachmentVersionCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2Comment;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2CommentCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2PageCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2PageOrBlog;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2VersionCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.ContentType;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.ResponseJsonWithStatus;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;

import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfluenceV2Rest extends ConfluenceRestBase {

    private final static Logger LOG = Logger.getLogger(ConfluenceV2Rest.class.getName());

    /**
     * Handed to the base class as its context path, yet the methods below still spell out their
     * own full paths, mostly under /wiki/api/v2.
     */
    private static final String V1_CONTEXT = "/wiki/rest/api";
    public static final String V2_CONTEXT = "/wiki/api/v2";

    public ConfluenceV2Rest(String host, IAtlassianAuthToken authorisation) {
        super(host, authorisation, V1_CONTEXT);
    }

    @Override
    public Optional<SpaceCollection> getSpaces() throws NoAtlassianConnectionException, FiveHundredException {
        // Asks for up to 200 spaces in one page; any beyond that are reached by passing the result
        // to getMore.
        String url = baseUrl + "/wiki/api/v2/spaces?limit=200";
        try {
            String json = executeGet(url);
            // An empty body yields an empty Optional instead of parsing "", which would make
            // JSONObject throw.
            if (!json.isEmpty()) {
                return Optional.of(new SpaceCollection(new JSONObject(json)));
            }
        } catch (JSONException | NotFoundException ex) {
            LOG.warning(ex.getLocalizedMessage());
        }

        return Optional.empty();
    }

    @Override
    public Optional<SpaceCollection> getSpecificSpaces(Set<AtlassianSpace> spacekeys) throws NoAtlassianConnectionException, FiveHundredException {

        // Joins space ids in the set's iteration order, e.g. ids 11 and 42 give ids=11,42; an
        // empty set leaves the query as a bare ids=.
        String commaseparated = spacekeys.stream().map(s -> s.getId())
                .collect(Collectors.joining(","));

        String url = baseUrl + "/wiki/api/v2/spaces?ids=" + commaseparated;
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

    @Override
    public Optional<Space> getSpaceProperties(Space space) throws NoAtlassianConnectionException, FiveHundredException {

        // Only NotFoundException is caught here, so a malformed body's JSONException reaches the
        // caller, unlike in the sibling methods.
        try {
            // include-permissions=true asks the server to embed the space's permissions in the
            // returned Space.
            String url = baseUrl + "/wiki/api/v2/spaces/" + space.getId() + "?include-permissions=true";
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return Optional.of(new Space(new JSONObject(json)));
            }
        } catch (NotFoundException ex) {
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, null, ex);
        }
        return Optional.empty();
    }

    public Optional<V2PageCollection> getSpacePagesOrBlogs(Space space,
            boolean isPage) throws NoAtlassianConnectionException, FiveHundredException {

        String url;

        // isPage picks the pages endpoint, otherwise blog posts; both request storage-format
        // bodies sorted by creation date.
        if (isPage) {
            url = baseUrl + "/wiki/api/v2/spaces/" + space.getId()
                    + "/pages?body-format=storage&sort=created-date";
        } else {
            url = baseUrl + "/wiki/api/v2/spaces/" + space.getId()
                    + "/blogposts?body-format=storage&sort=created-date";
        }

        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                // V2PageCollection receives baseUrl alongside the JSON, unlike the space and
                // version collections.
                return Optional.of(new V2PageCollection(baseUrl, new JSONObject(json)));
            }

        } catch (JSONException | NotFoundException ex) {
            LOG.warning(ex.getLocalizedMessage());
        }

        return Optional.empty();
    }

    public Optional<V2PageOrBlog> getPageOrBlogFromConfirmInfo(ConfluenceConfirmInfo info,
            boolean isPage) throws NoAtlassianConnectionException, FiveHundredException {

        String url;

        if (isPage) {
            url = baseUrl + "/wiki/api/v2/pages/" + info.getId() + "?body-format=storage";
        } else {
            url = baseUrl + "/wiki/api/v2/blogposts/" + info.getId() + "?body-format=storage";
        }
        // The URL already has a query string, so the version goes after &; e.g. id 123 at version
        // 4 that is not current becomes pages/123?body-format=storage&version=4. A current version
        // omits the parameter.
        if (!info.isCurrentVersion()) {
            url += "&version=" + info.getVersion();
        }

        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return Optional.of(new V2PageOrBlog(baseUrl, new JSONObject(json)));
            }

        } catch (JSONException | NotFoundException ex) {
            LOG.warning(ex.getLocalizedMessage());
        }

        return Optional.empty();
    }

    /**
     * id is a page or blog post id, chosen by isPage; the result lists its versions with storage
     * bodies.
     */
    public Optional<V2VersionCollection> getVersionsForPageOrBlog(String id, boolean isPage)
            throws NoAtlassianConnectionException, FiveHundredException {

        String url;

        if (isPage) {
            url = baseUrl + "/wiki/api/v2/pages/" + id + "/versions?body-format=storage";
        } else {
            url = baseUrl + "/wiki/api/v2/blogposts/" + id + "/versions?body-format=storage";
        }

        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return Optional.of(new V2VersionCollection(new JSONObject(json)));
            }

        } catch (JSONException | NotFoundException ex) {
            LOG.warning(ex.getLocalizedMessage());
        }

        return Optional.empty();
    }

    /**
     * Attachments are listed per page or blog post; the wrapper gets baseUrl, as the page, comment
     * and single-attachment wrappers do.
     */
    public Optional<V2AttachmentCollection> getAttachments(String pageId,
            boolean isPage) throws NoAtlassianConnectionException, FiveHundredException {

        String url;

        if (isPage) {
            url = baseUrl + "/wiki/api/v2/pages/" + pageId + "/attachments";
        } else {
            url = baseUrl + "/wiki/api/v2/blogposts/" + pageId + "/attachments";
        }

        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return Optional.of(new V2AttachmentCollection(baseUrl, new JSONObject(json)));
            }
        } catch (JSONException | NotFoundException ex) {
            LOG.warning(ex.getLocalizedMessage());
        }

        return Optional.empty();
    }

    public Optional<V2Attachment> getAttachmentFromConfirmInfo(ConfluenceConfirmInfo info)
            throws NoAtlassianConnectionException, FiveHundredException {

        String url = baseUrl + "/wiki/api/v2/attachments/" + info.getId();
        // Here the path has no query yet, so the version starts with ?; e.g. attachment 77 at
        // version 2 gives attachments/77?version=2.
        if (!info.isCurrentVersion()) {
            url += "?version=" + info.getVersion();
        }

        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return Optional.of(new V2Attachment(baseUrl, new JSONObject(json)));
            }
        } catch (JSONException | NotFoundException ex) {
            LOG.warning(ex.getLocalizedMessage());
        }

        return Optional.empty();
    }

    /**
     * Lists the versions of one attachment by its id; no version or format parameter is added.
     */
    public Optional<V2AttachmentVersionCollection> getAttachmentVersions(String attachId)
            throws NoAtlassianConnectionException, FiveHundredException {

        String url = baseUrl + "/wiki/api/v2/attachments/" + attachId + "/versions";
        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return Optional.of(new V2AttachmentVersionCollection(new JSONObject(json)));
            }
        } catch (JSONException | NotFoundException ex) {
            LOG.warning(ex.getLocalizedMessage());
        }

        return Optional.empty();
    }

    public Optional<V2CommentCollection> getComments(String pageId,
            boolean isPage, boolean isInline) throws NoAtlassianConnectionException,
            FiveHundredException {

        String url;

        // Two flags pick one of four endpoints: isPage chooses pages or blogposts, isInline
        // chooses inline or footer comments.
        if (isPage) {
            if (isInline) {
                url = baseUrl + "/wiki/api/v2/pages/" + pageId + "/inline-comments?body-format=storage";
            } else {
                url = baseUrl + "/wiki/api/v2/pages/" + pageId + "/footer-comments?body-format=storage";
            }
        } else if (isInline) {
            url = baseUrl + "/wiki/api/v2/blogposts/" + pageId + "/inline-comments?body-format=storage";
        } else {
            url = baseUrl + "/wiki/api/v2/blogposts/" + pageId + "/footer-comments?body-format=storage";
        }

        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return Optional.of(new V2CommentCollection(baseUrl, new JSONObject(json)));
            }
        } catch (JSONException | NotFoundException ex) {
            LOG.warning(ex.getLocalizedMessage());
        }

        return Optional.empty();
    }

    public Optional<V2Comment> getCommentById(String commentsId, boolean isInline)
            throws NoAtlassianConnectionException, FiveHundredException {

        String url;

        // A comment is looked up by id alone, so the caller must know whether it is inline or
        // footer; with the wrong flag the request goes to the other endpoint, and a
        // NotFoundException there becomes an empty result.
        if (isInline) {
            url = baseUrl + "/wiki/api/v2/inline-comments/" + commentsId + "?body-format=storage";
        } else {
            url = baseUrl + "/wiki/api/v2/footer-comments/" + commentsId + "?body-format=storage";
        }

        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return Optional.of(new V2Comment(baseUrl, new JSONObject(json)));
            }
        } catch (JSONException | NotFoundException ex) {
            LOG.warning(ex.getLocalizedMessage());
        }

        return Optional.empty();
    }

    /**
     * Builds a footer-comment create request with the text in storage format and a parent field
     * chosen by parentType, then reports whether the POST succeeded.
     */
    public boolean addComment(String parentId, String parentType, String comment, String pageId) throws NoAtlassianConnectionException {
        JSONObject obj = new JSONObject();
        JSONObject body = new JSONObject();
        body.put("representation", "storage");
        body.put("value", comment);

        obj.put("body", body);

        // Each check is independent; if parentType matches none of these strings, the request is
        // sent with only a body.
        if (parentType.equals(ContentType.ATTACHMENT.toString())) {
            obj.put("attachmentId", parentId);
        }
        if (parentType.equals(ContentType.BLOG.toString())) {
            obj.put("blogPostId", parentId);
        }
        if (parentType.equals(ContentType.PAGE.toString())) {
            obj.put("pageId", parentId);
        }
        // A COMMENT parent makes this a reply through parentCommentId.
        if (parentType.equals(ContentType.COMMENT.toString())) {
            obj.put("parentCommentId", parentId);
        }

        String url = baseUrl + "/wiki/api/v2/footer-comments";

        try {
            // Connection failures propagate; a non-success status returns false.
            ResponseJsonWithStatus resp = executePost(url, obj.toString());
            if (!resp.success()) {
                return false;
            }

            return true;
        } catch (JSONException ex) {
            LOG.warning(ex.getLocalizedMessage());
        }

        return false;
    }

    @Override
    public boolean removeComment(String contentId) {

        // Deletes through the footer-comments path only; a missing comment or lost connection is
        // logged and reported as false instead of thrown.
        try {
            String url = baseUrl + "/wiki/api/v2/footer-comments/" + contentId;
            return executeDelete(url);
        } catch (NotFoundException | NoAtlassianConnectionException ex) {
            Logger.getLogger(ConfluenceV2Rest.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    @Override
    public final byte[] downloadFromLinkWithoutDomain(String link)
            throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        // link is a path under /wiki without the host, e.g. /download/attachments/1/a.png becomes
        // baseUrl/wiki/download/attachments/1/a.png. Unlike the fetch methods, NotFoundException
        // is thrown to the caller here.
        String url = baseUrl + "/wiki" + link;
        return download(url);
    }

    /**
     * Group members come from the membersByGroupId resource, expanded with each user's personal
     * details.
     */
    @Override
    public Optional<UserCollection> getUsersInGroup(Group group)
            throws NoAtlassianConnectionException, FiveHundredException {
        //Note V1 end point here
        String url = baseUrl + "/wiki/rest/api/group/" + group.getId()
                + "/membersByGroupId?expand=details.personal";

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

    @Override
    public <T extends BaseCollection<T>> Optional<T> getMore(T from)
            throws NoAtlassianConnectionException, FiveHundredException {
        try {

            // getNext must be a path relative to the host, since it is appended straight to
            // baseUrl; create builds a collection of the same type as from, so the result can be
            // passed back here for the following page.
            String url = baseUrl + from.getNext();
            String json = executeGet(url);

            // An empty body ends paging with an empty Optional.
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

}
