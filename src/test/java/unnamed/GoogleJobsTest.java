/*
 * Starts a GoogleStandIn server over a temporary copy of the fixture tree, then drives Drive,
 * Gmail and Calendar jobs through JobHarness and checks both the results and what the server
 * records: file lines, mailboxes, sent mail and its request log. The server, the copied data and
 * its key are static and shared by every test, so start must run first and stop returns
 * SettingsFile to endpoint credentials and device type. Most tests obtain an agent from agent(),
 * which posts the credentials and waits until they are stored, then send commands under task names
 * and collect results until the job ends. Tests that add or edit fixture files wait until the
 * server reflects the change and delete those files in finally, so later tests see the original
 * set. Search configurations are built by mail() and by drive() on top of it, and confirm and
 * action commands are rebuilt from a SearchResult.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.zenrelix.ascema.core.events.AlertEvent;
import com.zenrelix.ascema.core.events.CancelJobEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.GetCloudUsersEvent;
import com.zenrelix.ascema.core.events.GetGoogleDriveLabelsEvent;
import com.zenrelix.ascema.core.events.SetCloudSettingsEvent;
import com.zenrelix.ascema.core.events.TestCloudSettingsEvent;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.endpointcommon.domain.AlertMsg;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmResult;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.EmbeddedSearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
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
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.EndpointSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.GoogleSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTEndpointSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;
import com.zenrelix.ascema.indexingcommon.endpoint.google.GoogleDriveLabel;
import com.zenrelix.ascema.indexingcommon.endpoint.o365.CloudEmailAlertConfig;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.google.GoogleStandIn;

/**
 * The Google Drive, Gmail and Calendar jobs, sent as the server sends them and run as AppComponents wires them, against
 * the stand-in Google Workspace started here on a copy of stubs/google-data.
 */
class GoogleJobsTest {

    /**
     * Because the field is static, JUnit supplies one directory for the whole class; it holds the
     * data copy, key.json and the other.json written by the credentials test.
     */
    @TempDir
    static Path dir;
    /**
     * The copy the server serves; tests write, edit and delete files here to change what the
     * server reports.
     */
    static Path data;
    /**
     * Created once in start and closed in stop; tests read its files, mailboxes, sent list and
     * request log, and send it console commands.
     */
    static GoogleStandIn google;
    /**
     * The contents of key.json after the server has started; agent() passes it as the credential
     * and waits until SettingsFile holds this exact value.
     */
    static String key;

    /**
     * The fixture tree is copied before the server starts, so writes made by the server and by
     * tests never reach the checked-in stubs.
     */
    @BeforeAll
    static void start() throws Exception {
        data = dir.resolve("data");
        // Files.walk lists a directory before its contents, so each target directory exists before
        // any file is copied into it; the walk is closed by try-with-resources.
        try (Stream<Path> all = Files.walk(Path.of("stubs/google-data"))) {
            for (Path p : all.toList()) {
                // The relative path is resolved as a string under data; the root itself
                // relativizes to an empty path and maps to data, e.g.
                // stubs/google-data/alice/drive/cards.txt becomes data/alice/drive/cards.txt.
                Path to = data.resolve(Path.of("stubs/google-data").relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
        google = new GoogleStandIn(0, data, dir.resolve("key.json"));
        // key.json is read only after the server has been constructed, which is when the test
        // expects it to exist.
        key = Files.readString(dir.resolve("key.json"));
    }

    @AfterAll
    static void stop() {
        // SettingsFile is a singleton, and agent() leaves Google credentials and the GOOGLE device
        // type in it, so both are reset after the server is closed.
        google.close();
        SettingsFile.getInstance().setCloudCredentials(CloudCredentials.createForEndpoint());
        SettingsFile.getInstance().setDeviceType(DeviceType.ENDPOINT);
    }

    /**
     * Domain, service account, admin address and key; the key is a parameter so the credentials
     * test can offer a key the server does not accept while keeping every other field the same.
     */
    static CloudCredentials creds(String key) {
        return CloudCredentials.createForGoogle("example.com", "scanner@standin.iam.gserviceaccount.com", "ada@example.com", key);
    }

    /** An agent that holds the stand-in's key, as after SET_CLOUD_CREDENTIALS. */
    static JobHarness agent() throws Exception {
        // The harness is created before the event is posted, so it is in place when the connection
        // status call arrives.
        JobHarness agent = new JobHarness();
        EventBus.eventBus.post(new SetCloudSettingsEvent(creds(key), true, DeviceType.ENDPOINT));
        // The first argument of the recorded status call must report success; otherwise the SET
        // was refused and no later job could reach the server.
        assertTrue(((ConnectionStatus) agent.call("send3rdPartyConnectionStatus").args()[0]).isStatus());
        // The wait compares the stored second password with this key, so credentials left by an
        // earlier agent are not mistaken for this one.
        until("credentials stored", () -> SettingsFile.getInstance().getCloudCredentials().filter(c -> key.equals(c.getPwd2())).isPresent());
        return agent;
    }

    static void until(String what, BooleanSupplier done) throws InterruptedException {
        // At most 300 checks with 100 ms apart, about 30 seconds; the supplier may run many times,
        // so it must have no side effects.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        // A final check after the loop lets a condition met during the last sleep still pass, and
        // on failure the label becomes the assertion message.
        assertTrue(done.getAsBoolean(), what);
    }

    /** Drive of the given users (all when none), Docs, Sheets and Slides, .txt files. */
    static UnifiedSearchConfiguration drive(String... users) {
        // Built from mail() so both share the pattern, the txt extension, the Docs, Sheets and
        // Slides flags and the user selection; only the mail and drive switches differ.
        UnifiedSearchConfiguration c = mail(users);
        c.getGoogle().setSearchMail(false);
        c.getGoogle().setSearchDrives(true);
        return c;
    }

    /** Gmail of the given users (all when none), .txt attachments. */
    static UnifiedSearchConfiguration mail(String... users) {
        SearchFilterCommon common = new SearchFilterCommon();
        // The one pattern all tests match on is CREDIT_CARD, so each file, message or event
        // reported below contains a card number and the ones without it are absent.
        common.addPattern("CREDIT_CARD", "card", Confidence.LOW, 1, PatternContextWords.empty());
        common.setExtensions(Set.of("txt"));
        GoogleSearchConfiguration g = new GoogleSearchConfiguration();
        g.setSearchMail(true);
        g.setSearchGoogleDocs(true);
        g.setSearchGoogleSpreadSheet(true);
        g.setSearchGooglePresentation(true);
        // Without users, the configuration's own all-users and all-groups settings stay; with
        // users, groups are cleared so only those users are searched, and a test may add groups
        // back afterwards.
        if (users.length > 0) {
            g.setSearchAllUsers(false);
            // Each CloudUser takes the address for its first three fields, so a user is named the
            // same way in every field.
            g.setSpecificUsers(Stream.of(users).map(u -> new CloudUser(u, u, u, "example.com")).collect(Collectors.toSet()));
            g.setSearchAllGroups(false);
            g.setSpecificGroups(Set.of());
        }
        // Only the common filter, an empty endpoint configuration and the Google configuration are
        // supplied; the three null slots stay unset.
        return new UnifiedSearchConfiguration(common, new EndpointSearchConfiguration(List.of(), List.of(), false, false), null, null, null, g);
    }

    static Map<String, SearchResult> search(JobHarness agent, UnifiedSearchConfiguration config, String task) throws Exception {
        // Results are keyed by path, with Drive paths, which start with GDrive/, used alone, and
        // mail and calendar paths followed by |subPath, because one message or event gives several
        // results, e.g. one for the body and one per attachment.
        agent.send(new SearchCommand(config), task);
        // A TreeMap keeps the keys sorted, so iteration order is stable; a later result with the
        // same key replaces the earlier one.
        Map<String, SearchResult> found = new TreeMap<>();
        agent.resultsUntilDone(task).forEach(r -> found.put(r.getFilePath() + (r.getFilePath().startsWith("GDrive/") ? "" : "|" + r.getSubPath()),
                (SearchResult) r));
        return found;
    }

    /** The stand-in's line for one Drive file: id, owner, path, version, sharing, labels. */
    static String file(String owner, String path) {
        // The path must appear between spaces, so cards.txt does not match a longer name ending in
        // it; when no line matches, fail ends the test and names the path.
        return google.files(owner).stream().filter(l -> l.contains(" " + path + " ")).findFirst().orElseGet(() -> fail(path));
    }

    static ConfirmCommand confirm(SearchResult sr) {
        // Copies the job, device, matches and area of the search result, so the confirm checks the
        // same file or part against the matches found then.
        return new ConfirmCommand(sr.getJobId(), new String[0], sr.getDeviceId(), List.copyOf(sr.getResults()),
                sr.getFilePath(), sr.getSubPath(), sr.getConfirmPath(), sr.getNamedArea());
    }

    static ActionData paths(SearchResult sr) {
        // Identifies the target of an action by the result's file path, confirm path, actionable
        // id and named area.
        return new ActionData(sr.getFilePath(), sr.getConfirmPath(), sr.getActionableId(), sr.getNamedArea());
    }

    static ActionCollection actions(ActionType type, String value) {
        // One action whose name is the action type's name.
        ActionCollection a = new ActionCollection();
        a.addAction(new Action(type, value, type.name()));
        return a;
    }

    static void act(JobHarness agent, SearchResult sr, ActionType type, String value, ActionVerb verb, String template) throws Exception {
        // The task name joins template and verb, e.g. t-any-PERFORM and t-any-UNDO, so a perform
        // and its undo are tracked as separate tasks.
        String task = template + "-" + verb;
        agent.send(new ActionsCommand(paths(sr), actions(type, value), verb, template, List.of(), "did"), task);
        // Waiting for DONE makes the following assertion read the server after the action has been
        // applied.
        agent.await(task, JobState.DONE);
    }

    /** TEST_CLOUD_CREDENTIALS: the stand-in's key connects, a key it does not know does not; SET stores it. */
    @Test
    void credentialsAreTestedAndSet() throws Exception {
        // Gives the test a second well-formed key, one that the connection test below refuses.
        google.console("newkey " + dir.resolve("other.json"));
        // This harness is closed before agent() creates another, so the SET part below starts with
        // a fresh harness.
        try (JobHarness agent = new JobHarness()) {
            EventBus.eventBus.post(new TestCloudSettingsEvent(creds(Files.readString(dir.resolve("other.json")))));
            ConnectionStatus refused = (ConnectionStatus) agent.call("send3rdPartyConnectionStatus").args()[0];
            assertFalse(refused.isStatus());
            // The refusal reason is compared word for word, so changing that message text breaks
            // this assertion.
            assertEquals("failed to fetch users - domain might be wrong?", refused.getStatusReason());
            google.console("quota 1"); // the admin lookup right after the user list is answered 429, then backed off from
            try {
                EventBus.eventBus.post(new TestCloudSettingsEvent(creds(key)));
                assertTrue(((ConnectionStatus) agent.call("send3rdPartyConnectionStatus").args()[0]).isStatus());
            } finally {
                google.console("quota 0");
            }
        }
        try (JobHarness agent = agent()) {
            // The SET event carries DeviceType.ENDPOINT, yet the stored type must be GOOGLE once
            // Google credentials are set.
            assertEquals(DeviceType.GOOGLE, SettingsFile.getInstance().getDeviceType());
        }
    }

    /** GET_CLOUD_USERS and GET_CLOUD_ITEMS GOOGLE_DRIVE_LABELS, answered by the running monitor. */
    @Test
    @SuppressWarnings("unchecked")
    void monitorAnswersUsersGroupsAndLabels() throws Exception {
        try (JobHarness agent = agent()) {
            // The setCloudUsers call carries the users as its first argument and the groups as its
            // second.
            Object[] users = agent.ask(new GetCloudUsersEvent(), "setCloudUsers").args();
            // Users are compared as a set of addresses because their order is not part of the
            // check; the group list must hold exactly one entry.
            assertEquals(Set.of("ada@example.com", "alice@example.com", "bob@example.com"),
                    ((Set<CloudUser>) users[0]).stream().map(CloudUser::getEmail).collect(Collectors.toSet()));
            assertEquals(List.of("Finance Team"), ((Set<CloudGroup>) users[1]).stream().map(CloudGroup::getDisplayName).toList());
            List<GoogleDriveLabel> labels = (List<GoogleDriveLabel>) agent.ask(new GetGoogleDriveLabelsEvent(), "sendGoogleLabels").args()[0];
            // Label titles are compared as a list, so the order in which the server returns them
            // matters.
            assertEquals(List.of("Sensitivity", "Retention"), labels.stream().map(l -> l.getProperties().get("title")).toList());
            // The fields property is a JSON string, so the selection choice is found by its text.
            assertTrue(labels.get(0).getProperties().get("fields").contains("\"id\":\"secret\",\"displayName\":\"Secret\""));
        }
    }

    /** UNIFIED_SEARCH of Drive: every user's and group's files, then only some users' and groups'. */
    @Test
    void driveSearchReportsFilesOfAllOrSpecificUsersAndGroups() throws Exception {
        try (JobHarness agent = agent()) {
            Map<String, SearchResult> all = search(agent, drive(), "s-all");
            // Native Docs, Sheets and Slides appear without an extension; notes.txt, which the
            // knowledge-base test shows exists, is absent because it holds no card.
            assertEquals(Set.of("GDrive/alice@example.com/cards.txt", "GDrive/alice@example.com/Projects/plan", "GDrive/bob@example.com/budget",
                    "GDrive/bob@example.com/pitch", "GDrive/finance@example.com/ledger.txt"), all.keySet());
            SearchResult cards = all.get("GDrive/alice@example.com/cards.txt");
            assertEquals("alice@example.com", cards.getOwner());
            // cards.txt is shared with anyone, as the permission test shows, and that grant is
            // reported as Public Access.
            assertTrue(cards.getPermissions().contains("Public Access"), cards.getPermissions());

            UnifiedSearchConfiguration some = drive("bob@example.com");
            // This replaces the empty group set drive() chose; with all-groups still off, only
            // this group's files are added to the one user's.
            some.getGoogle().setSpecificGroups(Set.of(new CloudGroup("Finance Team", "finance@example.com", "finance@example.com", "example.com")));
            assertEquals(Set.of("GDrive/bob@example.com/budget", "GDrive/bob@example.com/pitch", "GDrive/finance@example.com/ledger.txt"),
                    search(agent, some, "s-some").keySet());
        }
    }

    /** KNOWLEDGEBASE_SEARCH gives an embedding per file, RETRIEVAL the file's content. */
    @Test
    void knowledgeBaseAndRetrievalOfDriveFiles() throws Exception {
        try (JobHarness agent = agent()) {
            EmbeddedSearchCommand kb = new EmbeddedSearchCommand();
            // The command is built empty and its config, a field declared on SearchCommand, is set
            // by reflection, so renaming that field breaks this test.
            Field config = SearchCommand.class.getDeclaredField("config");
            config.setAccessible(true);
            config.set(kb, drive("alice@example.com"));
            agent.send(kb, "kb");
            // Unlike a search, the knowledge base returns notes.txt too: each file gets an
            // embedding whether or not it matches.
            assertEquals(Set.of("GDrive/alice@example.com/cards.txt", "GDrive/alice@example.com/notes.txt", "GDrive/alice@example.com/Projects/plan"),
                    agent.resultsUntilDone("kb").stream().map(BaseResult::getFilePath).collect(Collectors.toSet()));

            // Retrieval returns each file's content, keyed by path in the map below.
            agent.send(new RetrievalSearchCommand("", drive("alice@example.com")), "r");
            Map<String, byte[]> content = agent.resultsUntilDone("r").stream()
                    .collect(Collectors.toMap(BaseResult::getFilePath, r -> ((RetrievalResult) r).getContent()));
            // A .txt file comes back byte for byte as in the fixture copy.
            assertArrayEquals(Files.readAllBytes(data.resolve("alice/drive/cards.txt")), content.get("GDrive/alice@example.com/cards.txt"));
            assertEquals("PK", new String(content.get("GDrive/alice@example.com/Projects/plan"), 0, 2)); // exported as .docx
        }
    }

    /** CONFIRM of a Drive result: unchanged, then resolved once the file no longer holds the card. */
    @Test
    void confirmIsUnchangedThenResolvedAfterTheFileChanges() throws Exception {
        // Written before the agent starts; the wait below makes sure the server lists it before
        // the search runs.
        Path f = Files.writeString(data.resolve("alice/drive/confirm.txt"), "card 4111 1111 1111 1111");
        try (JobHarness agent = agent()) {
            until("file seen", () -> google.files("alice").stream().anyMatch(l -> l.contains(" confirm.txt ")));
            SearchResult sr = search(agent, drive("alice@example.com"), "s-c").get("GDrive/alice@example.com/confirm.txt");
            agent.send(confirm(sr), "c1");
            assertEquals(ResultStatus.FOUND, ((ConfirmResult) agent.resultsUntilDone("c1").get(0)).getResults().get(0).getStatus());
            // The server line includes the file's version, so comparing it with this copy shows
            // when the edit has been picked up.
            String before = file("alice", "confirm.txt");
            Files.writeString(f, "no card now");
            until("change seen", () -> !file("alice", "confirm.txt").equals(before));
            // The original result is sent again, so the confirm checks the changed file against
            // the matches found before the edit.
            agent.send(confirm(sr), "c2");
            assertEquals(ResultStatus.CONFIRMED_RESOLVED,
                    ((ConfirmResult) agent.resultsUntilDone("c2").get(0)).getResults().get(0).getStatus());
        } finally {
            Files.delete(f);
        }
    }

    /** PERFORM_ACTIONS of the three permission actions, each seen on the file, then undone. */
    @Test
    void permissionActionsChangeSharingAndAreUndone() throws Exception {
        try (JobHarness agent = agent()) {
            Map<String, SearchResult> found = search(agent, drive("alice@example.com"), "s-p");
            SearchResult cards = found.get("GDrive/alice@example.com/cards.txt"), plan = found.get("GDrive/alice@example.com/Projects/plan");
            // The server writes sharing as kind:target/role, comma-separated, in the order the
            // grants were added.
            String sharedCards = "shared: anyone/reader,domain:example.com/reader", sharedPlan = "shared: domain:example.com/reader,user:bob@example.com/writer";
            assertTrue(file("alice", "cards.txt").contains(sharedCards));
            act(agent, cards, ActionType.GOOGLE_DRIVE_REMOVE_ANYONE, "", ActionVerb.PERFORM, "t-any");
            // Removing the anyone grant leaves only the domain grant, and the undo appends anyone
            // at the end, which is why the order changes.
            assertTrue(file("alice", "cards.txt").endsWith("shared: domain:example.com/reader"), file("alice", "cards.txt"));
            act(agent, cards, ActionType.GOOGLE_DRIVE_REMOVE_ANYONE, "", ActionVerb.UNDO, "t-any");
            assertTrue(file("alice", "cards.txt").contains("shared: domain:example.com/reader,anyone/reader"));

            act(agent, cards, ActionType.GOOGLE_DRIVE_REMOVE_DOMAIN, "", ActionVerb.PERFORM, "t-dom");
            // Removing the domain grant also drops the anyone grant, leaving an empty list, so the
            // undo restores both and the pattern accepts either order.
            assertTrue(file("alice", "cards.txt").endsWith("shared: "), file("alice", "cards.txt"));
            act(agent, cards, ActionType.GOOGLE_DRIVE_REMOVE_DOMAIN, "", ActionVerb.UNDO, "t-dom");
            assertTrue(file("alice", "cards.txt").matches(".*shared: (domain:example.com/reader,anyone/reader|anyone/reader,domain:example.com/reader)"));

            // The server lists the native document as plan.gdoc while the result path is
            // Projects/plan; restricting to the owner removes the domain and user grants, and the
            // undo restores the exact original string.
            assertTrue(file("alice", "Projects/plan.gdoc").contains(sharedPlan));
            act(agent, plan, ActionType.GOOGLE_DRIVE_RESTRICT_TO_OWNER, "", ActionVerb.PERFORM, "t-own");
            assertTrue(file("alice", "Projects/plan.gdoc").endsWith("shared: "));
            act(agent, plan, ActionType.GOOGLE_DRIVE_RESTRICT_TO_OWNER, "", ActionVerb.UNDO, "t-own");
            assertTrue(file("alice", "Projects/plan.gdoc").contains(sharedPlan));
        }
    }

    static String label(String level) {
        // A sensitivity label with a SELECTION field level set to the given id and a TEXT field
        // note of the form "<level> file"; label("internal") appears on the server as
        // level=[internal], note=[internal file].
        return "{\"labelId\":\"sensitivity\",\"fields\":[{\"fieldId\":\"level\",\"fieldType\":\"SELECTION\",\"selectionValues\":[{\"id\":\"" + level
                + "\"}]},{\"fieldId\":\"note\",\"fieldType\":\"TEXT\",\"textValues\":[\"" + level + " file\"]}]}";
    }

    /** GOOGLE_DRIVE_LABEL: set on the file; an undo gives back the values the label had, or removes it. */
    @Test
    void labelActionSetsFieldsAndUndoRestoresEarlierValues() throws Exception {
        try (JobHarness agent = agent()) {
            SearchResult notes = search(agent, drive("alice@example.com"), "s-l").get("GDrive/alice@example.com/cards.txt");
            act(agent, notes, ActionType.GOOGLE_DRIVE_LABEL, label("internal"), ActionVerb.PERFORM, "t-l1");
            assertTrue(file("alice", "cards.txt").endsWith("labels: {sensitivity={level=[internal], note=[internal file]}}"));
            act(agent, notes, ActionType.GOOGLE_DRIVE_LABEL, label("secret"), ActionVerb.PERFORM, "t-l2");
            assertTrue(file("alice", "cards.txt").endsWith("labels: {sensitivity={level=[secret], note=[secret file]}}"));
            // Undos run in reverse order: undoing the second perform brings back the values from
            // before it, and undoing the first removes the label, since it had none before.
            act(agent, notes, ActionType.GOOGLE_DRIVE_LABEL, label("secret"), ActionVerb.UNDO, "t-l2");
            assertTrue(file("alice", "cards.txt").endsWith("labels: {sensitivity={level=[internal], note=[internal file]}}"));
            act(agent, notes, ActionType.GOOGLE_DRIVE_LABEL, label("internal"), ActionVerb.UNDO, "t-l1");
            assertFalse(file("alice", "cards.txt").contains("labels:"));
            // a note the label did not have yet is gone again after the undo
            act(agent, notes, ActionType.GOOGLE_DRIVE_LABEL, label("internal").replaceFirst(",\\{\"fieldId\":\"note\"[^}]*}", ""),
                    ActionVerb.PERFORM, "t-l3");
            act(agent, notes, ActionType.GOOGLE_DRIVE_LABEL, label("secret"), ActionVerb.PERFORM, "t-l4");
            act(agent, notes, ActionType.GOOGLE_DRIVE_LABEL, label("secret"), ActionVerb.UNDO, "t-l4");
            // The note that t-l4 added is gone after its undo, because the label had no note
            // before t-l4.
            assertTrue(file("alice", "cards.txt").endsWith("labels: {sensitivity={level=[internal]}}"), file("alice", "cards.txt"));
            // Removes the label again, so later tests find cards.txt without labels.
            act(agent, notes, ActionType.GOOGLE_DRIVE_LABEL, label("internal"), ActionVerb.UNDO, "t-l3");
        }
    }

    /** PERFORM_DEFERRED_ACTION: done while the file still matches, and undone; skipped once it is resolved. */
    @Test
    void deferredActionRunsOnlyWhileTheMatchesRemain() throws Exception {
        Path f = Files.writeString(data.resolve("alice/drive/deferred.txt"), "card 4111 1111 1111 1111");
        // A second file with a card, edited later so its deferred action finds nothing to act on.
        Files.writeString(data.resolve("alice/drive/resolved.txt"), "card 4111 1111 1111 1111");
        try (JobHarness agent = agent()) {
            // Waits for the second of the two files written.
            until("files seen", () -> google.files("alice").stream().anyMatch(l -> l.contains(" resolved.txt ")));
            for (String name : List.of("deferred.txt", "resolved.txt")) {
                // Each file is shared with anyone so that GOOGLE_DRIVE_REMOVE_ANYONE has a grant
                // to remove.
                google.console("share alice " + name + " anyone reader");
            }
            Map<String, SearchResult> found = search(agent, drive("alice@example.com"), "s-d");
            SearchResult sr = found.get("GDrive/alice@example.com/deferred.txt");
            for (ActionVerb verb : List.of(ActionVerb.PERFORM_DEFERED, ActionVerb.UNDO_DEFERED)) {
                // The command carries a confirm of the result, so the deferred action checks the
                // matches before it acts.
                agent.send(new DeferredActionCommand(paths(sr), actions(ActionType.GOOGLE_DRIVE_REMOVE_ANYONE, ""), confirm(sr), 1L, verb,
                        "t-def", List.of(), "did"), "d-" + verb);
                agent.await("d-" + verb, JobState.DONE);
                // One check for both verbs: after the perform the anyone grant is gone, after the
                // undo it is back.
                assertEquals(verb == ActionVerb.UNDO_DEFERED, file("alice", "deferred.txt").contains("anyone/reader"));
            }
            String before = file("alice", "resolved.txt");
            // The card is replaced before the deferred perform, so the confirm finds no match.
            Files.writeString(data.resolve("alice/drive/resolved.txt"), "no card");
            until("change seen", () -> !file("alice", "resolved.txt").equals(before));
            SearchResult resolved = found.get("GDrive/alice@example.com/resolved.txt");
            agent.send(new DeferredActionCommand(paths(resolved), actions(ActionType.GOOGLE_DRIVE_REMOVE_ANYONE, ""), confirm(resolved), 2L,
                    ActionVerb.PERFORM_DEFERED, "t-res", List.of(), "did"), "d-res");
            agent.await("d-res", JobState.DONE);
            // The grant remains, so the action was skipped for the resolved file.
            assertTrue(file("alice", "resolved.txt").contains("anyone/reader"));
        } finally {
            Files.delete(f);
            // Only the first file's path was kept in a variable, so the second is resolved again.
            Files.delete(data.resolve("alice/drive/resolved.txt"));
        }
    }

    /** PROTECT of Drive: a file added while it runs is reported; CANCEL_JOB ends it. */
    @Test
    void protectReportsAFileAddedWhileItRuns() throws Exception {
        GoogleSearchConfiguration g = drive("alice@example.com").getGoogle();
        // The Google part selects one user's Drive; the common filter is the same pattern and
        // extension filter drive() always builds.
        SearchFilterCommon common = drive().getCommonFilter();
        Path f = data.resolve("alice/drive/rt.txt");
        try (JobHarness agent = agent()) {
            // Counting first makes the wait below look only at requests made after the protect job
            // started.
            int before = google.requests.size();
            agent.send(new RTCommand(new RTSearchConfiguration(common, new RTEndpointSearchConfiguration(), null, null, null, g)), "p1");
            // A changes request for the user shows monitoring is running before the file is
            // written, so the file arrives as a change.
            until("changes polled", () -> google.requests.subList(before, google.requests.size()).stream()
                    .anyMatch(r -> r.startsWith("GET /drive/v3/changes as alice@example.com")));
            Files.writeString(f, "new card 5105 1051 0510 5100");
            // Protect results name the file by the owner's display name and file name, not by the
            // GDrive path a search uses.
            BaseResult r = agent.results.poll(30, TimeUnit.SECONDS);
            assertEquals(List.of(BaseResult.ResultType.RT_PROTECT_RESULT, "Alice Archer/rt.txt"), List.of(r.getResultType(), r.getFilePath()));
            EventBus.eventBus.post(new CancelJobEvent("p1"));
            // Cancelled through the event bus; the job must reach CANCELLED, not DONE.
            agent.await("p1", JobState.CANCELLED);
        } finally {
            // deleteIfExists, because a failure may come before the file was written.
            Files.deleteIfExists(f);
        }
    }

    /** The Drive query joins modified and created bounds with "and", so a search with both finds files. */
    @Test
    void driveSearchWithModifiedAndCreatedDates() throws Exception {
        UnifiedSearchConfiguration config = drive("alice@example.com");
        // Both a modified and a created lower bound are set, so the Drive query must contain both.
        config.getCommonFilter().setStartModifyDate(LocalDate.of(2000, 1, 1));
        config.getCommonFilter().setStartCreateDate(LocalDate.of(2000, 1, 1));
        try (JobHarness agent = agent()) {
            assertTrue(search(agent, config, "s-dates").containsKey("GDrive/alice@example.com/cards.txt"));
            // The request log must contain one query joining the two bounds with and.
            assertTrue(google.requests.stream().anyMatch(r -> r.contains("modifiedTime > '2000-01-01T") && r.contains("' and createdTime > '2000-01-01T")));
        }
    }

    // ---------------------------------------------------------------- Gmail and Calendar

    /** UNIFIED_SEARCH of mail and calendars: the message, attachment or event holding a card, in the date range. */
    @Test
    void mailAndCalendarSearchReportsMessagesAttachmentsAndEvents() throws Exception {
        // No users given, so every user's mail is searched, including the group address asserted
        // below.
        UnifiedSearchConfiguration config = mail();
        config.getGoogle().setSearchCalendar(true);
        config.getCommonFilter().setStartModifyDate(LocalDate.of(2026, 11, 17));
        try (JobHarness agent = agent()) {
            // Mail paths are user/folder/subject@time and event paths user/summary@start; the sub
            // path is an attachment name, Email Body, or for an event its summary or an attachment
            // name.
            assertEquals(Set.of("alice@example.com/Inbox/Invoice for November@2026-11-18T08:15:00Z|invoice.txt",
                    "finance@example.com/Inbox/Refund please@2026-11-20T10:00:00Z|Email Body",
                    "alice@example.com/Project review@2026-12-21T14:00:00.000Z|Project review",
                    "alice@example.com/Project review@2026-12-21T14:00:00.000Z|plan"), search(agent, config, "m-s").keySet());
            // The modified bound is sent as the Gmail after: operator in each user's message
            // query.
            assertTrue(google.requests.stream().anyMatch(r -> r.contains("/messages q=after:2026/11/17 as finance@example.com")));
        }
    }

    /** KNOWLEDGEBASE_SEARCH over mail: an embedding per message part; RETRIEVAL: the message itself, an event as iCalendar. */
    @Test
    void knowledgeBaseAndRetrievalOverMail() throws Exception {
        try (JobHarness agent = agent()) {
            EmbeddedSearchCommand kb = new EmbeddedSearchCommand();
            Field config = SearchCommand.class.getDeclaredField("config");
            config.setAccessible(true);
            config.set(kb, mail("alice@example.com"));
            agent.send(kb, "m-kb");
            // The regex keeps the text between the last slash and the last @, i.e. the subject:
            // user/Inbox/Invoice for November@time becomes Invoice for November.
            assertEquals(Set.of("Booking for the conference|Email Body", "Lunch on Friday|Email Body", "Invoice for November|Email Body",
                    "Invoice for November|invoice.txt"), agent.resultsUntilDone("m-kb").stream()
                    .map(r -> r.getFilePath().replaceAll(".*/(.*)@.*", "$1") + "|" + r.getSubPath()).collect(Collectors.toSet()));

            agent.send(new RetrievalSearchCommand("", mail("alice@example.com")), "m-r");
            List<BaseResult> got = agent.resultsUntilDone("m-r");
            RetrievalResult booking = (RetrievalResult) got.stream().filter(r -> r.getFilePath().contains("Booking")).findFirst().orElseThrow();
            // Retrieval returns one result per message, two here, not one per part as the
            // knowledge base does.
            assertEquals(2, got.size());
            assertTrue(new String(booking.getContent()).contains("company card 3782 822463 10005"));

            UnifiedSearchConfiguration calendar = mail("alice@example.com");
            // Mail is switched off and calendar on, so this retrieval returns only events.
            calendar.getGoogle().setSearchMail(false);
            calendar.getGoogle().setSearchCalendar(true);
            agent.send(new RetrievalSearchCommand("", calendar), "c-r");
            assertTrue(agent.resultsUntilDone("c-r").stream().anyMatch(r -> r.getSubPath().equals("Project review")
                    && new String(((RetrievalResult) r).getContent()).contains("SUMMARY:Project review")), "the event as iCalendar");
        }
    }

    /** CONFIRM of a mail and of a calendar result: unchanged, then resolved once the message and event change. */
    @Test
    void confirmOfMailAndCalendarResolvedAfterTheyChange() throws Exception {
        // Fixed number prefixes in the file name place this message after the fixture messages.
        Path eml = Files.writeString(data.resolve("alice/mail/90-confirm.eml"),
                "From: bob@example.com\nTo: alice@example.com\nSubject: Confirm me\nDate: Sat, 21 Nov 2026 10:00:00 +0000\n"
                // the card in the second attachment: each attachment is checked, not only the first
                + "Content-Type: multipart/mixed; boundary=\"b\"\n\n--b\nContent-Type: text/plain\n\nSee attached\n"
                + "--b\nContent-Type: text/plain; name=\"cover.txt\"\nContent-Disposition: attachment; filename=\"cover.txt\"\n\nCover\n"
                + "--b\nContent-Type: text/plain; name=\"card.txt\"\nContent-Disposition: attachment; filename=\"card.txt\"\n\ncard 4111 1111 1111 1111\n--b--\n");
        // An event with the card in its description, found by the calendar search.
        Path ics = Files.writeString(data.resolve("alice/calendar/confirm.ics"),
                "BEGIN:VCALENDAR\nBEGIN:VEVENT\nDTSTART:20261230T100000Z\nSUMMARY:Confirm me\nDESCRIPTION:card 4111 1111 1111 1111\nEND:VEVENT\nEND:VCALENDAR\n");
        UnifiedSearchConfiguration config = mail("alice@example.com");
        config.getGoogle().setSearchCalendar(true);
        try (JobHarness agent = agent()) {
            // The mailbox line ends with the subject, so the wait ends once the server lists the
            // new message.
            until("mail seen", () -> google.mailbox("alice").stream().anyMatch(m -> m.endsWith("Confirm me")));
            List<SearchResult> found = search(agent, config, "m-c").values().stream().filter(r -> r.getFilePath().contains("Confirm me")).toList();
            // Two results: the card.txt attachment of the message and the event.
            assertEquals(2, found.size());
            // Round 0 expects neither result to be resolved; the card is then replaced in both
            // files, and round 1 expects both resolved, where the replacement no longer changes
            // anything.
            for (int round = 0; round < 2; round++) {
                for (SearchResult sr : found) {
                    // The task name includes the round and the area type, so each of the four
                    // confirms is a distinct task.
                    agent.send(confirm(sr), "mc" + round + sr.getNamedArea().getCloudAreaType());
                    ResultStatus status = ((ConfirmResult) agent.resultsUntilDone("mc" + round + sr.getNamedArea().getCloudAreaType()).get(0))
                            .getResults().get(0).getStatus();
                    assertEquals(round == 1, status == ResultStatus.CONFIRMED_RESOLVED, sr.getFilePath() + " " + status);
                }
                Files.writeString(eml, Files.readString(eml).replace("card 4111 1111 1111 1111", "no card"));
                Files.writeString(ics, Files.readString(ics).replace("card 4111 1111 1111 1111", "no card"));
                TimeUnit.MILLISECONDS.sleep(1500); // the stand-in rescans every second
            }
        } finally {
            Files.delete(eml);
            Files.delete(ics);
        }
    }

    static String invoice() {
        // The server's mailbox line for this message ends with its subject and lists its labels in
        // brackets, as in [INBOX, UNREAD].
        return google.mailbox("alice").stream().filter(m -> m.endsWith("Invoice for November")).findFirst().orElseThrow();
    }

    /** GOOGLE_MAIL_LABEL: the label is made and set on the message, then taken off by the undo. */
    @Test
    void mailLabelActionIsSetAndUndone() throws Exception {
        try (JobHarness agent = agent()) {
            SearchResult sr = search(agent, mail("alice@example.com"), "m-l").values().stream()
                    .filter(r -> r.getFilePath().contains("Invoice")).findFirst().orElseThrow();
            act(agent, sr, ActionType.GOOGLE_MAIL_LABEL, "Sensitive", ActionVerb.PERFORM, "t-ml");
            // The new label is appended at the end of the message's label list.
            assertTrue(invoice().contains(", Sensitive]"), invoice());
            act(agent, sr, ActionType.GOOGLE_MAIL_LABEL, "Sensitive", ActionVerb.UNDO, "t-ml");
            assertFalse(invoice().contains("Sensitive"), invoice());
        }
    }

    /** PERFORM_DEFERRED_ACTION of the mail label, while the attachment still holds the card, and its undo. */
    @Test
    void deferredMailLabelIsSetAndUndone() throws Exception {
        try (JobHarness agent = agent()) {
            SearchResult sr = search(agent, mail("alice@example.com"), "m-d").values().stream()
                    .filter(r -> r.getFilePath().contains("Invoice")).findFirst().orElseThrow();
            for (ActionVerb verb : List.of(ActionVerb.PERFORM_DEFERED, ActionVerb.UNDO_DEFERED)) {
                agent.send(new DeferredActionCommand(paths(sr), actions(ActionType.GOOGLE_MAIL_LABEL, "Deferred"), confirm(sr), 3L, verb,
                        "t-md", List.of(), "did"), "md-" + verb);
                agent.await("md-" + verb, JobState.DONE);
                // After the perform the label is present, after the undo it is gone.
                assertEquals(verb == ActionVerb.PERFORM_DEFERED, invoice().contains("Deferred"), invoice());
            }
        }
    }

    /** ALERT with a cloud e-mail configuration: the monitor sends it through Gmail to the admin, copied to cc. */
    @Test
    void alertIsSentThroughGmail() throws Exception {
        CloudEmailAlertConfig cfg = new CloudEmailAlertConfig();
        cfg.setCcEmail("bob@example.com");
        // The user id here is what the assertion below expects to see in the sent record.
        cfg.setUsers(List.of(new CloudUser("Alice Archer", "alice@example.com", "alice-id", "example.com")));
        try (JobHarness agent = agent()) {
            int before = google.sent().size();
            // The alert may be posted again each second, up to 20 times; only the first new entry
            // in the sent list is checked.
            for (int i = 0; i < 20 && google.sent().size() == before; i++) { // until the monitor started with the credentials answers
                EventBus.eventBus.post(new AlertEvent(new AlertMsg("Card found", "A card was found"),
                        new ServerUIDetails("http://", "127.0.0.1", "8080", "/reports", "", "", "", "did"), cfg));
                TimeUnit.SECONDS.sleep(1);
            }
            String sent = google.sent().get(before);
            // The record starts with the admin address from creds, then the subject and body.
            assertTrue(sent.startsWith("ada@example.com 'Card found': A card was found"), sent);
            assertTrue(sent.contains("userId=alice-id"), sent);
            // The cc copy lands in that mailbox unread, in the inbox.
            assertTrue(google.mailbox("bob").stream().anyMatch(m -> m.endsWith("[INBOX, UNREAD] Card found")));
        }
    }

    /** PROTECT of mail and calendar: a message and an event added while it runs are reported; CANCEL_JOB ends it. */
    @Test
    void protectReportsAMessageAndAnEventAddedWhileItRuns() throws Exception {
        UnifiedSearchConfiguration config = mail("alice@example.com");
        config.getGoogle().setSearchCalendar(true);
        Path eml = data.resolve("alice/mail/91-rt.eml"), ics = data.resolve("alice/calendar/rt.ics");
        try (JobHarness agent = agent()) {
            int before = google.requests.size();
            agent.send(new RTCommand(new RTSearchConfiguration(config.getCommonFilter(), new RTEndpointSearchConfiguration(), null, null, null,
                    config.getGoogle())), "mp");
            // The regex accepts either Gmail history requests or primary calendar event requests
            // for the user; three of them show both are being polled before the new message and
            // event are written.
            until("history and events polled", () -> google.requests.subList(before, google.requests.size()).stream()
                    .filter(r -> r.matches("GET /(gmail/v1/users/\\d+/history|calendar/v3/calendars/primary/events) as alice.*")).count() >= 3);
            Files.writeString(eml, "From: bob@example.com\nTo: alice@example.com\nSubject: Live card\n\ncard 4111 1111 1111 1111\n");
            Files.writeString(ics, "BEGIN:VCALENDAR\nBEGIN:VEVENT\nDTSTART:20261230T100000Z\nSUMMARY:Live event\nDESCRIPTION:card 4111 1111 1111 1111\nEND:VEVENT\nEND:VCALENDAR\n");
            Set<String> got = new java.util.TreeSet<>();
            // Collects up to two results, each of which must be a protect result; a poll that
            // times out returns null and ends the loop, and the set check below then fails.
            for (BaseResult r; got.size() < 2 && (r = agent.results.poll(40, TimeUnit.SECONDS)) != null;) {
                assertEquals(BaseResult.ResultType.RT_PROTECT_RESULT, r.getResultType());
                // Only the last @ and what follows are removed, so the address in a mail path
                // survives: user/Inbox/Live card@time becomes user/Inbox/Live card.
                got.add(r.getFilePath().replaceAll("@[^@]*$", ""));
            }
            // The event is reported under the owner's display name, the message under the address
            // and folder.
            assertEquals(Set.of("Alice Archer/Live event", "alice@example.com/Inbox/Live card"), got);
            EventBus.eventBus.post(new CancelJobEvent("mp"));
            agent.await("mp", JobState.CANCELLED);
        } finally {
            // deleteIfExists, because either file may not have been written yet if the test failed
            // earlier.
            Files.deleteIfExists(eml);
            Files.deleteIfExists(ics);
        }
    }
}
