/*
 * Scans the metadata around one Bitbucket repository, rather than its files, and hands each
 * non-empty text to the repository iteration callback as if it were a file. searchMetadata first
 * reports the project, repository and pull-request descriptions, then the names of the repository,
 * its project or workspace, and its tags. Each item gets three strings whose shape depends on
 * whether the environment is on-premise or cloud: a web URL, an API or confirm path, and a short
 * display path. processSearchForMetadata then packs them into a BitbucketFileInfo together with an
 * owner and permissions. Named objects are reported at most once per processor through
 * processedObjects, and ProcessedObjects makes sure a project or workspace name is looked up once.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.OwnerPermission;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketUserAndPermission;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.PullRequest;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.Tag;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance works on the repository held by commonInfo. Its seen-sets are instance fields, so
 * duplicates are suppressed within one processor but not across processors.
 */
public class MetadataProcessor {

    private final BitbucketCommonInfo commonInfo;
    /**
     * Holds the named objects already reported. Record equality on type and name decides what
     * counts as a duplicate, and processNamedObject synchronizes on this set itself.
     */
    private final Set<NamedObject> processedObjects = new HashSet<>();
    /**
     * Holds the project and workspace names already seen, so a second pass on the same processor
     * skips the lookups for them.
     */
    private final ProcessedObjects gObj = new ProcessedObjects();

    private static final Logger LOG = Logger.getLogger(MetadataProcessor.class.getName());

    /**
     * Receives every finding built by processSearchForMetadata.
     */
    private final IBitbucketIterationCallback bbRepoIteratorCallback;

    /**
     * Only stores the two collaborators. No remote call happens until searchMetadata.
     */
    public MetadataProcessor(BitbucketCommonInfo commonInfo, IBitbucketIterationCallback bbRepoIteratorCallback)
            throws NoAtlassianConnectionException {
        this.commonInfo = commonInfo;
        this.bbRepoIteratorCallback = bbRepoIteratorCallback;
    }

    /**
     * Entry point. Descriptions are searched before names, and nothing here catches the connection
     * or server-error exceptions, so one thrown early stops the later steps.
     */
    public void searchMetadata() throws NoAtlassianConnectionException, FiveHundredException {

        searchMainMetaStructuresDescription();

        searchMainMetaStructuresName();
    }

    private void searchMainMetaStructuresDescription() throws NoAtlassianConnectionException, FiveHundredException {
        searchProjectDescriptions();

        searchRepositoryDescription();

        searchPullRequestMetaInfo();
    }

    /**
     * The description comes from a REST call, and the project's users are fetched only when it is
     * non-empty. StringUtils.isEmpty treats null and "" alike, while whitespace-only text still
     * counts as content. If the users lookup returns an empty Optional, the finding gets a blank
     * owner and no permissions.
     */
    private void searchProjectDescriptions() throws NoAtlassianConnectionException, FiveHundredException {
        // project description
        var data = commonInfo.getRest().getProjectDescription(commonInfo.getRepo());
        if (!StringUtils.isEmpty(data)) {
            Optional<OwnerPermission> optPrjPair = commonInfo.getRest()
                    .getUsersForProject(commonInfo.getRepo().getProjectKey());

            processMetaDataDescription(BitbucketMetaFields.PROJECT_DESCRIPTION, data,
                    getBitbucketUserAndPermission(optPrjPair));
        }
    }

    /**
     * Unlike the project case, this reads the description from the repository object without a
     * REST call. The description is attributed to the repository admin emails with the
     * repository's permission set.
     */
    private void searchRepositoryDescription() throws NoAtlassianConnectionException {
        // repo description
        var data = commonInfo.getRepo().getDescription();
        if (!StringUtils.isEmpty(data)) {
            var optOwnerPermission = Optional.of(new OwnerPermission(commonInfo.getRepoAdminEmails(),
                    commonInfo.getRepoPermissions().getPermissions()));

            processMetaDataDescription(BitbucketMetaFields.REPOSITORY_DESCRIPTION, data,
                    getBitbucketUserAndPermission(optOwnerPermission));
        }
    }

    /**
     * Fetches pull requests of type ALL, each paired with its comments as one string, and reports
     * the title, description and comments as up to three separate findings.
     */
    private void searchPullRequestMetaInfo() throws NoAtlassianConnectionException, FiveHundredException {
        // pull-request title, description and comments
        var pullReqVsCommentMap = commonInfo.getRest().getCommentsInPullRequests(
                commonInfo.getRepo(), PullRequest.PullRequestType.ALL);
        // A lambda cannot throw checked exceptions. This compiles because
        // processPullRequestsMetaData declares none.
        pullReqVsCommentMap.forEach((pullReq, pullReqComments) -> {

            // All findings of one pull request share this owner, the author's display name with
            // the repository permission set. Pull requests never pass through the processedObjects
            // check.
            var optOwnerPermission = Optional.of(new OwnerPermission(pullReq.getAuthor().getDisplayName(),
                    commonInfo.getRepoPermissions().getPermissions()));
            BitbucketUserAndPermission bbUserAndPermsn = getBitbucketUserAndPermission(optOwnerPermission);

            // pull-request title
            var data = pullReq.getTitle();
            // Empty or null fields are skipped, so a pull request without a description yields
            // only the findings it has text for.
            if (!StringUtils.isEmpty(data)) {
                processPullRequestsMetaData(
                        pullReq.getPullRequestId(), BitbucketMetaFields.PULLREQUEST_TITLE, data, bbUserAndPermsn);
            }

            // pull-request description
            data = pullReq.getDescription();
            if (!StringUtils.isEmpty(data)) {
                processPullRequestsMetaData(
                        pullReq.getPullRequestId(), BitbucketMetaFields.PULLREQUEST_DESCRIPTION, data,
                        bbUserAndPermsn);
            }

            // pull-request comments
            data = pullReqComments;
            // data is reused for the comments, so the same emptiness rule applies: no comment text
            // means no comments finding.
            if (!StringUtils.isEmpty(data)) {
                processPullRequestsMetaData(
                        pullReq.getPullRequestId(), BitbucketMetaFields.PULLREQUEST_COMMENTS, data,
                        bbUserAndPermsn);
            }
        });
    }

    /**
     * The repository itself is reported first, owned by the repository admins, though
     * processNamedObject still drops it if an equal object was reported earlier.
     */
    private void searchMainMetaStructuresName() throws NoAtlassianConnectionException, FiveHundredException {
        // search for workspaces, projects, repositories and tags
        //
        // Bitbucket Server does NOT have workspaces
        processNamedObject(new NamedObject(NamedObjectType.REPO, commonInfo.getRepo().getSlug()),
                new OwnerPermission(commonInfo.getRepoAdminEmails(), commonInfo.getRepoPermissions().getPermissions()));

        // On-premise only the project is looked up. projectNotSeen runs first in the condition, so
        // a name is recorded as seen even when it then fails the blank check or the lookup returns
        // nothing, and this processor will not retry it.
        if (commonInfo.getBitbucketEnv().isIsOnPrem()) {
            // project
            if (gObj.projectNotSeen(commonInfo.getRepo().getProjectName()) &&
                    (commonInfo.getRepo().getProjectName() != null &&
                            !commonInfo.getRepo().getProjectName().trim().equals(""))) {
                // The project is reported only when the users lookup returns a value.
                Optional<OwnerPermission> optPrjPair = commonInfo.getRest()
                        .getUsersForProject(commonInfo.getRepo().getProjectKey());
                if (optPrjPair.isPresent()) {
                    processNamedObject(
                            new NamedObject(NamedObjectType.PROJECT, commonInfo.getRepo().getProjectName()), optPrjPair.get());
                }
            }
        } else {// ATLAS_CLOUD

            // Starts empty and stays empty when the workspace was already seen. The project below
            // needs the workspace's users as its owner, so an empty value also stops the project
            // from being reported.
            Optional<OwnerPermission> optWsPair = Optional.empty();
            // workspace
            if (gObj.workspaceNotSeen(commonInfo.getRepo().getWorkspaceName())) {
                // The workspace users lookup also gets the repository slug as a second argument.
                optWsPair = commonInfo.getRest().getUsersForWorkspace(commonInfo.getRepo().getWorkspaceName(),
                        commonInfo.getRepo().getSlug());
                if (optWsPair.isPresent()) {
                    processNamedObject(
                            new NamedObject(NamedObjectType.WORKSPACE, commonInfo.getRepo().getWorkspaceName()), optWsPair.get());
                }
            }

            // project
            if (gObj.projectNotSeen(commonInfo.getRepo().getProjectName()) &&
                    (commonInfo.getRepo().getProjectName() != null &&
                            !commonInfo.getRepo().getProjectName().trim().equals("")) &&
                    optWsPair.isPresent()) {

                // Cloud projects reuse the workspace owner and permissions instead of a
                // project-level lookup. As on-premise, projectNotSeen records the name before the
                // other checks, so a project skipped for lack of workspace users is not retried.
                processNamedObject(
                        new NamedObject(NamedObjectType.PROJECT, commonInfo.getRepo().getProjectName()), optWsPair.get());
            }
        }

        // tag
        List<Tag> tagList = commonInfo.getRepoApiHelper().getTags(commonInfo.getRepo().getSlug());

        // A null or empty tag list reports nothing.
        if (tagList != null && !tagList.isEmpty()) {
            // forEachOrdered keeps the reports in the order of the tag list.
            tagList.stream().forEachOrdered(tag -> {

                // tags are attributed to the tagger, not necessarily to the owner
                processNamedObject(
                        new NamedObject(NamedObjectType.TAG, tag.getTagName()),
                        new OwnerPermission(tag.getTaggerName(), commonInfo.getRepoPermissions().getPermissions()));
            });
        }
    }

    /**
     * Builds the links for one named object and reports its name. The object is added to
     * processedObjects before the type switch, so an object of an unhandled type is also marked
     * done. Example: REPO "svc" passed twice is reported once, but REPO "svc" and TAG "svc" are
     * different records and both are reported.
     */
    public void processNamedObject(NamedObject namedObject, OwnerPermission ownerPermission) {

        // These stay empty when the type falls to a default branch, and the object is then
        // reported with blank links.
        var repoWebFileUrl = "";
        var confirmPath = "";
        var prjRepoBranchInfo = "";

        // each named object is processed only once; objects already in the set are skipped
        synchronized (processedObjects) {
            // Set.add returns false when an equal object is already present, and the call ends
            // there. Only the add is under the lock; link building and the callback run outside
            // it.
            boolean added = processedObjects.add(namedObject);
            if (!added) {
                return;
            }
        }

        // On-premise, the web URL uses the host, the confirm path uses the server URL prefix, and
        // the display path is built from the project key.
        if (commonInfo.getBitbucketEnv().isIsOnPrem()) {// ONPREMISE
            switch (namedObject.type()) {
                case PROJECT -> {
                    repoWebFileUrl = commonInfo.getBitbucketEnv().getBitbucketHost() + "/projects/" +
                            commonInfo.getRepo().getProjectKey() + "/settings";
                    confirmPath = commonInfo.getBitbucketEnv().getBitbucketServerUrlPrefix() +
                            "/projects/" + namedObject.name();
                    prjRepoBranchInfo = namedObject.name();
                }
                // Example: project key ABC and repository svc give the display path ABC/svc and a
                // web URL ending in /projects/ABC/repos/svc/browse.
                case REPO -> {
                    repoWebFileUrl = commonInfo.getBitbucketEnv().getBitbucketHost() + "/projects/" +
                            commonInfo.getRepo().getProjectKey() + "/repos/" +
                            namedObject.name() + "/browse";
                    confirmPath = commonInfo.getBitbucketEnv().getBitbucketServerUrlPrefix() +
                            "/projects/" + commonInfo.getRepo().getProjectKey() +
                            "/repos/" + namedObject.name();
                    prjRepoBranchInfo = commonInfo.getRepo().getProjectKey() + "/" + namedObject.name();
                }
                // The tag is placed in the current repository by its slug, so tag v1 gets the
                // display path ABC/svc/v1.
                case TAG -> {
                    repoWebFileUrl = commonInfo.getBitbucketEnv().getBitbucketHost() + "/projects/" +
                            commonInfo.getRepo().getProjectKey() + "/repos/" +
                            commonInfo.getRepo().getSlug() +
                            "/browse?at=refs/tags/" + namedObject.name();
                    confirmPath = commonInfo.getBitbucketEnv().getBitbucketServerUrlPrefix() +
                            "/projects/" + commonInfo.getRepo().getProjectKey() +
                            "/repos/" + commonInfo.getRepo().getSlug() + "/tags/" + namedObject.name();
                    prjRepoBranchInfo = commonInfo.getRepo().getProjectKey() + "/" +
                            commonInfo.getRepo().getSlug() + "/" + namedObject.name();
                }
                // This class creates no PULL_REQUEST or BRANCH objects itself, so these branches
                // run only when a caller passes one in.
                case PULL_REQUEST -> {
                    repoWebFileUrl = commonInfo.getBitbucketEnv().getBitbucketHost() + "/projects/" +
                            commonInfo.getRepo().getProjectKey() + "/repos/" +
                            commonInfo.getRepo().getSlug() + "/pull-requests/" +
                            namedObject.name() + "/diff";
                    confirmPath = commonInfo.getBitbucketEnv().getBitbucketServerUrlPrefix() +
                            "/projects/" + commonInfo.getRepo().getProjectKey() +
                            "/repos/" + commonInfo.getRepo().getSlug() +
                            "/pull-requests/" + namedObject.name();
                    prjRepoBranchInfo = commonInfo.getRepo().getProjectKey() + "/" +
                            commonInfo.getRepo().getSlug() + "/" + namedObject.name();
                }
                // The web URL gives refs/heads/ percent-encoded as the source branch. The confirm
                // path filters branches by the last path segment only, so feature/login becomes
                // filterText=login.
                case BRANCH -> {
                    repoWebFileUrl = commonInfo.getBitbucketEnv().getBitbucketHost() + "/projects/" +
                            commonInfo.getRepo().getProjectKey() + "/repos/" +
                            commonInfo.getRepo().getSlug() +
                            "/compare/commits?sourceBranch=refs%2Fheads%2F" + namedObject.name();
                    confirmPath = commonInfo.getBitbucketEnv().getBitbucketServerUrlPrefix() +
                            "/projects/" + commonInfo.getRepo().getProjectKey() +
                            "/repos/" + commonInfo.getRepo().getSlug() +
                            "/branches?filterText=" + getLastPart(namedObject.name(), "/");
                    prjRepoBranchInfo = commonInfo.getRepo().getProjectKey() + "/" +
                            commonInfo.getRepo().getSlug() + "/" + namedObject.name();
                }
                // On-premise, WORKSPACE lands here; it is logged and then still reported with
                // empty links.
                default -> LOG.log(Level.INFO, "switch default option (case not handled!) {0}",
                        namedObject.type().toString());
            }
        } else {// ATLAS_CLOUD
            switch (namedObject.type()) {
                case PROJECT -> {
                    repoWebFileUrl = "https://bitbucket.org/" +
                            commonInfo.getRepo().getWorkspaceName() + "/workspace/projects/" +
                            commonInfo.getRepo().getProjectKey();
                    confirmPath = commonInfo.getBitbucketEnv().getBitbucketServerUrlPrefix() +
                            "/workspaces/" + commonInfo.getRepo().getWorkspaceName() +
                            "/projects/" + namedObject.name();
                    // Example: workspace ws and project Core give the display path ws/Core.
                    prjRepoBranchInfo = commonInfo.getRepo().getWorkspaceName() + "/" + namedObject.name();
                }
                // The web URL points at the admin page built from the repository slug, while the
                // confirm and display paths use the object name.
                case REPO -> {
                    repoWebFileUrl = "https://bitbucket.org/" +
                            commonInfo.getRepo().getWorkspaceName() + "/" +
                            commonInfo.getRepo().getSlug() + "/admin";
                    confirmPath = commonInfo.getBitbucketEnv().getBitbucketServerUrlPrefix() + "/" +
                            commonInfo.getRepo().getWorkspaceName() + "/" + namedObject.name();
                    prjRepoBranchInfo = commonInfo.getRepo().getWorkspaceName() + "/" + namedObject.name();
                }
                case TAG -> {
                    repoWebFileUrl = "https://bitbucket.org/" +
                            commonInfo.getRepo().getWorkspaceName() + "/" +
                            commonInfo.getRepo().getSlug() +
                            "/commits/tag/" + namedObject.name();
                    confirmPath = commonInfo.getBitbucketEnv().getBitbucketServerUrlPrefix() + "/" +
                            commonInfo.getRepo().getWorkspaceName() + "/" + commonInfo.getRepo().getSlug() +
                            "/refs/tags/" + namedObject.name();
                    prjRepoBranchInfo = commonInfo.getRepo().getWorkspaceName() + "/" +
                            commonInfo.getRepo().getSlug() + "/" + namedObject.name();
                }
                case PULL_REQUEST -> {
                    repoWebFileUrl = "https://bitbucket.org/" +
                            commonInfo.getRepo().getWorkspaceName() + "/" +
                            commonInfo.getRepo().getSlug() + "/pullrequests/" +
                            namedObject.name();
                    confirmPath = commonInfo.getBitbucketEnv().getBitbucketServerUrlPrefix() + "/" +
                            commonInfo.getRepo().getWorkspaceName() + "/" +
                            commonInfo.getRepo().getSlug() + "/pullrequests/" +
                            namedObject.name();
                    prjRepoBranchInfo = commonInfo.getRepo().getWorkspaceName() + "/" +
                            commonInfo.getRepo().getSlug() + "/" + namedObject.name();
                }
                case BRANCH -> {
                    repoWebFileUrl = "https://bitbucket.org/" +
                            commonInfo.getRepo().getWorkspaceName() + "/" +
                            commonInfo.getRepo().getSlug() + "/branch/" + namedObject.name();
                    confirmPath = commonInfo.getBitbucketEnv().getBitbucketServerUrlPrefix() + "/" +
                            commonInfo.getRepo().getWorkspaceName() + "/" +
                            commonInfo.getRepo().getSlug() + "/refs/branches/" + namedObject.name();
                    prjRepoBranchInfo = commonInfo.getRepo().getWorkspaceName() + "/" +
                            commonInfo.getRepo().getSlug() + "/" + namedObject.name();
                }
                // The web URL takes the slug of the repository's workspace object, while the
                // confirm and display paths use the name passed in.
                case WORKSPACE -> {
                    repoWebFileUrl = "https://bitbucket.org/" +
                            commonInfo.getRepo().getWorkspace().getSlug() + "/settings";
                    confirmPath = commonInfo.getBitbucketEnv().getBitbucketServerUrlPrefix() +
                            "/workspaces/" + namedObject.name();
                    prjRepoBranchInfo = namedObject.name();
                }
                // All six NamedObjectType values have a cloud branch above, so none of them
                // reaches this default.
                default -> LOG.log(Level.INFO, "switch default option (case not handled!) {0}",
                            namedObject.type().toString());
            }
        }

        // The owner fills both user slots, the same way getBitbucketUserAndPermission does.
        BitbucketUserAndPermission bbUserAndPermsn = new BitbucketUserAndPermission(
                ownerPermission.owner(), ownerPermission.owner(), ownerPermission.permissions());
        CommitProcessor.BitbucketLinks links = new CommitProcessor.BitbucketLinks(repoWebFileUrl, confirmPath,
                prjRepoBranchInfo);

        // The type's display name, for example repo-name, becomes the finding's name, and the
        // object name becomes its value.
        processSearchForMetadata(namedObject.type().getDisplayName(), namedObject.name(), links, bbUserAndPermsn);
    }

    /**
     * Reports a project or repository description. Any other field falls to an empty default and
     * is reported with three blank strings. Descriptions are not checked against processedObjects,
     * so two calls report twice.
     */
    public void processMetaDataDescription(BitbucketMetaFields bitbucketMetaFields, String value,
            BitbucketUserAndPermission bbUserAndPermsn) {
        var actualBitbucketUrlOfObject = "";
        var bitbucketApiUrlOfObject = "";
        var objectPathToShow = "";

        if (commonInfo.getBitbucketEnv().isIsOnPrem()) {// ONPREMISE
            switch (bitbucketMetaFields) {
                case PROJECT_DESCRIPTION -> {
                    actualBitbucketUrlOfObject = commonInfo.getBitbucketEnv().getBitbucketHost() + "/projects/" +
                            commonInfo.getRepo().getProjectKey() + "/settings";
                    bitbucketApiUrlOfObject = commonInfo.getBitbucketEnv().getBitbucketServerUrlPrefix() +
                            "/projects/" + commonInfo.getRepo().getProjectKey();
                    objectPathToShow = commonInfo.getRepo().getProjectKey();
                }
                case REPOSITORY_DESCRIPTION -> {
                    actualBitbucketUrlOfObject = commonInfo.getBitbucketEnv().getBitbucketHost() + "/projects/" +
                            commonInfo.getRepo().getProjectKey() + "/repos/" +
                            commonInfo.getRepo().getSlug() + "/settings";
                    bitbucketApiUrlOfObject = commonInfo.getBitbucketEnv().getBitbucketServerUrlPrefix() +
                            "/projects/" + commonInfo.getRepo().getProjectKey() +
                            "/repos/" + commonInfo.getRepo().getSlug();
                    objectPathToShow = commonInfo.getRepo().getProjectKey() + "/" + commonInfo.getRepo().getSlug();
                }
                default -> {
                }
            }
        } else {// ATLAS_CLOUD
            switch (bitbucketMetaFields) {
                case PROJECT_DESCRIPTION -> {
                    actualBitbucketUrlOfObject = "https://bitbucket.org/" +
                            commonInfo.getRepo().getWorkspaceName() + "/workspace/projects/" +
                            commonInfo.getRepo().getProjectKey() + "/settings";
                    // The cloud project API URL is built from the REST client's workspace URL
                    // rather than from the configured prefix.
                    bitbucketApiUrlOfObject = commonInfo.getRest().getWorkspaceUrl(
                            commonInfo.getRepo().getWorkspaceName()) + "/projects/" +
                            commonInfo.getRepo().getProjectKey();
                    objectPathToShow = commonInfo.getRepo().getWorkspaceName() + "/" +
                            commonInfo.getRepo().getProjectKey();
                }
                case REPOSITORY_DESCRIPTION -> {
                    actualBitbucketUrlOfObject = "https://bitbucket.org/" +
                            commonInfo.getRepo().getWorkspaceName() + "/" +
                            commonInfo.getRepo().getSlug() + "/admin";
                    // For a cloud repository description the API URL is just the server prefix,
                    // with no repository path appended.
                    bitbucketApiUrlOfObject = commonInfo.getBitbucketEnv().getBitbucketServerUrlPrefix();
                    // Example: workspace ws, project key PRJ and slug svc give ws/PRJ/svc.
                    objectPathToShow = commonInfo.getRepo().getWorkspaceName() + "/" +
                            commonInfo.getRepo().getProjectKey() + "/" +
                            commonInfo.getRepo().getSlug();
                }
                default -> {
                }
            }
        }
        CommitProcessor.BitbucketLinks links = new CommitProcessor.BitbucketLinks(actualBitbucketUrlOfObject,
                bitbucketApiUrlOfObject, objectPathToShow);

        processSearchForMetadata(bitbucketMetaFields.getDisplayName(), value, links, bbUserAndPermsn);
    }

    /**
     * The web URL and display path depend only on the environment and the id. The API URL differs
     * between title or description on one side and comments on the other.
     */
    public void processPullRequestsMetaData(String pullReqId,
            BitbucketMetaFields bitbucketMetaFields, String value,
            BitbucketUserAndPermission bbUserAndPermsn) {
        // Initialized because the default branch assigns nothing. The other two locals are
        // assigned on both environment branches, so definite assignment holds without an
        // initializer.
        String bitbucketApiUrlOfObject = "";
        String actualBitbucketUrlOfObject;
        String objectPathToShow;

        if (commonInfo.getBitbucketEnv().isIsOnPrem()) {// ONPREMISE
            switch (bitbucketMetaFields) {
                case PULLREQUEST_DESCRIPTION, PULLREQUEST_TITLE -> {
                    bitbucketApiUrlOfObject = commonInfo.getBitbucketEnv().getBitbucketServerUrlPrefix() +
                            "/projects/" + commonInfo.getRepo().getProjectKey() + "/repos/" +
                            commonInfo.getRepo().getSlug() + "/pull-requests/" + pullReqId;

                }
                // On-premise, comments point at the pull request's activities resource.
                case PULLREQUEST_COMMENTS -> {
                    bitbucketApiUrlOfObject = commonInfo.getBitbucketEnv().getBitbucketServerUrlPrefix() +
                            "/projects/" + commonInfo.getRepo().getProjectKey() + "/repos/" +
                            commonInfo.getRepo().getSlug() + "/pull-requests/" + pullReqId + "/activities";
                }
                default -> {
                }
            }
            // Example: key ABC, slug svc and id 42 give the display path ABC/svc/42 and a web URL
            // ending /pull-requests/42/overview.
            actualBitbucketUrlOfObject = commonInfo.getBitbucketEnv().getBitbucketHost() + "/projects/" +
                    commonInfo.getRepo().getProjectKey() + "/repos/" +
                    commonInfo.getRepo().getSlug() + "/pull-requests/" + pullReqId + "/overview";
            objectPathToShow = commonInfo.getRepo().getProjectKey() + "/" +
                    commonInfo.getRepo().getSlug() + "/" + pullReqId;
        } else {// ATLAS_CLOUD
            switch (bitbucketMetaFields) {
                case PULLREQUEST_DESCRIPTION, PULLREQUEST_TITLE -> {
                    // Cloud pull-request API paths are appended straight to the server prefix,
                    // with no workspace or repository segment added here.
                    bitbucketApiUrlOfObject = commonInfo.getBitbucketEnv().getBitbucketServerUrlPrefix() +
                            "/pullrequests/" + pullReqId;
                }
                case PULLREQUEST_COMMENTS -> {
                    // The fields query narrows the comment listing to values.content.raw.
                    bitbucketApiUrlOfObject = commonInfo.getBitbucketEnv().getBitbucketServerUrlPrefix() +
                            "/pullrequests/" + pullReqId + "/comments?fields=values.content.raw";
                }
                default -> {
                }
            }
            // Example: workspace ws, project key PRJ, slug svc and id 42 give the display path
            // ws/PRJ/svc/42.
            actualBitbucketUrlOfObject = "https://bitbucket.org/" + commonInfo.getRepo().getWorkspaceName() +
                    "/" + commonInfo.getRepo().getSlug() + "/pull-requests/" + pullReqId;
            objectPathToShow = commonInfo.getRepo().getWorkspaceName() + "/" +
                    commonInfo.getRepo().getProjectKey() + "/" +
                    commonInfo.getRepo().getSlug() + "/" + pullReqId;
        }
        CommitProcessor.BitbucketLinks links = new CommitProcessor.BitbucketLinks(actualBitbucketUrlOfObject,
                bitbucketApiUrlOfObject, objectPathToShow);

        processSearchForMetadata(bitbucketMetaFields.getDisplayName(), value, links, bbUserAndPermsn);
    }

    /**
     * Common sink for every finding. The name is passed twice, followed by the value, the links,
     * the owner, the repository admin emails and two null arguments.
     */
    private void processSearchForMetadata(String name, String value, CommitProcessor.BitbucketLinks links,
            BitbucketUserAndPermission bbUserAndPermsn) {

        var bitbucketFileInfo = BitbucketFileInfo.createBitbucketFileInfo(name,
                name, value,
                links,// includes path and apiUrl
                bbUserAndPermsn, commonInfo.getRepoAdminEmails(), null, null);

        // The callback receives the file name as bytes in the platform default charset, the info
        // object and the only-filenames flag. The empty result handler discards whatever result
        // comes back.
        bbRepoIteratorCallback.callback(bitbucketFileInfo.getFileName().getBytes(),
                bitbucketFileInfo, commonInfo.isProcessOnlyFilenames(), result -> {});
    }

    /**
     * An empty Optional gives a blank owner with a new empty permission set, so callers never
     * receive null.
     */
    private BitbucketUserAndPermission getBitbucketUserAndPermission(Optional<OwnerPermission> optOwnerPermission) {
        BitbucketUserAndPermission bbUserAndPermsn = new BitbucketUserAndPermission("", "", new HashSet<>());
        if (optOwnerPermission.isPresent()) {
            bbUserAndPermsn = new BitbucketUserAndPermission(optOwnerPermission.get().owner(),
                    optOwnerPermission.get().owner(), optOwnerPermission.get().permissions());
        }
        return bbUserAndPermsn;
    }

    private boolean isNotNullAndNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    /**
     * Returns the text after the last delimiter, or an empty string when either argument is null
     * or empty or the delimiter is absent. Example: "feature/login" with "/" gives "login", but
     * "main" gives "" rather than "main".
     */
    private String getLastPart(String text, String delimiter) {
        var retValue = "";
        if (isNotNullAndNotEmpty(text) && isNotNullAndNotEmpty(delimiter)) {
            int i = text.lastIndexOf(delimiter);
            if (i >= 0) {
                return text.substring(i + 1);
            }
        }
        return retValue;
    }
}
