/*
 * Connects an endpoint to the server over SSL to an ActiveMQ broker, sends it status, results and
 * requests, and turns the server's notifications into events on a shared event bus. connect builds
 * one session with two producers (one for ordinary text messages and one for large binary results)
 * and a consumer on a reply queue named after the client id. Outgoing messages go through
 * sendNoReply, sendWithReply or sendBinary, and each returns early when connection is null. Any of
 * these methods, onException and onMessage can call closeConnection on a JMS failure, so connect
 * must be called again before anything more can be sent. Replies are matched to their futures by
 * PendingRequests, and notifications are validated against publicKey before they are posted as
 * events.
 */
package unnamed;

import com.zenrelix.ascema.core.events.AlertEvent;
import com.zenrelix.ascema.core.events.CancelJobEvent;
import com.zenrelix.ascema.core.events.CheckAtlassianPathEvent;
import com.zenrelix.ascema.core.events.CheckPathEvent;
import com.zenrelix.ascema.core.events.ClassificationModelEvent;
import com.zenrelix.ascema.core.events.EmailChangedOnServerEvent;
import com.zenrelix.ascema.core.events.FollowNetworkSharesEvent;
import com.zenrelix.ascema.core.events.GetAspectsEvent;
import com.zenrelix.ascema.core.events.GetAtlassianSpacesEvent;
import com.zenrelix.ascema.core.events.GetBitbucketReposEvent;
import com.zenrelix.ascema.core.events.GetCloudUsersEvent;
import com.zenrelix.ascema.core.events.GetGoogleDriveLabelsEvent;
import com.zenrelix.ascema.core.events.GetJiraProjectsEvent;
import com.zenrelix.ascema.core.events.GetJiraSecuritySchemesEvent;
import com.zenrelix.ascema.core.events.GetMIPLabelsEvent;
import com.zenrelix.ascema.core.events.JobsAvailableEvent;
import com.zenrelix.ascema.core.events.OpenFileEvent;
import com.zenrelix.ascema.core.events.PauseJobEvent;
import com.zenrelix.ascema.core.events.SendLogEvent;
import com.zenrelix.ascema.core.events.ServerUIEvent;
import com.zenrelix.ascema.core.events.SetCloudSettingsEvent;
import com.zenrelix.ascema.core.events.TestCloudSettingsEvent;
import com.zenrelix.ascema.core.events.TestDBQueryEvent;
import com.zenrelix.ascema.core.events.TestDatabaseSettingsEvent;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.core.settings.Version;
import com.zenrelix.ascema.endpointcommon.database.DatabaseQueryTestResults;
import com.zenrelix.ascema.endpointcommon.domain.AgentDiagnosticsLiveData;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.DeviceDetails;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.Progress;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemType;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemsFactory;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraIssueSecurityLevel;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.MIPLabel;
import com.zenrelix.ascema.endpointcommon.jms.JMSCerts;
import com.zenrelix.ascema.endpointcommon.jms.KeyException;
import com.zenrelix.ascema.endpointcommon.messages.AgentDiagnosticDataMessage;
import com.zenrelix.ascema.endpointcommon.messages.AlfrescoAspectsMessage;
import com.zenrelix.ascema.endpointcommon.messages.AlfrescoPathMessage;
import com.zenrelix.ascema.endpointcommon.messages.AtlassianPathMessage;
import com.zenrelix.ascema.endpointcommon.messages.ByeMessage;
import com.zenrelix.ascema.endpointcommon.messages.CloudUsersAndGroupsMessage;
import com.zenrelix.ascema.endpointcommon.messages.ConnectionResponseMessage;
import com.zenrelix.ascema.endpointcommon.messages.DatabaseTestQueryResponseMessage;
import com.zenrelix.ascema.endpointcommon.messages.DeviceCapabilitesMessage;
import com.zenrelix.ascema.endpointcommon.messages.GetEmailMessage;
import com.zenrelix.ascema.endpointcommon.messages.MessageBase;
import com.zenrelix.ascema.endpointcommon.messages.MessageSerialiser;
import com.zenrelix.ascema.endpointcommon.messages.MessageType;
import com.zenrelix.ascema.endpointcommon.messages.MultipleConnectionResponseMessage;
import com.zenrelix.ascema.endpointcommon.messages.PingMessage;
import com.zenrelix.ascema.endpointcommon.messages.RegisterMessage;
import com.zenrelix.ascema.endpointcommon.messages.RequestClassificationModelMessage;
import com.zenrelix.ascema.endpointcommon.messages.RespondToJobMessage;
import com.zenrelix.ascema.endpointcommon.messages.SendLogMessage;
import com.zenrelix.ascema.endpointcommon.messages.ServerErrorAuditLogMessage;
import com.zenrelix.ascema.endpointcommon.messages.ServerReplyMessage;
import com.zenrelix.ascema.endpointcommon.messages.UpdateEmailMessage;
import com.zenrelix.ascema.endpointcommon.messages.UpdateJobProgressMessage;
import com.zenrelix.ascema.endpointcommon.messages.UpdateJobStateMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.AlertServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.CancelJobServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.CheckAtlassianPathServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.CheckPathServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.EmailChangeServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.GetCloudItemsServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.JobsAvailableServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.OpenFileServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.PauseJobServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerNotificationBase;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerNotificationJMSFac;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIUrlServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.SetCloudCredentialsServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.SetFollowNetworkSharesServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.TestCloudCredentialsServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.TestDatabaseCredentialsServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.TestDatabaseQueryServerMessage;
import com.zenrelix.ascema.indexingcommon.endpoint.alfresco.AspectTree;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;
import com.zenrelix.ascema.indexingcommon.endpoint.google.GoogleDriveLabel;
import com.google.common.eventbus.EventBus;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.DeliveryMode;
import jakarta.jms.ExceptionListener;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageListener;
import jakarta.jms.MessageProducer;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.activemq.ActiveMQSslConnectionFactory;

/**
 * Acts as the client's transport and as the JMS listener for both connection failures and incoming
 * messages; one instance owns one connection at a time, and connection being null is the signal
 * every send path checks.
 */
public final class JmsEndpointClient implements IEndpointClient, ExceptionListener, MessageListener {
    /**
     * Host used to build the broker URL on each connect; it is public and mutable, so a change
     * only takes effect at the next connect.
     */
    public String serverHost;
    /**
     * Server key passed to MessageSerialiser and to notification validation; while it is null only
     * a REGISTER request can go out through sendWithReply, and sendNoReply and sendBinary pass the
     * null on as it is.
     */
    public PublicKey publicKey = null;
    /**
     * Rebuilt on every successful connect and handed the previous instance; onMessage passes every
     * "mtrp" reply to it.
     */
    public PendingRequests replyFutureHandler = null;
    /**
     * Checked both before and after the setup in connect, so a shutdown flagged while a connect is
     * in progress still ends with the connection closed and connect returning false.
     */
    public boolean shuttingDown = false;
    /**
     * Kept only between connect and the next closeConnection, which sets it back to null.
     */
    private ActiveMQSslConnectionFactory connectionFactory = null;
    private final String clientId;
    private Connection connection = null;
    private MessageProducer inQueueProducer;
    private MessageProducer largeInQueueProducer;
    private MessageConsumer replyConsumer;
    private Queue replyQueue;
    private Session session;
    /**
     * The settings singleton, read for the message server port in connect and for the device type
     * and stored cloud credentials when a SET_CLOUD_CREDENTIALS notification arrives.
     */
    private final SettingsFile settings = SettingsFile.getInstance();

    public static final Logger logger = Logger.getLogger(JmsEndpointClient.class.getName());

    /**
     * Only stores the host and client id; nothing connects until connect is called, so every send
     * before that returns false or null.
     */
    public JmsEndpointClient(String serverHost, String clientId) {
        this.serverHost = serverHost;
        this.clientId = clientId;
        inQueueProducer = null;
        session = null;
    }

    /**
     * Returns true only when the full set of session, producers and reply consumer was built and
     * no shutdown was flagged; any exception is logged and gives false, leaving whatever was built
     * so far in place unless a shutdown is under way.
     */
    public boolean connect(){
        try {
            logger.log(Level.INFO, "Connect jms {0}", Version.getVersion());
            // Drops any earlier connection first, so calling connect again to reconnect does not
            // leave an old connection and its listeners open.
            closeConnection();

            if (!shuttingDown) {
                // Options appended to the broker URL as a query string; the inactivity initial
                // delay is given in milliseconds, so 60000 is one minute.
                String param="verifyHostName=false&daemon=true" +
                        "&wireFormat.maxInactivityDurationInitalDelay=60000" +
                        "&keepAlive=true";
                String url = "ssl://" + serverHost + ":" + Integer.toString(settings.getMessageServerPort()) + "?" + param;
                logger.log(Level.INFO, "Connecting to jms on {0}", url);
                connectionFactory = new ActiveMQSslConnectionFactory(url);
                // The client key manager and trust manager decide which certificates are presented
                // and accepted on the SSL handshake; a fresh SecureRandom seeds it.
                connectionFactory.setKeyAndTrustManagers(JMSCerts.getClientKeyManager(), JMSCerts.getClientTrustManager(), new SecureRandom());

                // Only these packages may be deserialised from object messages.
                connectionFactory.setTrustedPackages(new ArrayList<>(Arrays.asList("java.lang,java.util,com.zenrelix.ascema".split(","))));
                // With asynchronous sends the broker limits how many unacknowledged bytes a
                // producer may have outstanding to this window, here 10 * 1024 = 10240 bytes,
                // which stops a fast sender from flooding the broker.
                connectionFactory.setProducerWindowSize(10 * 1024);
                // Sends return without waiting for the broker to acknowledge them, which is why a
                // failed delivery can show up later through onException rather than at the send
                // call.
                connectionFactory.setUseAsyncSend(true);

                connection = connectionFactory.createConnection();
                // Registered before start so that any asynchronous connection failure reaches
                // onException, which closes the connection.
                connection.setExceptionListener(this);

                // Starting the connection before the consumer is created means the listener begins
                // receiving as soon as setMessageListener is called below.
                connection.start();

                //Not transacted, auto ack
                session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                // Ordinary requests, notifications of state and pre-registration all go to this
                // queue; only binary job results use the large queue below.
                inQueueProducer = session.createProducer(session.createQueue("AscemaServerInQueue"));
                // Non-persistent delivery means the broker does not store these messages to disk,
                // so they can be lost if the broker restarts before delivery.
                inQueueProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
                largeInQueueProducer = session.createProducer(session.createQueue("AscemaServerLargeInQueue"));
                largeInQueueProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

                // The reply queue is named by clientId, so each client reads only its own replies
                // and notifications.
                replyQueue = session.createQueue(clientId);
                replyConsumer = session.createConsumer(replyQueue);
                replyConsumer.setMessageListener(this);
                // Created only after the reply queue exists, because PendingRequests is built
                // around that queue; on the first connect the previous handler passed in is null.
                replyFutureHandler = new PendingRequests(replyQueue, replyFutureHandler);
            }
            // Covers a shutdown flagged while the connection was being built: what was just
            // created is torn down and the caller is told the connect failed.
            if (shuttingDown) {
                closeConnection();
                return false;
            }
            return true;
        } catch (JMSException ex) {
            logger.log(Level.WARNING, "failed to connect {0}", ex.getLocalizedMessage());
        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
        // Same shutdown check for the failure path, so a failed connect during shutdown does not
        // leave a half-built connection open.
        if (shuttingDown) {
            closeConnection();
        }
        return false;
    }

    /**
     * Synchronized because it can be reached at the same time from the JMS exception thread, the
     * listener thread and a sending thread.
     */
    synchronized public void closeConnection() {
        // Cleared even when there is no connection, so a factory left over from a connect that
        // failed early is not kept.
        connectionFactory = null;

        // A null connection means it is already closed, so a second call, such as onException
        // followed by connect, does nothing.
        if (connection == null) {
            return;
        }
        logger.info("Closing JMS connection");
        try {
            if (inQueueProducer != null) {
                inQueueProducer.close();
                inQueueProducer = null;
            }
            if (session != null) {
                session.close();
                session = null;
            }
            // Close the connection, which will also automatically tear down all its associated sessions & producers.
            connection.close();
        } catch (JMSException ex) {
            logger.log(Level.WARNING, ex.getLocalizedMessage());
        }
        // Set to null even when close threw, so the send methods see the client as disconnected
        // and return early instead of using a broken session.
        connection = null;
        logger.info("Closed JMS connection");
    }

    /**
     * Returns true only when the server answers within 60 seconds with a boolean true and no
     * invalid-token flag; no connection, no reply future, a timeout, an interrupt or a key error
     * all give false.
     */
    public boolean ping() {
        if (connection != null) {
            try {
                // sendWithReply returns null when there is no connection, when there is no public
                // key, or when sending failed and closed the connection.
                Future<ServerReplyMessage> f = sendWithReply(new PingMessage(clientId), Optional.empty());
                if(f == null){
                    return false;
                }
                // Blocks the calling thread for up to 60 seconds; a TimeoutException is caught
                // below and turned into false.
                ServerReplyMessage reply = f.get(60, TimeUnit.SECONDS);
                // An invalid token is checked before the boolean answer, so a rejected token
                // always reads as failure whatever that answer holds.
                if(reply.isInvalidTokenResponse()) {
                    logger.info("invalid token in ping");
                    return false;
                }
                return reply.isBooleanResponse();
            } catch (InterruptedException | ExecutionException | CancellationException | TimeoutException ex) {
                logger.log(Level.SEVERE, ex.getLocalizedMessage());
            } catch (KeyException ex) {
                Logger.getLogger(JmsEndpointClient.class.getName()).log(Level.WARNING, ex.getMessage());
            }
        }
        return false;
    }

    @Override
    public void onException(JMSException ex){
        logger.log(Level.WARNING, "On JMS Exception {0}", ex.getLocalizedMessage());
        closeConnection();
    }

    @Override
    public void bye(){
        try {
            sendNoReply(new ByeMessage(clientId));
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    @Override
    public void logServerError(String message, String causingFile, String causingIp, String causingAction, NamedArea ruleArea){
        try {
            sendNoReply(new ServerErrorAuditLogMessage(clientId, causingFile, message, causingIp, causingAction, ruleArea));
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    @Override
    public boolean sendResult(BaseResult result) {
        try {
            ByteBuffer bb = result.toByteBuffer();
            // The metadata message carries the manager UUID so that the server side can route the
            // result to the job's manager.
            RespondToJobMessage rtm = new RespondToJobMessage(clientId);
            rtm.setManagerUUID(result.getManagerUUID());
            // A false here means no connection or a JMS failure in sendBinary; unlike sendNoReply,
            // that failure does not close the connection.
            if (!sendBinary(bb, rtm)) {
                return false;
            }
            logger.log(Level.INFO, "sent results for {0}", result.getFilePath());
            return true;
        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
        return false;
    }

    @Override
    public void updateDeviceCapabilities(List<SyncFolder> roots) {
        try {
            sendNoReply(new DeviceCapabilitesMessage(clientId, roots));
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    @Override
    public void sendClassificationModelNumber(long modelNumber){
        try {
            sendNoReply(new RequestClassificationModelMessage(clientId, modelNumber));
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    @Override
    public void updateDeviceCapabilities(String tag){
        try {
            sendNoReply(new DeviceCapabilitesMessage(clientId, tag));
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    @Override
    public void updateJobState(Job job, JobState state, Progress progress, String errorMessage, ActionResult result) {
        try {
            UpdateJobStateMessage ujs = new UpdateJobStateMessage(job.getTaskInstanceId(), state, clientId, progress, errorMessage, result);
            ujs.setManagerUUID(job.getManagerUUID());
            sendNoReply(ujs);
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    @Override
    public void updateJobProgress(String managerUUID, String instanceId, Progress progress) {
        try {
            UpdateJobProgressMessage ujp = new UpdateJobProgressMessage(instanceId, clientId, progress);
            ujp.setManagerUUID(managerUUID);
            sendNoReply(ujp);
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    @Override
    public void sendLog(String log) {
        try {
            sendNoReply(new SendLogMessage(log, clientId));
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    @Override
    public void sendTestQueryResults(DatabaseQueryTestResults results) {
        try {
            logger.log(Level.INFO, "Reply db results with status {0}", results.isIsSuccess());
            sendNoReply(new DatabaseTestQueryResponseMessage(clientId, results));
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    @Override
    public void send3rdPartyConnectionStatus(ConnectionStatus status) {
        try {
            logger.log(Level.INFO, "Reply Connection status {0}", status);
            sendNoReply(new ConnectionResponseMessage(status, clientId));
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    @Override
    public void sendMultiple3rdPartyConnectionStatus(List<ConnectionStatus> status) {
        try {
            logger.log(Level.INFO, "Reply Multiple Connection status {0}", status);
            sendNoReply(new MultipleConnectionResponseMessage(status, clientId));
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    @Override
    public void sendAlfrescoPathStatus(boolean success, String path, String requestId) {
        try {
            sendNoReply(new AlfrescoPathMessage(success, path, clientId, requestId));
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    @Override
    public void sendAtlassianPathStatus(boolean success, String path, String requestId) {
        try {
            sendNoReply(new AtlassianPathMessage(success, path, clientId, requestId));
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    @Override
    public void sendAtlassianSpaces(Set<AtlassianSpace> spaces, String requestId) {
        try {
            sendNoReply(CloudItemsFactory.toMessage(clientId, spaces, CloudItemType.CONFLUENCE_SPACE));
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    @Override
    public void sendGoogleLabels(List<GoogleDriveLabel> labels, String requestId) {
        try {
            sendNoReply(CloudItemsFactory.toMessage(clientId, labels, CloudItemType.GOOGLE_DRIVE_LABELS));
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    @Override
    public void sendJiraProjects(Set<JiraProject> projects, String requestId) {
        try {
            sendNoReply(CloudItemsFactory.toMessage(clientId, projects, CloudItemType.JIRA_PROJECT));
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    @Override
    public void sendJiraSecurityLevels(Set<JiraIssueSecurityLevel> levels, String requestId) {
        try {
            sendNoReply(CloudItemsFactory.toMessage(clientId, levels, CloudItemType.JIRA_SECURITY_LEVEL));
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    @Override
    public void sendAtlassianRepos(Set<BitbucketRepo> spaces, String requestId) {
        try {
            sendNoReply(CloudItemsFactory.toMessage(clientId, spaces, CloudItemType.BITBUCKET_REPO));
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    @Override
    public void sendAlfrescoAspects(AspectTree tree, String requestId) {
        try {
            sendNoReply(new AlfrescoAspectsMessage(requestId, clientId, tree));
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    @Override
    public void sendMipLabels(List<MIPLabel> labels, String requestId){
        try {
            sendNoReply(CloudItemsFactory.toMessage(clientId, labels, CloudItemType.MIP_LABEL));
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    @Override
    public void setCloudUsers(Set<CloudUser> users, Set<CloudGroup> groups, PlatformSubType cloudType, String id, boolean includeGroups, boolean includeDisabled){
        try {
            sendNoReply(new CloudUsersAndGroupsMessage(clientId, users, groups, SettingsFile.getInstance().getDeviceType(), cloudType, id, includeGroups, includeDisabled));
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    @Override
    public void sendLiveAgentDiagnostics(AgentDiagnosticsLiveData agentDiagnosticsLiveData) {
        try {
            sendNoReply(new AgentDiagnosticDataMessage(clientId, agentDiagnosticsLiveData));
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    @Override
    public Future<ServerReplyMessage> getEmail() {
        try {
            return sendWithReply(new GetEmailMessage(clientId), Optional.empty());
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
            // A completed future lets callers who only call get() proceed without blocking on a
            // request that was never sent.
            return CompletableFuture.completedFuture(new ServerReplyMessage());
        }
    }

    @Override
    public boolean updateEmail(String email) {
        try {
            return sendNoReply(new UpdateEmailMessage(email, clientId));
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
            return false;
        }
    }

    /**
     * Sends a body-less text message whose only content is its device id and message type
     * properties, so it needs no serialiser and no public key; returns null when disconnected or
     * when sending fails.
     */
    public Future<ServerReplyMessage> sendPreRegister(String deviceId) {
        if (connection == null) {
            return null;
        }
        try {
            TextMessage m = session.createTextMessage();
            m.setStringProperty("ascema-did", deviceId);
            m.setStringProperty("ascema-tmt", MessageType.PRE_REGISTER.name());
            // The request is passed to the reply handler before it is sent, so whatever the
            // handler records or sets on the message is in place before the server can see it and
            // reply.
            CompletableFuture<ServerReplyMessage> replyFuture = replyFutureHandler.sendRequest(m);
            inQueueProducer.send(m);
            return replyFuture;
        } catch (JMSException ex) {
            logger.log(Level.SEVERE, "SendMessage", ex);
            // A failed send closes the connection, so the caller must reconnect before trying
            // again.
            closeConnection();
        }
        return null;
    }

    public Future<ServerReplyMessage> register(DeviceDetails deviceDetails) {
        // The only request that sendWithReply lets through without a public key; the device
        // details also add a readable host property to the message.
        try {
            return sendWithReply(new RegisterMessage(clientId, deviceDetails), Optional.of(deviceDetails));
        } catch (KeyException ex) {
            logger.log(Level.WARNING, ex.getMessage());
            return null;
        }
    }

    /**
     * Sends a large payload with the serialised metadata in the "TYPE" string property and the
     * bytes in the body; a JMS failure is logged and gives false without closing the connection.
     */
    private boolean sendBinary(ByteBuffer bb, MessageBase m) throws KeyException {
        if (connection == null) {
            return false;
        }
        try {
            BytesMessage bm = session.createBytesMessage();
            bm.setStringProperty("ascema-did", m.getDeviceId());
            // The metadata goes into a message property rather than the body so that the body
            // holds only the raw bytes.
            bm.setStringProperty("TYPE", MessageSerialiser.toJson(m, publicKey));
            // ByteBuffer.array() writes the whole backing array, whatever the buffer's position
            // and limit, and throws for a buffer that is not array-backed; sendResult catches
            // that.
            bm.writeBytes(bb.array());
            largeInQueueProducer.send(bm);
            return true;
        } catch (JMSException ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
        return false;
    }

    /**
     * Serialises the message into the text body with the public key and sends it on the normal
     * queue; returns true once the producer accepts it, and false when disconnected or after a JMS
     * failure that also closes the connection.
     */
    private boolean sendNoReply(MessageBase m) throws KeyException {
        if (connection == null) {
            return false;
        }
        try {
            TextMessage tm = session.createTextMessage();
            // The device id property is set on every outgoing message, so the server can tell
            // which device sent it without reading the body.
            tm.setStringProperty("ascema-did", m.getDeviceId());
            tm.setText(MessageSerialiser.toJson(m, publicKey));
            inQueueProducer.send(tm);
            return true;
        } catch (JMSException ex) {
            logger.log(Level.SEVERE, "SendMessageNoReply", ex);
            closeConnection();
        }
        return false;
    }

    /**
     * Builds the request, registers it with the reply handler and sends it, returning a future
     * that completes when the matching reply is handed back through onMessage.
     */
    private Future<ServerReplyMessage> sendWithReply(MessageBase m, Optional<DeviceDetails> deviceDetails) throws KeyException {
        if (connection == null) {
            return null;
        }
        try {
            TextMessage tm = session.createTextMessage();
            tm.setStringProperty("ascema-did", m.getDeviceId());
            if (deviceDetails.isPresent()){
                tm.setStringProperty("ascema-host", deviceDetails.get().getHostname() + " (" + deviceDetails.get().getIpaddress() + ")");
            }
            // Before a key is known, only REGISTER may be sent, and it is serialised without the
            // key; any other type with no key is refused and gives null.
            if( publicKey == null && m.getType().equals(MessageType.REGISTER)){
                tm.setText(MessageSerialiser.toJson(m));
            }else if(publicKey == null){
                logger.log(Level.WARNING, "no public key when sending message {0}", m.getType());
                return null;
            }else {
                tm.setText(MessageSerialiser.toJson(m, publicKey));
            }

            // Registered before send for the same reason as in sendPreRegister, so the reply can
            // be matched to this future.
            CompletableFuture<ServerReplyMessage> replyFuture = replyFutureHandler.sendRequest(tm);
            inQueueProducer.send(tm);
            return replyFuture;
        } catch (JMSException ex) {
            logger.log(Level.SEVERE, "SendMessage", ex);
            closeConnection();
        }
        return null;
    }

    @Override
    public void onMessage(Message message) {
        try {
            switch (message.getStringProperty("mtkey")) {
                case "mtsn":
                    Optional<ServerNotificationBase> n;
                    // Most notifications arrive as map messages; bytes messages are used below
                    // only for the classification model.
                    if (message instanceof MapMessage) {
                        MapMessage mm = (MapMessage) message;
                        // Returns an empty Optional when the message cannot be deserialised or
                        // does not validate against publicKey, in which case nothing is posted.
                        n = ServerNotificationJMSFac.fromJMSMessageValidate(mm, publicKey);
                        if (!n.isPresent()) {
                            logger.log(Level.WARNING, "Failed to deserialise server notification {0}", mm.getString("1"));
                            // This break leaves the outer "mtsn" case, so an invalid notification
                            // is dropped after the warning.
                            break;
                        }
                        ServerNotificationBase notif = n.get();
                        // All notifications are posted to one shared event bus, so the subscribers
                        // for each event type do the work and onMessage only translates messages
                        // into events.
                        EventBus eb = com.zenrelix.ascema.core.events.EventBus.eventBus;
                        switch (notif.getType()) {
                            case JOB_AVAILABLE:
                                // Each cast relies on the notification's type matching its
                                // concrete class; a mismatch throws ClassCastException, which the
                                // JMSException handler below does not catch.
                                JobsAvailableServerMessage jA = (JobsAvailableServerMessage) notif;
                                eb.post(new JobsAvailableEvent(jA.getJobs(), jA.getUidetails()));
                                break;
                            case ALERT:
                                AlertServerMessage aA = (AlertServerMessage) notif;
                                eb.post(new AlertEvent(aA.getAlertMsg(), aA.getDetails(), aA.getCloudConfig()));
                                break;
                            case CANCEL_JOB:
                                CancelJobServerMessage cjm = (CancelJobServerMessage) notif;
                                eb.post(new CancelJobEvent(cjm.getInstanceId()));
                                break;
                            case PAUSE_JOB:
                                PauseJobServerMessage pj = (PauseJobServerMessage) notif;
                                eb.post(new PauseJobEvent(pj.getInstanceId(), pj.isForQuietTime()));
                                break;
                            case EMAIL_CHANGE:
                                EmailChangeServerMessage em = (EmailChangeServerMessage) notif;
                                eb.post(new EmailChangedOnServerEvent(em.getEmail()));
                                break;
                            case SERVER_UI_PORT:
                                ServerUIUrlServerMessage sm = (ServerUIUrlServerMessage) notif;
                                eb.post(new ServerUIEvent(sm.getDetails()));
                                break;
                            case FOLLOW_NETWORK_SHARES:
                                SetFollowNetworkSharesServerMessage fnsm = (SetFollowNetworkSharesServerMessage) notif;
                                eb.post(new FollowNetworkSharesEvent(fnsm.isFollow()));
                                break;
                            case SET_CLOUD_CREDENTIALS:
                                SetCloudCredentialsServerMessage scm = (SetCloudCredentialsServerMessage) notif;
                                DeviceType deviceType = settings.getDeviceType();
                                Optional<CloudCredentials> current = settings.getCloudCredentials();
                                // The host counts as changed unless the stored credentials use the same host.
                                boolean hostChanged = true;
                                // For example, stored host "a.example" and new host "a.example"
                                // give false; no stored credentials, or a different host, give
                                // true.
                                if (current.isPresent() && current.get().getHost().equals(scm.getCredentials().getHost())) {
                                    hostChanged = false;
                                }
                                eb.post(new SetCloudSettingsEvent(scm.getCredentials(), hostChanged, deviceType));
                                break;
                            case GET_ASPECTS:
                                eb.post(new GetAspectsEvent());
                                break;
                            case CHECK_PATH:
                                CheckPathServerMessage cpm = (CheckPathServerMessage) notif;
                                eb.post(new CheckPathEvent(cpm.getPath()));
                                break;
                            case CHECK_ATLASSIAN_PATH:
                                CheckAtlassianPathServerMessage camsg = (CheckAtlassianPathServerMessage) notif;
                                eb.post(new CheckAtlassianPathEvent(camsg.getPath()));
                                break;
                            case GET_CLOUD_USERS:
                                eb.post(new GetCloudUsersEvent());
                                break;
                            case GET_CLOUD_ITEMS:
                                GetCloudItemsServerMessage gcim = (GetCloudItemsServerMessage) notif;
                                // Each supported cloud item type has its own request event; the
                                // subscribers answer through the matching send method, such as
                                // sendJiraProjects.
                                switch (gcim.getItemType()) {
                                    case JIRA_PROJECT:
                                        eb.post(new GetJiraProjectsEvent());
                                        break;
                                    case GOOGLE_DRIVE_LABELS:
                                        eb.post(new GetGoogleDriveLabelsEvent());
                                        break;
                                    case MIP_LABEL:
                                        eb.post(new GetMIPLabelsEvent());
                                        break;
                                    case JIRA_SECURITY_LEVEL:
                                        eb.post(new GetJiraSecuritySchemesEvent());
                                        break;
                                    case CONFLUENCE_SPACE:
                                        eb.post(new GetAtlassianSpacesEvent());
                                        break;
                                    case BITBUCKET_REPO:
                                        eb.post(new GetBitbucketReposEvent());
                                        break;
                                    // An unknown item type is only logged, so no request event is
                                    // posted for it.
                                    default:
                                        logger.log(Level.WARNING, "unknown cloud item type {0}", gcim.getItemType());
                                        break;
                                }
                                break;
                            case SEND_LOG:
                                eb.post(new SendLogEvent());
                                break;
                            case TEST_CLOUD_CREDENTIALS:
                                TestCloudCredentialsServerMessage tccm = (TestCloudCredentialsServerMessage) notif;
                                eb.post(new TestCloudSettingsEvent(tccm.getCredentials()));
                                break;
                            case TEST_DATABASE_CREDENTIALS:
                                TestDatabaseCredentialsServerMessage tdcm = (TestDatabaseCredentialsServerMessage) notif;
                                eb.post(new TestDatabaseSettingsEvent(tdcm.getCredentials()));
                                break;
                            case TEST_DATABASE_QUERY:
                                TestDatabaseQueryServerMessage tmm = (TestDatabaseQueryServerMessage) notif;
                                eb.post(new TestDBQueryEvent(tmm.getCredentials(), tmm.getQuery(), tmm.getRows()));
                                break;
                            case OPEN_FILE:
                                OpenFileServerMessage ofm = (OpenFileServerMessage) notif;
                                eb.post(new OpenFileEvent(ofm.getFilepath(), ofm.getLink()));
                                break;
                            // Notification types not listed here are ignored without a log entry.
                            default:
                                break;
                        }
                    } else if (message instanceof BytesMessage) {
                        // The bytes branch handles only NEW_CLASSIFICATION_MODEL; any other type
                        // is validated and then dropped.
                        BytesMessage bm = (BytesMessage) message;
                        n = ServerNotificationJMSFac.fromJMSMessageValidate(bm, publicKey);
                        if (!n.isPresent()) {
                            logger.log(Level.WARNING, "Failed to deserialise bytes server notification {0}", bm.getStringProperty("1"));
                            break;
                        }
                        ServerNotificationBase notif = n.get();
                        EventBus eb = com.zenrelix.ascema.core.events.EventBus.eventBus;
                        switch (notif.getType()) {
                            case NEW_CLASSIFICATION_MODEL:
                                // The body length is a long cast to int, so the model must fit in
                                // a single Java array of up to Integer.MAX_VALUE bytes.
                                byte[] model = new byte[(int) bm.getBodyLength()];
                                bm.readBytes(model);
                                // Clearing the body after reading lets the provider drop the
                                // buffered bytes, since only the copied array is passed on.
                                bm.clearBody();
                                eb.post(new ClassificationModelEvent(model));
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case "mtrp":
                    // Replies go to the handler built in the latest connect, which completes the
                    // future registered for that request.
                    replyFutureHandler.onMessage(message);
                    break;
                default:
                    // Messages with any other "mtkey" value are logged and otherwise ignored.
                    logger.log(Level.WARNING, "Unknown message type sent from server {0}", message);
                    break;
            }
        } catch (JMSException ex) {
            // A JMS failure while reading a message closes the connection, so later sends return
            // early until connect runs again.
            logger.log(Level.SEVERE, "onMessage", ex);
            closeConnection();
        }
    }
}
