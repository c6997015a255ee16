/*
 * Runs each Alfresco job through a JobHarness against an AlfrescoStandIn that is rebuilt before
 * every test from stubs/alfresco-data, on one port chosen for the whole class. The jobs covered
 * are credential tests, aspect and path queries, search, knowledge base, retrieval, confirm,
 * actions, deferred actions and protect. Helpers build the commands: areas and everywhere choose
 * the Alfresco areas a search covers, actions and act wrap actions into an ActionsCommand, and
 * confirm turns a SearchResult into a ConfirmCommand. Most tests start with connected(), which
 * stores the cloud settings and waits until SettingsFile holds this port's host. Results are
 * checked against the repository itself, through a CMIS session and host.tags.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.JobHarness.search;

import com.zenrelix.ascema.core.events.CancelJobEvent;
import com.zenrelix.ascema.core.events.CheckPathEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.GetAspectsEvent;
import com.zenrelix.ascema.core.events.SetCloudSettingsEvent;
import com.zenrelix.ascema.core.events.TestCloudSettingsEvent;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmResult;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.EmbeddedSearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.EmbeddingResult;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.Progress;
import com.zenrelix.ascema.endpointcommon.domain.RTCommand;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalSearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionCollection;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionType;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionsCommand;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.DeferredActionCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AlfrescoSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.alfresco.AspectTree;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.alfresco.AlfrescoStandIn;

/**
 * Each Alfresco job as the server sends it, run by the agent's own runners against the stand-in
 * Alfresco (OpenCMIS InMemory and its REST calls) filled from stubs/alfresco-data, anew for each test.
 */
class AlfrescoJobsTest {

    private static final String REFUNDS = "/Sites/finance/documentLibrary/refunds.txt";
    private static final String REVIEW = "/Sites/finance/documentLibrary/Review";
    /**
     * Static because it is picked once in port() and reused by every test's new AlfrescoStandIn,
     * so the credentials built from it stay valid between tests.
     */
    private static int port;
    /**
     * Replaced before each test and stopped after it, so each test sees the repository exactly as
     * loaded from the stub data.
     */
    private AlfrescoStandIn host;

    @BeforeAll
    static void port() throws Exception {
        // Binding port 0 lets the operating system pick a free port. The socket closes at the end
        // of the try block, which leaves the number free for the AlfrescoStandIn to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
    }

    @BeforeEach
    void start() throws Exception {
        // The host's log output goes to a null stream and is dropped.
        host = new AlfrescoStandIn(port, new PrintStream(OutputStream.nullOutputStream()));
        // Loading the data anew here undoes what earlier tests changed through put, actions or a
        // move.
        host.start(Path.of("stubs/alfresco-data"));
    }

    @AfterEach
    void stop() throws Exception {
        // Stopping after each test frees the shared port for the next start().
        host.stop();
    }

    @AfterAll
    static void endpointAgain() {
        // SettingsFile is a single shared instance, and connected() leaves ALFRESCO stored as its
        // device type. Setting ENDPOINT back keeps that value from reaching tests that run later
        // in the same JVM.
        SettingsFile.getInstance().setDeviceType(DeviceType.ENDPOINT);
    }

    private static CloudCredentials credentials(String pwd) {
        // Every credential points at this class's port as user admin. Only the password varies, so
        // a test can present a wrong one.
        return CloudCredentials.createSimple(DeviceType.ALFRESCO, "http://127.0.0.1:" + port, "admin", pwd);
    }

    /** An agent whose cloud credentials point at the stand-in, as after "cloudset". */
    private static JobHarness connected() throws Exception {
        // The harness is created before the event is posted, so the status call that the settings
        // event causes is one it can see.
        JobHarness agent = new JobHarness();
        EventBus.eventBus.post(new SetCloudSettingsEvent(credentials("admin"), true, DeviceType.ENDPOINT));
        // The first argument of the status call must report success, or the test fails here before
        // any job is sent.
        assertTrue(((ConnectionStatus) agent.call("send3rdPartyConnectionStatus").args()[0]).isStatus());
        for (int i = 0; i < 50 && !SettingsFile.getInstance().getCloudCredentials().map(c -> c.getHost().endsWith(":" + port)).orElse(false); i++) {
            Thread.sleep(100); // stored after the status is sent
        }
        return agent;
    }

    /**
     * The four flags select, in order, sites, the shared folder, user homes and the guest home.
     */
    private static AlfrescoSearchConfiguration areas(boolean sites, boolean shared, boolean homes, boolean guest) {
        AlfrescoSearchConfiguration c = new AlfrescoSearchConfiguration();
        c.setSearchSites(sites);
        c.setSearchShared(shared);
        c.setSearchUserHomes(homes);
        c.setSearchGuestHome(guest);
        return c;
    }

    /**
     * Keeps only the common filter that JobHarness.search builds from two empty lists and the
     * given patterns, and turns all four Alfresco areas on.
     */
    private static UnifiedSearchConfiguration everywhere(String... patterns) {
        return new UnifiedSearchConfiguration(search(List.of(), List.of(), patterns).getCommonFilter(), null, null,
                areas(true, true, true, true), null, null);
    }

    /**
     * Puts a single action in a new collection, using the type's enum name as the action's name.
     */
    private static ActionCollection actions(ActionType type, String value) {
        ActionCollection c = new ActionCollection();
        c.addAction(new Action(type, value, type.name()));
        return c;
    }

    private static ActionsCommand act(String path, ActionCollection actions, ActionVerb verb, String task) {
        // The path fills both of the first two ActionData fields. The command is given the named
        // Alfresco area and a fixed device id.
        return new ActionsCommand(new ActionData(path, path, "", NamedArea.fromCloud(CloudPlatformAreaType.ALFRESCO)), actions, verb, task,
                List.of(), "deviceId");
    }

    /**
     * Each call opens an admin session, so the object is read as the repository holds it now. A
     * missing path throws CmisObjectNotFoundException, which exists() relies on.
     */
    private Document doc(String path) {
        Session s = host.session(host.admin());
        return (Document) s.getObjectByPath(path);
    }

    /**
     * Copies the job id, device id, matches, paths and area from the search result, so the agent
     * checks the same file and the same matches again.
     */
    private static ConfirmCommand confirm(SearchResult sr) {
        return new ConfirmCommand(sr.getJobId(), new String[0], sr.getDeviceId(), List.copyOf(sr.getResults()), sr.getFilePath(),
                sr.getSubPath(), sr.getConfirmPath(), sr.getNamedArea());
    }

    /**
     * Searches all areas for card numbers under the task "find" and returns the result for this
     * path. orElseThrow fails the test if that path was not reported.
     */
    private SearchResult found(JobHarness agent, String path) throws Exception {
        agent.send(new SearchCommand(everywhere("CREDIT_CARD")), "find");
        return (SearchResult) agent.resultsUntilDone("find").stream().filter(r -> r.getFilePath().equals(path)).findFirst().orElseThrow();
    }

    /** Test, with a wrong password and the right one, then set: the device type and the host are stored. */
    @Test
    void credentialsAreCheckedThenStored() throws Exception {
        try (JobHarness agent = new JobHarness()) {
            // TestCloudSettingsEvent only checks the credentials. Storing them is left to the
            // SetCloudSettingsEvent in connected().
            EventBus.eventBus.post(new TestCloudSettingsEvent(credentials("wrong")));
            ConnectionStatus wrong = (ConnectionStatus) agent.call("send3rdPartyConnectionStatus").args()[0];
            // With the wrong password the status must be false and the reason exactly
            // "Unauthorized".
            assertEquals(List.of(false, "Unauthorized"), List.of(wrong.isStatus(), wrong.getStatusReason()));
            EventBus.eventBus.post(new TestCloudSettingsEvent(credentials("admin")));
            assertTrue(((ConnectionStatus) agent.call("send3rdPartyConnectionStatus").args()[0]).isStatus());
        }
        // A second harness. Only after connected() has stored the credentials is the device type
        // expected to read ALFRESCO.
        try (JobHarness agent = connected()) {
            assertEquals(DeviceType.ALFRESCO, SettingsFile.getInstance().getDeviceType());
        }
    }

    /** The monitor's answers: the repository's aspects, and whether a path is there. */
    @Test
    void monitorAnswersAspectsAndPaths() throws Exception {
        try (JobHarness agent = connected()) {
            // The aspect tree has one root, given as its id and display name joined by a space.
            AspectTree tree = (AspectTree) agent.ask(new GetAspectsEvent(), "sendAlfrescoAspects").args()[0];
            assertEquals(List.of("P:standin:sensitive Sensitive"),
                    tree.getRoots().stream().map(n -> n.getData().getId() + " " + n.getData().getDisplayName()).toList());
            EventBus.eventBus.post(new CheckPathEvent(REFUNDS));
            // The first two arguments of the path status are the exists flag and a reason, which
            // is empty when the path is found.
            assertEquals(List.of(true, ""), List.of(agent.call("sendAlfrescoPathStatus").args()).subList(0, 2));
            EventBus.eventBus.post(new CheckPathEvent("/Sites/finance/missing.txt"));
            // A path that is absent gives false with the reason "Not Found".
            assertEquals(List.of(false, "Not Found"), List.of(agent.call("sendAlfrescoPathStatus").args()).subList(0, 2));
        }
    }

    /** A result per sensitive document in the chosen areas, with its owner and who may read it; progress ends at 100%. */
    @Test
    void searchReportsSensitiveDocumentsWithOwnerAndPermissions() throws Exception {
        try (JobHarness agent = connected()) {
            // Card numbers plus a confidential keyword, searched in sites, shared and user homes
            // but not the guest home.
            agent.send(new SearchCommand(new UnifiedSearchConfiguration(search(List.of(), List.of(), "CREDIT_CARD", "KEYWORDconfidential")
                    .getCommonFilter(), null, null, areas(true, true, true, false), null, null)), "s1");
            // Awaiting RUNNING before DONE checks that the job passes through both states in that
            // order.
            agent.await("s1", JobState.RUNNING);
            Progress p = agent.await("s1", JobState.DONE).progress();
            Map<String, String> found = new TreeMap<>();
            for (BaseResult r : agent.drain()) {
                SearchResult sr = (SearchResult) r;
                // Cutting the link from "nodeRef=" onward drops the node id, which is not fixed,
                // so only the page part is compared.
                found.put(sr.getFilePath(), sr.getOwner() + " | " + sr.getLink().replaceAll("nodeRef=.*", ""));
                // one permission a principal of the ACL: the area's, and the administrator's
                assertTrue(sr.getPermissions().contains("admin (admin@example.test )") && sr.getPermissions().contains(
                        Map.of("/Shared/minutes.txt", "Company Wide", REFUNDS, "Groups: site_finance").getOrDefault(sr.getFilePath(), "ann (ann@example.test )")),
                        sr.getPermissions());
            }
            // Site documents link through site/finance/document-details; the others link to
            // document-details directly.
            String url = "http://127.0.0.1:" + port + "/share/page/";
            assertEquals(Map.of("/Shared/minutes.txt", "admin | " + url + "document-details?", "/User Homes/ann/notes.txt",
                    "ann | " + url + "document-details?", REFUNDS, "admin | " + url + "site/finance/document-details?"), found);
            // Six files are counted in the chosen areas, three of them match, and the final
            // progress guess is 100.
            assertEquals(List.of(6L, 100), List.of(p.getTotalFiles(), p.getPercentageCompleteGuess()));
        }
    }

    /** Knowledge base: the text of every document; retrieval: the content of the matching ones. */
    @Test
    void knowledgeBaseAndRetrievalReadTheDocuments() throws Exception {
        EmbeddedSearchCommand kb = new EmbeddedSearchCommand();
        // The field named config, declared in SearchCommand, is set by reflection on the new
        // EmbeddedSearchCommand.
        Field config = SearchCommand.class.getDeclaredField("config");
        config.setAccessible(true);
        // An empty filter searching only shared and the guest home, so every document there is
        // expected, whether it matches or not.
        config.set(kb, new UnifiedSearchConfiguration(new SearchFilterCommon(), null, null, areas(false, true, false, true), null, null));
        try (JobHarness agent = connected()) {
            agent.send(kb, "k1");
            // Collectors.toMap throws on a duplicate path, so each document must arrive exactly
            // once. Texts are compared after uncompressing and trimming.
            assertEquals(Map.of("/Guest Home/welcome.txt", "Welcome, guest.", "/Shared/menu.txt", "Canteen menu for the week.",
                    "/Shared/minutes.txt", "Board minutes, confidential: merger talks."), agent.resultsUntilDone("k1").stream()
                    .collect(Collectors.toMap(BaseResult::getFilePath, r -> ((EmbeddingResult) r).uncompress().trim())));
            // A retrieval with an empty first argument returns the full content of the card-number
            // matches only, from all areas.
            agent.send(new RetrievalSearchCommand("", everywhere("CREDIT_CARD")), "r1");
            assertEquals(Map.of("/User Homes/ann/notes.txt", "My card: 5555 5555 5555 4444, expires 12/29.\n",
                    REFUNDS, "Refund to customer card 4532 0151 1283 0366 approved.\n"), agent.resultsUntilDone("r1").stream()
                    .collect(Collectors.toMap(BaseResult::getFilePath, r -> new String(((RetrievalResult) r).getContent(), StandardCharsets.UTF_8))));
        }
    }

    /** Unchanged while the document still matches; resolved once its content drops the match. */
    @Test
    void confirmResolvesOnceTheContentChanges() throws Exception {
        try (JobHarness agent = connected()) {
            SearchResult sr = found(agent, REFUNDS);
            agent.send(confirm(sr), "c1");
            // While the content still matches, the first match's status and reason read "FOUND
            // NOT_REDACTED".
            assertEquals("FOUND NOT_REDACTED", status(agent.resultsUntilDone("c1")));
            // Replaces the document's content with text that has no card number.
            host.put(REFUNDS, "Refund approved, card details removed.".getBytes(), true);
            // The same ConfirmCommand is sent again. Only the repository content has changed.
            agent.send(confirm(sr), "c2");
            assertEquals("CONFIRMED_RESOLVED REDACTED", status(agent.resultsUntilDone("c2")));
        }
    }

    private static String status(List<BaseResult> results) {
        // Reads the first match of the first result, and throws if either list is empty.
        var pm = ((ConfirmResult) results.get(0)).getResults().get(0);
        return pm.getStatus() + " " + pm.getResultStatusReason();
    }

    /** Tag, aspect and copy, then move, each seen on the repository, and gone again after the undo. */
    @Test
    void actionsChangeTheRepositoryAndUndoRestoresIt() throws Exception {
        // Three actions run in one command: a tag, an aspect and a copy to the Review folder.
        ActionCollection three = actions(ActionType.ALFRESCO_TAG, "Sensitive");
        three.addAction(new Action(ActionType.ALFRESCO_ASPECT, "P:standin:sensitive", "aspect"));
        three.addAction(new Action(ActionType.ALFRESCO_COPY, REVIEW, "copy"));
        // The node id is read before the agent runs, because host.tags is keyed by id.
        String id = doc(REFUNDS).getId();
        try (JobHarness agent = connected()) {
            agent.send(act(REFUNDS, three, ActionVerb.PERFORM, "a1"), "a1");
            agent.await("a1", JobState.DONE);
            // The tag is given as "Sensitive" and stored as "sensitive".
            assertEquals(List.of("sensitive"), host.tags.get(id));
            // The aspect shows up as a CMIS secondary object type on the document.
            assertEquals(List.of("P:standin:sensitive"), doc(REFUNDS).getProperty("cmis:secondaryObjectTypeIds").getValues());
            // The copy has the same content length as the source document.
            assertEquals(doc(REFUNDS).getContentStreamLength(), doc(REVIEW + "/refunds.txt").getContentStreamLength());
            // run again, the copy is not made a second time
            agent.send(act(REFUNDS, three, ActionVerb.PERFORM, "a1"), "a1");
            agent.await("a1", JobState.DONE);
            agent.send(act(REFUNDS, three, ActionVerb.UNDO, "u1"), "u1");
            agent.await("u1", JobState.DONE);
            // After the undo the tag list is empty rather than null, and the aspect list is empty
            // as well.
            assertEquals(List.of(), host.tags.get(id));
            assertEquals(List.of(), doc(REFUNDS).getProperty("cmis:secondaryObjectTypeIds").getValues());
            // The undo deletes the copy from Review.
            assertFalse(exists(REVIEW + "/refunds.txt"));

            ActionCollection move = actions(ActionType.ALFRESCO_MOVE, REVIEW);
            agent.send(act(REFUNDS, move, ActionVerb.PERFORM, "a2"), "a2");
            agent.await("a2", JobState.DONE);
            // After the move the document's only path is in Review.
            assertEquals(List.of(REVIEW + "/refunds.txt"), doc(REVIEW + "/refunds.txt").getPaths());
            agent.send(act(REFUNDS, move, ActionVerb.UNDO, "u2"), "u2");
            agent.await("u2", JobState.DONE);
            // Undoing the move puts the document back at its old path and leaves nothing in
            // Review.
            assertEquals(List.of(true, false), List.of(exists(REFUNDS), exists(REVIEW + "/refunds.txt")));
        }
    }

    /**
     * Any exception other than CmisObjectNotFoundException propagates and fails the test.
     */
    private boolean exists(String path) {
        try {
            doc(path);
            return true;
        } catch (org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException ex) {
            return false;
        }
    }

    /** A search's automatic actions are performed on what it finds, and the copies it makes are not searched. */
    @Test
    void searchPerformsItsAutomaticActions() throws Exception {
        UnifiedSearchConfiguration config = everywhere("CREDIT_CARD");
        ActionCollection actions = actions(ActionType.ALFRESCO_TAG, "card");
        actions.addAction(new Action(ActionType.ALFRESCO_COPY, REVIEW, "copy"));
        // With apply-automatically on, the search itself carries out the tag and the copy on every
        // match.
        actions.setApplyAutomatically(true);
        // The actions go on the common filter of the same config that the search is sent with.
        config.getCommonFilter().setActions(actions);
        try (JobHarness agent = connected()) {
            agent.send(new SearchCommand(config), "s2");
            // Only the two original documents are reported. The copies made in Review during the
            // search produce no results.
            assertEquals(List.of(REFUNDS, "/User Homes/ann/notes.txt"),
                    agent.resultsUntilDone("s2").stream().map(BaseResult::getFilePath).sorted().toList());
            for (String path : List.of(REFUNDS, "/User Homes/ann/notes.txt", "/Sites/finance/documentLibrary/budget.txt")) {
                // A document that did not match has no entry in host.tags at all, so it is
                // expected as null, not as an empty list.
                assertEquals(path.contains("budget") ? null : List.of("card"), host.tags.get(doc(path).getId()), path);
            }
            assertTrue(exists(REVIEW + "/notes.txt") && exists(REVIEW + "/refunds.txt"));
        }
    }

    /** The deferred form is performed while the document still matches, and not once it is resolved. */
    @Test
    void deferredActionIsPerformedOnlyWhileTheDocumentMatches() throws Exception {
        try (JobHarness agent = connected()) {
            // The search result supplies the confirm data the deferred command carries.
            SearchResult sr = found(agent, REFUNDS);
            String id = doc(REFUNDS).getId();
            agent.send(deferred(sr, "later"), "d1");
            agent.await("d1", JobState.DONE);
            // While the document still matches, the deferred tag is added.
            assertEquals(List.of("later"), host.tags.get(id));
            // The new content drops the card number, so the next confirm finds the match resolved.
            host.put(REFUNDS, "Refund approved.".getBytes(), true);
            agent.send(deferred(sr, "too-late"), "d2");
            agent.await("d2", JobState.DONE);
            // The second deferred command leaves the tags unchanged, because its confirm step
            // finds the document resolved.
            assertEquals(List.of("later"), host.tags.get(id));
        }
    }

    private static DeferredActionCommand deferred(SearchResult sr, String tag) {
        // The tag text doubles as the task name. The command carries the confirm built from the
        // search result and the PERFORM_DEFERED verb.
        return new DeferredActionCommand(new ActionData(sr.getFilePath(), sr.getConfirmPath(), "", sr.getNamedArea()),
                actions(ActionType.ALFRESCO_TAG, tag), confirm(sr), 1L, ActionVerb.PERFORM_DEFERED, tag, List.of(), "deviceId");
    }

    /**
     * A document added or changed in a watched area gives a result, one in another area none, one from before the start
     * none, also when an ignored entry (a surf-config page) is the newest; cancel ends it.
     */
    @Test
    void protectReportsDocumentsAddedOrChangedUntilCancelled() throws Exception {
        // Written before protect starts, so it must not be reported.
        host.put("/Shared/old.txt", "card 4111 1111 1111 1111".getBytes(), true);
        // A surf-config page, which is the ignored entry, becomes the newest entry before the job
        // starts.
        host.put("/sites/surf-config/pages/user/admin/p.xml", "<page/>".getBytes(), true);
        try (JobHarness agent = connected()) {
            // Watches sites and shared only, so a change under user homes must give no result.
            agent.send(new RTCommand(new RTSearchConfiguration(search(List.of(), List.of(), "CREDIT_CARD").getCommonFilter(), null, null,
                    areas(true, true, false, false), null, null)), "p1");
            agent.await("p1", JobState.RUNNING);
            Thread.sleep(2000); // the monitor reads the newest entry before new0 is added
            BaseResult first = null;
            for (int i = 0; i < 30 && first == null; i++) { // until the audit log is read
                // Each attempt adds a new file, new0 through new29, so a later file can be
                // reported even if the first was written before the monitor's baseline.
                host.put("/Shared/new" + i + ".txt", "paid by card 4111 1111 1111 1111".getBytes(), true);
                // Waits at most one second per attempt, for at most about thirty seconds in all.
                first = agent.results.poll(1, TimeUnit.SECONDS);
            }
            assertNotNull(first, "no result for a new document");
            assertTrue(first.getFilePath().startsWith("/Shared/new"), first.getFilePath());
            // The user homes area is not watched, so this change must give nothing.
            host.put("/User Homes/ann/todo.txt", "card 4012888888881881".getBytes(), true);
            // The watched sites area changes, and this is the result expected next.
            host.put("/Sites/finance/documentLibrary/budget.txt", "budget card 5555555555554444".getBytes(), true);
            BaseResult changed;
            // Skips any further results for the /Shared/new files that the loop created, up to 30
            // seconds per poll, until a different path arrives or the queue stays empty.
            while ((changed = agent.results.poll(30, TimeUnit.SECONDS)) != null && changed.getFilePath().startsWith("/Shared/new")) {
            }
            assertNotNull(changed, "no result for a changed document");
            assertEquals("/Sites/finance/documentLibrary/budget.txt", changed.getFilePath());
            // The job ends only when the cancel event is posted, and then its state must become
            // CANCELLED.
            EventBus.eventBus.post(new CancelJobEvent("p1"));
            agent.await("p1", JobState.CANCELLED);
        }
    }
}
