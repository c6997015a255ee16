/*
 * Talks to an on-premise Confluence server over REST, building URLs from the inherited baseUrl
 * plus either the "/rest/api" context or the experimental and mobile paths. Read methods issue a
 * GET through executeGet and wrap a non-empty JSON body in a typed object. They return
 * Optional.empty for an empty body, and after logging for not-found or unparsable responses, while
 * connection and server-error exceptions propagate. Write methods build JSON payloads of read and
 * update restrictions, or a comment body, and send them with PUT, POST or DELETE.
 * restrictPageToUserAndGroup chains these in order: it clears the page's restrictions, resolves
 * each user key, adds the current user, and then posts the new restrictions.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.rest;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseContentCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Comment;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.ContentRestriction;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.ContentRestrictions;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.GroupCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.UserCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.UsersAndGroupsRestrictions;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.VersionCollection;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.ResponseJsonWithStatus;
import com.google.common.net.UrlEscapers;

import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfluenceRestOnPremise extends ConfluenceRestBase {

  private static final Logger LOG = Logger.getLogger(ConfluenceRestOnPremise.class
          .getName());

  /**
   * The "/rest/api" argument becomes the inherited context that methods insert after baseUrl;
   * experimental and mobile endpoints skip it and append their full path to baseUrl directly.
   */
  public ConfluenceRestOnPremise(String host,
          IAtlassianAuthToken token) {
    super(host, token, "/rest/api");
  }

  @Override
  public boolean isOnPrem() {
    // Returns true for every instance of this class.
    return true;
  }

  public final Optional<BaseContentCollection> getSpacePages(Space space)
          throws NoAtlassianConnectionException, FiveHundredException {
    // depth=all with expand=descendants.page requests pages at every level together with their
    // child pages in one response.
    String url = baseUrl + context + "/space/" + space.getKey() + "/content/page?depth=all&expand=descendants.page";
    try {
      String json = executeGet(url);
      // An empty body falls through to Optional.empty, and so does a JSONException or
      // NotFoundException after its message is logged.
      if (!json.isEmpty()) {
        return Optional.of(new BaseContentCollection(new JSONObject(json)));
      }
    } catch (JSONException | NotFoundException ex) {
      LOG.warning(ex.getLocalizedMessage());
    }
    return Optional.empty();
  }

  @Override
  public Optional<VersionCollection> getVersions(String objId) throws NoAtlassianConnectionException, FiveHundredException {
    try {
      // Uses the experimental endpoint and expands each version's content history down to its last
      // update. Only NotFoundException is caught here, so a JSONException from parsing reaches the
      // caller.
      String url = baseUrl + "/rest/experimental/content/" + objId + "/version?expand=content,content.history,content.history.lastUpdated";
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

  @Override
  public Optional<String> getUserEmail(User user) throws NoAtlassianConnectionException, FiveHundredException {
    // The address is looked up by the user's public name through the mobile profile endpoint in
    // getUserEmailFromUsername.
    return getUserEmailFromUsername(user.getPublicName());
  }
  
  private Optional<User> getCurrentUserOnPrem()
          throws NoAtlassianConnectionException, FiveHundredException {
    // Returns the account the requests run as; restrictPageToUserAndGroup adds this user to the
    // new restrictions.
    String url = baseUrl + context + "/user/current";
    try {
      String json = executeGet(url);
      if (!json.isEmpty()) {
        User usr = new User(new JSONObject(json));
        return Optional.of(usr);
      }
    } catch (NotFoundException ex) {
      Logger.getLogger(ConfluenceRestOnPremise.class.getName()).log(Level.WARNING, null, ex);

    } catch (JSONException ex) {
      LOG.warning(ex.getLocalizedMessage());
    }
    return Optional.empty();
  }

  @Override
  public ResponseJsonWithStatus restorePermissions(String contentId, ContentRestrictions restrictions) throws NotFoundException, NoAtlassianConnectionException, FiveHundredException {
    String url = baseUrl + "/rest/experimental/content/" + contentId + "/restriction";
    // The payload always holds two entries, read first and then update, even when
    // ContentRestrictions has neither part. A missing part leaves that entry's "restrictions"
    // object empty, e.g. a read part with only groups gives
    // {"operation":"read","restrictions":{"group":[...]}}.
    JSONArray payload = new JSONArray();

    JSONObject read = new JSONObject();
    read.put("operation", "read");
    JSONObject readRestrictions = new JSONObject();
    Optional<ContentRestriction> opt = restrictions.getRead();
    if (opt.isPresent()) {
      Optional<UsersAndGroupsRestrictions> ugOpt = opt.get().getRestrictions();
      if (ugOpt.isPresent()) {
        Optional<UserCollection> userOpt = ugOpt.get().getUser();
        if (userOpt.isPresent()) {
          readRestrictions.put("user", userOpt.get().getUsersJsonArr());
        }
        Optional<GroupCollection> groupOpt = ugOpt.get().getGroup();
        if (groupOpt.isPresent()) {
          readRestrictions.put("group", groupOpt.get().getGroupJsonArr());
        }
      }
    }
    read.put("restrictions", readRestrictions);
    payload.put(read);

    JSONObject up = new JSONObject();
    up.put("operation", "update");
    JSONObject upRestrictions = new JSONObject();
    opt = restrictions.getUpdate();
    if (opt.isPresent()) {
      Optional<UsersAndGroupsRestrictions> ugOpt = opt.get().getRestrictions();
      if (ugOpt.isPresent()) {
        Optional<UserCollection> userOpt = ugOpt.get().getUser();
        if (userOpt.isPresent()) {
          upRestrictions.put("user", userOpt.get().getUsersJsonArr());
        }
        Optional<GroupCollection> groupOpt = ugOpt.get().getGroup();
        if (groupOpt.isPresent()) {
          upRestrictions.put("group", groupOpt.get().getGroupJsonArr());
        }
      }
    }
    up.put("restrictions", upRestrictions);
    payload.put(up);

    // Sent as a PUT, and the response with its status is returned unchanged; NotFoundException
    // from the call propagates to the caller.
    ResponseJsonWithStatus status = executePutWithPayload(url, payload.toString());
    return status;
  }
  
  @Override
  public boolean restrictPageToUserAndGroup(String contentId,
          Set<String> userids, Set<String> groupNames)
          throws NoAtlassianConnectionException, FiveHundredException {
    // Clears every existing restriction on the content with a DELETE before the new set is built.
    if (!removeAllRestrictions(contentId)) {

    }
    String url = baseUrl + "/rest/experimental/content/" + contentId + "/restriction";
    JSONArray payload = new JSONArray();

    JSONArray userarray = new JSONArray();
    // Each id is resolved to a full user object through getUserFromAccountId. An id that is not
    // found is logged at INFO level and left out of the array.
    for (String userid : userids) {
      Optional<User> useropt = getUserFromAccountId(userid);
      if (useropt.isPresent()) {
        User u = useropt.get();
        JSONObject user = u.toJsonObj();
        userarray.put(user);
      }
    }
    // Appends the current user unless its account id is already among userids, so that account
    // appears once and is kept on the page's restriction lists.
    Optional<User> useropt = getCurrentUserOnPrem();
    if (useropt.isPresent()) {
      User u = useropt.get();
      if (!userids.contains(u.getAccountId())) {
        JSONObject user = u.toJsonObj();
        userarray.put(user);
      }
    }
    JSONObject user = new JSONObject();
    user.put("user", userarray);

    JSONArray grouparray = new JSONArray();
    for (String groupName : groupNames) {
      JSONObject group = new JSONObject();
      group.put("type", "group");
      group.put("name", groupName);
      grouparray.put(group);
    }
    JSONObject group = new JSONObject();
    group.put("group", grouparray);

    // The read and update entries share this one object, so both operations get identical lists.
    // For example, userids {a} and groupNames {g} give both entries user [a, current user] and
    // group [{"type":"group","name":"g"}].
    JSONObject restrictions = new JSONObject();
    restrictions.put("user", userarray);
    restrictions.put("group", grouparray);

    JSONObject write = new JSONObject();
    write.put("operation", "update");
    write.put("restrictions", restrictions);

    JSONObject read = new JSONObject();
    read.put("operation", "read");
    read.put("restrictions", restrictions);

    payload.put(read);
    payload.put(write);
    try {
      // The result is the response's success flag; a JSONException while posting gives false.
      ResponseJsonWithStatus resp = executePost(url, payload.toString());
      return resp.success();
    } catch (JSONException ex) {
      LOG.warning(ex.getLocalizedMessage());
    }
    return false;
  }

  private Optional<String> getUserEmailFromUsername(String username)
          throws NoAtlassianConnectionException, FiveHundredException {
    // The username is escaped with Guava's URL fragment escaper before being placed in the path.
    String url = baseUrl + "/rest/mobile/1.0/profile/" + UrlEscapers.urlFragmentEscaper().escape(username);
    try {
      String json = executeGet(url);
      if (!json.isEmpty()) {
        JSONObject obj = new JSONObject(json);
        // optString returns an empty string when "email" is absent, so a profile without an
        // address yields Optional.empty.
        String email = obj.optString("email");
        if (email != null && !email.isEmpty()) {
          return Optional.of(email);
        }
      }
    } catch (NotFoundException ex) {
      LOG.log(Level.WARNING, "Failed to fetch email for {0}", username);
    } catch (JSONException ex) {
      LOG.warning(ex.getLocalizedMessage());
    }
    return Optional.empty();
  }

  @Override
  public Optional<User> getUserFromAccountId(String accountId)
          throws NoAtlassianConnectionException, FiveHundredException {
    // The account id is sent as the key query parameter, and the expand asks for personal and
    // business details.
    String url = baseUrl + context + "/user?key=" + accountId
            + "&expand=details.personal,details.business";
    try {
      String json = executeGet(url);
      if (!json.isEmpty()) {
        User usr = new User(new JSONObject(json));
        return Optional.of(usr);
      }
    } catch (NotFoundException ex) {
      LOG.log(Level.INFO, "getUserFromAccountId user not found {0}", accountId);
    } catch (JSONException ex) {
      LOG.warning(ex.getLocalizedMessage());
    }
    return Optional.empty();
  }
  
  /**
   * Returns executeDelete's result; a NotFoundException is logged and reported as false.
   */
  private boolean removeAllRestrictions(String id) throws NoAtlassianConnectionException {
    String url = baseUrl + "/rest/experimental/content/" + id + "/restriction";
    try {
      return executeDelete(url);

    } catch (NotFoundException ex) {
      Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, null, ex);
    }
    return false;
  }

  /**
   * Posts a comment in storage format to the given space and marks the created comment as
   * actioned; returns false when the POST fails or its response cannot be parsed.
   */
  public boolean addComment(Space pageSpace, String parentId, String parentType,
          String comment, String pageId) throws NoAtlassianConnectionException {
    JSONObject obj = new JSONObject();
    JSONObject body = new JSONObject();
    JSONObject storage = new JSONObject();
    JSONObject space = new JSONObject();
    space.put("key", pageSpace.getKey());
    body.put("storage", storage);
    storage.put("value", comment);
    storage.put("representation", "storage");
    // When parentId differs from pageId, the comment is a reply and gets one ancestor with the
    // parent's id and type. When they are equal, no ancestors are sent and the comment sits at the
    // top level of the page.
    if (!parentId.equals(pageId)) {
      JSONArray ancestors = new JSONArray();
      JSONObject ancestor = new JSONObject();
      ancestor.put("id", parentId);
      ancestor.put("type", parentType);
      ancestors.put(ancestor);
      obj.put("ancestors", ancestors);
    }
    JSONObject container = new JSONObject();
    container.put("type", parentType);
    container.put("id", pageId); //<------ This should be the id of the page the comment will be added to
    obj.put("body", body);
    obj.put("container", container);
    obj.put("type", "comment");
    obj.put("space", space);

    //POST /rest/api/content
    String url = baseUrl + context + "/content";
    try {
      ResponseJsonWithStatus resp = executePost(url, obj.toString());
      if (!resp.success()) {
        return false;
      }
      // The response body is parsed as the created comment, and its id is recorded through the
      // static ConfluenceSearchJobRunner.addObjectToActioned.
      Comment com = new Comment(new JSONObject(resp.json()));
      ConfluenceSearchJobRunner.addObjectToActioned(com.getId());
      return true;
    } catch (JSONException ex) {
      LOG.warning(ex.getLocalizedMessage());
    }
    return false;
  }
  
  
}
