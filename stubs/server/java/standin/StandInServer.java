/*
 * STAND-IN for the management server (not part of this project: the real server commands many
 * agents and can't be had here). It lets the agent run on this machine: an embedded ActiveMQ
 * broker with an SSL transport, plus the server's side of the protocol written with the project's
 * own message, crypto and notification classes. It answers PRE_REGISTER, REGISTER, PING and
 * GET_EMAIL, prints every message the agent sends (decrypted) and every result (decoded), and
 * sends jobs and notifications typed on its console or read from a job file.
 * Usage: StandInServer <workFolder> [port]   (see README; run inside a loopback-only namespace)
 */
package standin;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.endpointclassification.ModelCreationWrapper;
import com.zenrelix.ascema.endpointclassification.classification.StoreManager;
import com.zenrelix.ascema.endpointclassification.types.FileHolder;
import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.database.DatabaseSearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.*;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionCollection;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionType;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionsCommand;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.DeferredActionCommand;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemType;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.*;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTEndpointSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.serialiisation.CommandSerialiser;
import com.zenrelix.ascema.endpointcommon.jms.KeyException;
import com.zenrelix.ascema.endpointcommon.jms.MessageEncryptor;
import com.zenrelix.ascema.endpointcommon.jms.QueueNames;
import com.zenrelix.ascema.endpointcommon.messages.*;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.*;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.o365.CloudEmailAlertConfig;
import jakarta.jms.*;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.SslContext;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {

    private final Path work;
    private final int port;
    private PrivateKey privateKey;
    private PublicKey publicKey;
    private BrokerService broker;
    private Connection connection;
    /** the console's own session: listeners reply on theirs */
    private Session consoleSession;
    private final Set<String> registered = new LinkedHashSet<>();
    /** every result received, by index, so CONFIRM and UNQUARANTINE/DELETE can refer to one */
    public final List<BaseResult> results = new CopyOnWriteArrayList<>();
    /** every message received, decrypted, for tests */
    public final List<MessageBase> messages = new CopyOnWriteArrayList<>();
    private final PrintStream out;
    /** the address GET_EMAIL answers with: none until the console's email verb sets one */
    private String email = "";
    private static final ObjectMapper JOBS = new ObjectMapper();
    /**
     * prints results, and reads a job's cloud parts: JSON keys are the configuration classes' field names
     * (a map is read as a HashMap, which the agent's job allow-list admits, e.g. a cloud item's properties)
     */
    private static final ObjectMapper DUMP = new ObjectMapper()
            .registerModule(new JavaTimeModule()).registerModule(new Jdk8Module())
            .registerModule(new SimpleModule().addAbstractTypeMapping(Map.class, HashMap.class))
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    public StandInServer(Path work, int port, PrintStream out) {
        this.work = work;
        this.port = port;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        Path work = Paths.get(args.length > 0 ? args[0] : "stubs/work").toAbsolutePath();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : QueueNames.MESSAGE_BROKER_PORT;
        StandInServer s = new StandInServer(work, port, System.out);
        s.start();
        s.console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        s.stop();
    }

    // ---------------------------------------------------------------- start-up

    public void start() throws Exception {
        Files.createDirectories(work);
        loadOrCreateKeys();
        Path certs = work.resolve("certs");
        String storePass = Certificates.ensure(certs);
        broker = new BrokerService();
        broker.setBrokerName("standin");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setSslContext(new SslContext(
                keyManagers(certs.resolve("broker.p12"), storePass).getKeyManagers(),
                trustManagers(certs.resolve("broker-trust.p12"), storePass).getTrustManagers(),
                new SecureRandom()));
        broker.addConnector("ssl://127.0.0.1:" + port + "?needClientAuth=true");
        broker.start();
        broker.waitUntilStarted();
        connection = new ActiveMQConnectionFactory("vm://standin?create=false").createConnection();
        connection.start();
        Session inSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        inSession.createConsumer(inSession.createQueue(QueueNames.SERVER_MESSAGES_IN))
                .setMessageListener(m -> onAgentMessage(inSession, m));
        Session largeSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        largeSession.createConsumer(largeSession.createQueue(QueueNames.SERVER_LARGE_MESSAGES_IN))
                .setMessageListener(this::onResult);
        consoleSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        out.println("stand-in server: broker on ssl://127.0.0.1:" + port + ", work folder " + work);
    }

    public void stop() throws Exception {
        if (connection != null) {
            connection.close();
        }
        if (broker != null) {
            broker.stop();
        }
    }

    /** The server's RSA pair is kept across restarts, so an agent with a stored key still works. */
    private void loadOrCreateKeys() throws IOException {
        Path f = work.resolve("server-rsa.txt");
        if (Files.exists(f)) {
            List<String> l = Files.readAllLines(f);
            publicKey = MessageEncryptor.stringToPublicKey(l.get(0)).orElseThrow();
            privateKey = MessageEncryptor.stringToPrivateKey(l.get(1)).orElseThrow();
        } else {
            KeyPair kp = new MessageEncryptor().createKeys();
            publicKey = kp.getPublic();
            privateKey = kp.getPrivate();
            Files.write(f, List.of(MessageEncryptor.KeytoString(publicKey), MessageEncryptor.KeytoString(privateKey)));
        }
    }

    static KeyManagerFactory keyManagers(Path p12, String pass) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(p12, pass), pass.toCharArray());
        return kmf;
    }

    static TrustManagerFactory trustManagers(Path p12, String pass) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(p12, pass));
        return tmf;
    }

    private static KeyStore load(Path p12, String pass) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) {
            ks.load(in, pass.toCharArray());
        }
        return ks;
    }

    // ---------------------------------------------------------------- agent -> server

    private void onAgentMessage(Session session, Message m) {
        try {
            String did = m.getStringProperty(MessageEncryptor.DEVICE_ID);
            if ("PRE_REGISTER".equals(m.getStringProperty(MessageEncryptor.TEXT_MESSAGE_TYPE))) {
                out.println("<< PRE_REGISTER from " + did);
                reply(session, m, new ServerReplyMessage(MessageEncryptor.KeytoString(publicKey)));
                return;
            }
            String text = ((TextMessage) m).getText();
            Optional<MessageBase> msg;
            try {
                msg = text.startsWith("{") ? MessageSerialiser.fromJson(text) : MessageSerialiser.fromJson(text, privateKey);
            } catch (KeyException ex) {
                out.println("<< undecryptable message from " + did + ": " + ex.getMessage());
                reply(session, m, new ServerReplyMessage());
                return;
            }
            if (msg.isEmpty()) {
                reply(session, m, new ServerReplyMessage());
                return;
            }
            MessageBase x = msg.get();
            messages.add(x);
            if (x instanceof SendLogMessage sl) {
                out.println("<< SEND_LOG from " + did + ", " + sl.getLog().length() + " chars:\n" + sl.getLog());
            } else {
                out.println("<< " + x.getType() + " " + MessageSerialiser.toJson(x));
            }
            switch (x.getType()) {
                case REGISTER -> {
                    synchronized (registered) {
                        registered.add(did);
                    }
                    out.println("   registered device " + did + " host " + m.getStringProperty(MessageEncryptor.DEVICE_HOST));
                    reply(session, m, new ServerReplyMessage("OK"));
                }
                case PING -> reply(session, m, new ServerReplyMessage(true));
                case GET_EMAIL -> reply(session, m, new ServerReplyMessage(email));
                case BYE -> {
                    synchronized (registered) {
                        registered.remove(did);
                    }
                }
                default -> {
                    if (m.getJMSReplyTo() != null) {
                        reply(session, m, new ServerReplyMessage("OK"));
                    }
                }
            }
        } catch (Exception ex) {
            out.println("!! " + ex);
        }
    }

    private void reply(Session session, Message request, ServerReplyMessage r) throws JMSException {
        if (request.getJMSReplyTo() == null) {
            return;
        }
        TextMessage tm = session.createTextMessage(MessageResponseSerialiser.toJson(r));
        tm.setStringProperty(QueueNames.MESSAGE_TYPE_KEY, QueueNames.MESSAGE_TYPE_REPLY);
        tm.setJMSCorrelationID(request.getJMSCorrelationID());
        MessageProducer p = session.createProducer(request.getJMSReplyTo());
        p.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        p.send(tm);
        p.close();
    }

    private void onResult(Message m) {
        try {
            BytesMessage bm = (BytesMessage) m;
            MessageBase hdr = MessageSerialiser.fromJson(bm.getStringProperty(MessageBase.MSG_TYPE), privateKey).orElse(null);
            byte[] b = new byte[(int) bm.getBodyLength()];
            bm.readBytes(b);
            BaseResult r = ResultsSerialiser.fromBytes(b);
            if (r == null) {
                out.println("<< undecodable result");
                return;
            }
            results.add(r);
            out.println("<< RESULT #" + (results.size() - 1) + " " + r.getClass().getSimpleName()
                    + (hdr != null ? " manager " + hdr.getManagerUUID() : "") + " " + dump(r));
        } catch (Exception ex) {
            out.println("!! " + ex);
        }
    }

    private static String dump(Object o) {
        try {
            JsonNode n = DUMP.valueToTree(o);
            shortenBinary(n);
            return DUMP.writeValueAsString(n);
        } catch (Exception ex) {
            return String.valueOf(o);
        }
    }

    /** Whole files travel in results: print their length only. */
    private static void shortenBinary(JsonNode n) {
        if (n instanceof com.fasterxml.jackson.databind.node.ObjectNode on) {
            on.properties().forEach(e -> {
                if (e.getValue().isBinary() || (e.getValue().isTextual() && e.getValue().asText().length() > 400)) {
                    e.setValue(on.textNode("<" + e.getValue().asText().length() + " chars>"));
                } else {
                    shortenBinary(e.getValue());
                }
            });
        } else if (n != null && n.isArray()) {
            n.forEach(StandInServer::shortenBinary);
        }
    }

    // ---------------------------------------------------------------- server -> agent

    public Set<String> devices() {
        synchronized (registered) {
            return new LinkedHashSet<>(registered);
        }
    }

    public synchronized void notifyAll(ServerNotificationBase n) throws JMSException {
        for (String did : devices()) {
            MapMessage mm = consoleSession.createMapMessage();
            ServerNotificationJMSFac.toJMSMessageWithSignature(n, mm, privateKey);
            send(did, mm);
            out.println(">> " + n.getType() + " to " + did);
        }
    }

    public synchronized void notifyAllBytes(ServerNotificationBase n, byte[] payload) throws JMSException {
        for (String did : devices()) {
            BytesMessage bm = consoleSession.createBytesMessage();
            ServerNotificationJMSFac.toJMSMessageWithSignatureBytes(n, bm, privateKey);
            bm.writeBytes(payload);
            send(did, bm);
            out.println(">> " + n.getType() + " (" + payload.length + " bytes) to " + did);
        }
    }

    private void send(String did, Message m) throws JMSException {
        MessageProducer p = consoleSession.createProducer(consoleSession.createQueue(did));
        p.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        p.send(m);
        p.close();
    }

    public void sendJob(BaseCommand cmd, String task, String name, JobPriority priority, boolean auto) throws JMSException {
        for (String did : devices()) {
            Job job = new Job(did, CommandSerialiser.toByteArray(cmd), task, name, priority, auto, null,
                    "standin", "tmpl-" + task, "standin-mgr");
            MapMessage mm = consoleSession.createMapMessage();
            ServerNotificationJMSFac.toJMSMessageWithSignature(new JobsAvailableServerMessage(List.of(job), uiDetails(did)), mm, privateKey);
            send(did, mm);
            out.println(">> JOB " + cmd.getCommandType() + " " + task + " to " + did);
        }
    }

    private ServerUIDetails uiDetails(String did) {
        return new ServerUIDetails("http://", "127.0.0.1", "8080", "/reports", "", "", "", did);
    }

    // ---------------------------------------------------------------- console and job file

    public void console(BufferedReader in) throws IOException {
        out.println("type 'help' for commands");
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equals("quit") || line.equals("exit")) {
                return;
            }
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                command(line);
            } catch (Exception ex) {
                out.println("!! " + ex);
            }
        }
    }

    public void command(String line) throws Exception {
        if (line.startsWith("{")) {
            job(JOBS.readTree(line));
            return;
        }
        String[] a = line.split("\\s+", 2);
        String rest = a.length > 1 ? a[1] : "";
        String[] w = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (a[0]) {
            case "help" -> out.println(HELP);
            case "devices" -> out.println(devices());
            case "results" -> {
                for (int i = 0; i < results.size(); i++) {
                    out.println("#" + i + " " + results.get(i).getClass().getSimpleName() + " " + results.get(i).getFilePath());
                }
            }
            case "jobs" -> {
                for (String l : Files.readAllLines(Paths.get(rest))) {
                    if (!l.isBlank() && !l.trim().startsWith("#")) {
                        command(l.trim());
                    }
                }
            }
            case "cancel" -> notifyAll(new CancelJobServerMessage(w[0]));
            case "pause" -> notifyAll(new PauseJobServerMessage(w[0], w.length > 1 && w[1].equals("quiet")));
            case "email" -> {
                email = rest;
                notifyAll(new EmailChangeServerMessage(rest));
            }
            case "shares" -> notifyAll(new SetFollowNetworkSharesServerMessage(rest.equals("on"), "standin"));
            case "sendlog" -> notifyAll(new SendMeYourLogServerMessage());
            case "alert" -> {
                ConfiguredAlertMethods cfg = new ConfiguredAlertMethods();
                cfg.setAlertByPopup(true);
                String[] tb = rest.split("\\s*\\|\\s*", 3);
                AlertMsg msg = new AlertMsg(tb[0], tb.length > 1 ? tb[1] : "");
                // a third part, {"fromEmail","ccEmail","users":[{"email","id"}]}, is the cloud e-mail alert configuration
                notifyAll(tb.length > 2 ? new AlertServerMessage(cfg, msg, uiDetails(""), DUMP.readValue(tb[2], CloudEmailAlertConfig.class))
                        : new AlertServerMessage(cfg, msg, uiDetails("")));
            }
            case "ui" -> {
                for (String did : devices()) {
                    notifyAllTo(did, new ServerUIUrlServerMessage(did, uiDetails(did)));
                }
            }
            case "open" -> notifyAll(new OpenFileServerMessage(w[0], w.length > 1 ? w[1] : ""));
            case "testdb" -> notifyAll(new TestDatabaseCredentialsServerMessage(dbCreds(w, 0)));
            case "testquery" -> {
                String[] q = rest.split("\\s*\\|\\s*");
                notifyAll(new TestDatabaseQueryServerMessage(dbCreds(q[0].split("\\s+"), 0), new DBQuery(q[1], "query"),
                        Integer.parseInt(q[2])));
            }
            case "cloudset" -> notifyAll(new SetCloudCredentialsServerMessage(cloudCreds(w)));
            case "cloudtest" -> notifyAll(new TestCloudCredentialsServerMessage(cloudCreds(w)));
            case "cloudusers" -> notifyAll(new GetCloudUsersServerMessage(DeviceType.valueOf(w[0])));
            case "clouditems" -> notifyAll(new GetCloudItemsServerMessage(CloudItemType.valueOf(w[0])));
            case "checkpath" -> notifyAll(new CheckPathServerMessage(rest));
            case "checkatlassian" -> notifyAll(new CheckAtlassianPathServerMessage(rest));
            case "aspects" -> notifyAll(new GetAspectsServerMessage());
            case "model" -> notifyAllBytes(new ClassificationModelServerMessage(), Files.readAllBytes(Paths.get(rest)));
            case "trainmodel" -> trainModel(w);
            default -> out.println("unknown command; type 'help'");
        }
    }

    private void notifyAllTo(String did, ServerNotificationBase n) throws JMSException {
        MapMessage mm = consoleSession.createMapMessage();
        ServerNotificationJMSFac.toJMSMessageWithSignature(n, mm, privateKey);
        send(did, mm);
        out.println(">> " + n.getType() + " to " + did);
    }

    /**
     * Trains a classification model with the project's own classes (ModelCreationWrapper over a
     * StoreManager in <work>/model, adding to the model trained before) from folders of example
     * files, one name=folder argument per classification, and sends it as NEW_CLASSIFICATION_MODEL.
     */
    private void trainModel(String[] w) throws Exception {
        Path folder = work.resolve("model");
        Files.createDirectories(folder);
        ModelCreationWrapper mc = new ModelCreationWrapper(new StoreManager(folder));
        for (String arg : w) {
            String[] nf = arg.split("=", 2);
            List<FileHolder> examples = new ArrayList<>();
            try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(nf[1]))) {
                for (Path f : files) {
                    examples.add(new FileHolder(f.getFileName().toString(), Files.readAllBytes(f)));
                }
            }
            out.println("   trained " + nf[0] + " on " + examples.size() + " files");
            mc.addTemplate(nf[0], examples, "standin");
        }
        mc.save();
        notifyAllBytes(new ClassificationModelServerMessage(), Files.readAllBytes(folder.resolve("bayes.model")));
    }

    private static DatabaseCredentials dbCreds(String[] w, int i) {
        return new DatabaseCredentials(w[i], w.length > i + 1 ? w[i + 1] : "", w.length > i + 2 ? w[i + 2] : "");
    }

    private static CloudCredentials cloudCreds(String[] w) throws IOException {
        DeviceType t = DeviceType.valueOf(w[0]);
        if (t == DeviceType.ENDPOINT) {
            return CloudCredentials.createForEndpoint();
        }
        if (t == DeviceType.FILESERVER) {
            return CloudCredentials.createForFileServer();
        }
        if (t == DeviceType.ATLASSIAN) {
            // ATLASSIAN <host> <user> <key> [CONFLUENCE,JIRA,BITBUCKET] [cloud]
            Set<PlatformSubType> sub = new HashSet<>();
            if (w.length > 4) {
                Arrays.stream(w[4].split(",")).forEach(x -> sub.add(PlatformSubType.valueOf(x)));
            }
            return CloudCredentials.createForAtlassian(w[1], w[2], w[3], sub, w.length > 5 && w[5].equals("cloud"));
        }
        if (t == DeviceType.GOOGLE) {
            // GOOGLE <domain> <service account e-mail> <admin e-mail> <service account key file>
            return CloudCredentials.createForGoogle(w[1], w[2], w[3], Files.readString(Paths.get(w[4])));
        }
        return CloudCredentials.createSimple(t, w[1], w.length > 2 ? w[2] : "", w.length > 3 ? w[3] : "");
    }

    /** One job from its JSON description (README, "Job file"). */
    public void job(JsonNode j) throws Exception {
        String kind = j.path("kind").asText();
        String task = j.path("task").asText("task-" + System.currentTimeMillis());
        JobPriority prio = JobPriority.valueOf(j.path("priority").asText("HIGH"));
        boolean auto = j.path("auto").asBoolean(false);
        BaseCommand cmd = switch (kind) {
            case "search" -> new SearchCommand(unified(j));
            case "knowledgebase" -> {
                EmbeddedSearchCommand c = new EmbeddedSearchCommand();
                setField(c, SearchCommand.class, "config", unified(j));
                yield c;
            }
            case "retrieval" -> new RetrievalSearchCommand(j.path("dataFolder").asText(""), unified(j));
            case "protect" -> {
                RTEndpointSearchConfiguration ep = new RTEndpointSearchConfiguration();
                List<SpecialFolder> folders = new ArrayList<>();
                j.path("folders").forEach(f -> folders.add(new SpecialFolder(SpecialFolderType.OTHER, abs(f.asText()))));
                ep.setSpecialFolders(folders);
                yield new RTCommand(new RTSearchConfiguration(common(j), ep, cloud(j, "o365", O365SearchConfiguration.class),
                        cloud(j, "alfresco", AlfrescoSearchConfiguration.class), cloud(j, "atlassian", AtlassianSearchConfiguration.class),
                        cloud(j, "google", GoogleSearchConfiguration.class)));
            }
            case "confirm" -> confirm((SearchResult) results.get(j.path("fromResult").asInt()));
            case "quarantine" -> {
                String file = abs(j.path("file").asText());
                String qpath = j.path("qpath").asText("");
                if (j.has("fromResult")) {
                    QuarantineResult qr = (QuarantineResult) results.get(j.path("fromResult").asInt());
                    qpath = qr.getQuarantinePath();
                }
                yield new QuarantineCommand(j.path("resultId").asLong(1), QuarantineAction.valueOf(j.path("action").asText("QUARANTINE")),
                        file, qpath, j.path("group").asText("standin"));
            }
            case "database" -> {
                DatabaseCredentials dc = new DatabaseCredentials(j.path("url").asText(), j.path("user").asText(""), j.path("pwd").asText(""));
                DBQuery q = j.has("sql") ? new DBQuery(j.path("sql").asText(), j.path("queryName").asText("query"))
                        : DBQuery.createFullSearchQuery();
                yield new DatabaseSearchCommand(new DatabaseSearchConfiguration(j.path("credsName").asText("standin db"), dc.toJSON(), q, common(j)));
            }
            // PERFORM_ACTIONS / PERFORM_DEFERRED_ACTION: only cloud device types have runners for them
            case "actions", "deferred" -> {
                SearchResult sr = j.has("fromResult") ? (SearchResult) results.get(j.path("fromResult").asInt()) : null;
                ActionData paths = sr != null
                        ? new ActionData(sr.getFilePath(), sr.getConfirmPath(), sr.getActionableId(), area(sr))
                        : new ActionData(abs(j.path("file").asText()), abs(j.path("file").asText()), "", NamedArea.none());
                ActionCollection actions = actions(j);
                ActionVerb verb = ActionVerb.valueOf(j.path("verb").asText("PERFORM"));
                List<Long> ids = new ArrayList<>();
                j.path("resultIds").forEach(x -> ids.add(x.asLong()));
                String did = devices().stream().findFirst().orElse("");
                // the original task is the search that found the result: its perform and undo share its template
                String orig = "tmpl-" + (sr != null ? sr.getJobId() : task);
                yield kind.equals("actions") ? new ActionsCommand(paths, actions, verb, orig, ids, did)
                        : new DeferredActionCommand(paths, actions, sr != null ? confirm(sr) : null,
                                j.path("deferredId").asLong(1), verb, orig, ids, did);
            }
            default -> throw new IllegalArgumentException("unknown job kind " + kind);
        };
        sendJob(cmd, task, j.path("name").asText(kind), prio, auto);
    }

    private static ConfirmCommand confirm(SearchResult sr) {
        return new ConfirmCommand(sr.getJobId(), new String[0], sr.getDeviceId(), new ArrayList<>(sr.getResults()),
                sr.getFilePath(), sr.getSubPath(), sr.getConfirmPath(), area(sr));
    }

    private static NamedArea area(SearchResult sr) {
        return sr.getNamedArea() != null ? sr.getNamedArea() : NamedArea.none();
    }

    private UnifiedSearchConfiguration unified(JsonNode j) throws IOException {
        EndpointSearchConfiguration esc = new EndpointSearchConfiguration(strings(j.path("include"), true),
                strings(j.path("exclude"), true), j.path("hidden").asBoolean(false), j.path("system").asBoolean(false));
        return new UnifiedSearchConfiguration(common(j), esc, cloud(j, "o365", O365SearchConfiguration.class),
                cloud(j, "alfresco", AlfrescoSearchConfiguration.class), cloud(j, "atlassian", AtlassianSearchConfiguration.class),
                cloud(j, "google", GoogleSearchConfiguration.class));
    }

    /** A job's cloud part under its key ("alfresco", "atlassian", "google", "o365"), or null. */
    private static <T> T cloud(JsonNode j, String key, Class<T> type) throws IOException {
        return j.has(key) ? DUMP.treeToValue(j.get(key), type) : null;
    }

    private SearchFilterCommon common(JsonNode j) {
        SearchFilterCommon common = new SearchFilterCommon();
        for (JsonNode p : j.path("patterns")) {
            String name = p.isTextual() ? p.asText() : p.path("name").asText();
            common.addPattern(name, p.path("display").asText(name), Confidence.valueOf(p.path("confidence").asText("LOW")),
                    p.path("min").asInt(1), PatternContextWords.empty());
        }
        if (j.has("classifications")) {
            common.setClassifications(new HashSet<>(strings(j.path("classifications"), false)));
        }
        common.setAllClassifications(j.path("allClassifications").asBoolean(false));
        if (j.has("actions")) {
            // a search's own actions, performed by the search itself when "auto" is true
            ActionCollection actions = actions(j);
            actions.setApplyAutomatically(j.path("auto").asBoolean(false));
            common.setActions(actions);
        }
        if (j.has("extensions")) {
            common.setExtensions(new HashSet<>(strings(j.path("extensions"), false)));
        }
        return common;
    }

    private static ActionCollection actions(JsonNode j) {
        ActionCollection actions = new ActionCollection();
        j.path("actions").forEach(a -> actions.addAction(new Action(ActionType.valueOf(a.path("type").asText()),
                a.path("value").asText(""), a.path("display").asText(a.path("type").asText()))));
        return actions;
    }

    private List<String> strings(JsonNode n, boolean paths) {
        List<String> l = new ArrayList<>();
        n.forEach(x -> l.add(paths ? abs(x.asText()) : x.asText()));
        return l;
    }

    private static String abs(String p) {
        return p.isEmpty() ? p : Paths.get(p).toAbsolutePath().normalize().toString();
    }

    private static void setField(Object o, Class<?> c, String name, Object v) throws ReflectiveOperationException {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    static final String HELP = """
            jobs <file>            send every job line of a job file
            {"kind":...}           send one job (kinds: search knowledgebase retrieval protect confirm
                                   quarantine database actions deferred; README "Job file"); cloud parts under
                                   "alfresco" "atlassian" "google" "o365", keys as the configuration's fields
            devices | results      registered devices | results received, by index
            cancel <task> | pause <task> [quiet]
            email <addr> | shares on|off | sendlog | alert <title> | <body> [| <cloud e-mail JSON>] | ui
            open <path> [link] | testdb <url> [user pwd] | testquery <url> [user pwd] | <sql> | <rows>
            cloudset|cloudtest <TYPE> [host user pwd] | ATLASSIAN <host> <user> <key> <SUBTYPES> [cloud]
                               | GOOGLE <domain> <service e-mail> <admin e-mail> <key file>
            cloudusers <TYPE> | clouditems <ItemType>
            checkpath <p> | checkatlassian <p> | aspects | model <file> | quit
            trainmodel <name>=<folder> ...   train a classification model on the example files and send it
            job JSON may add "classifications":[names] or "allClassifications":true""";
}
