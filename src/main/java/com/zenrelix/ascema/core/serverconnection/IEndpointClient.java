/*
 * Declares the messages the agent can send to the server: job state and progress, search results,
 * device capabilities, lookup replies for cloud and repository items, logs and diagnostics.
 * Callers get an instance through IEndpointClientFac, which hands one out only while a connection
 * works. Only sendResult and updateEmail report success as a boolean, and getEmail gives a Future
 * of the server's reply. Every other method returns nothing, so the caller learns nothing about
 * delivery from it.
 */
package com.zenrelix.ascema.core.serverconnection;

import com.zenrelix.ascema.endpointcommon.database.DatabaseQueryTestResults;
import com.zenrelix.ascema.endpointcommon.domain.AgentDiagnosticsLiveData;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.Progress;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraIssueSecurityLevel;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.MIPLabel;
import com.zenrelix.ascema.endpointcommon.messages.ServerReplyMessage;
import com.zenrelix.ascema.indexingcommon.endpoint.alfresco.AspectTree;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;
import com.zenrelix.ascema.indexingcommon.endpoint.google.GoogleDriveLabel;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * The agent's side of the link to the management server: every message the agent sends.
 */
public interface IEndpointClient {

    void bye();

    /**
     * Sends the error text together with the file, IP address, action and rule area that the
     * caller links to it.
     */
    void logServerError(String message, String causingFile, String causingIp, String causingAction, NamedArea ruleArea);

    /**
     * @return false when the result could not be sent
     */
    boolean sendResult(BaseResult result);

    /**
     * Overloaded with the tag variant below; Java picks one by argument type, so a null argument
     * must be cast to choose between them.
     */
    void updateDeviceCapabilities(List<SyncFolder> roots);

    void sendClassificationModelNumber(long modelNumber);

    void updateDeviceCapabilities(String tag);

    void updateJobState(Job job, JobState state, Progress progress, String errorMessage, ActionResult result);

    /**
     * Names the job by manager UUID and instance id instead of by a Job, unlike updateJobState.
     */
    void updateJobProgress(String managerUUID, String instanceId, Progress progress);

    void sendLog(String log);

    void sendTestQueryResults(DatabaseQueryTestResults results);

    void send3rdPartyConnectionStatus(ConnectionStatus status);

    void sendMultiple3rdPartyConnectionStatus(List<ConnectionStatus> status);

    /**
     * Each of these lookup replies, down to sendMipLabels, carries the requestId string next to
     * its data.
     */
    void sendAlfrescoPathStatus(boolean success, String path, String requestId);

    void sendAtlassianPathStatus(boolean success, String path, String requestId);

    void sendAtlassianSpaces(Set<AtlassianSpace> spaces, String requestId);

    void sendGoogleLabels(List<GoogleDriveLabel> labels, String requestId);

    void sendJiraProjects(Set<JiraProject> projects, String requestId);

    void sendJiraSecurityLevels(Set<JiraIssueSecurityLevel> levels, String requestId);

    void sendAtlassianRepos(Set<BitbucketRepo> spaces, String requestId);

    void sendAlfrescoAspects(AspectTree tree, String requestId);

    void sendMipLabels(List<MIPLabel> labels, String requestId);

    void setCloudUsers(Set<CloudUser> users, Set<CloudGroup> groups, PlatformSubType cloudType, String id, boolean includeGroups, boolean includeDisabled);

    void sendLiveAgentDiagnostics(AgentDiagnosticsLiveData agentDiagnosticsLiveData);

    /**
     * Returns at once; the caller must wait on the Future for the server's reply.
     */
    Future<ServerReplyMessage> getEmail();

    boolean updateEmail(String email);
}
