/*
 * Runs the agent's Office 365 jobs end to end. Before each test a GraphStandIn HTTP server starts
 * on a free port and serves a per-test temporary copy of the stubs/o365-data tree. Each test
 * connects an agent harness with credentials aimed at that server, sends commands and checks the
 * results; for sharing and category actions it reads the server's state back through its console.
 * Helpers build the search configuration (the areas, optionally one user and one group, and three
 * fixed patterns), gather results keyed by path, and turn a result into a confirm or action
 * command. Some tests edit files in the temporary tree between commands and expect later results
 * to reflect those edits.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.core.events.AlertEvent;
import com.zenrelix.ascema.core.events.CancelJobEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.GetCloudUsersEvent;
import com.zenrelix.ascema.core.events.GetMIPLabelsEvent;
import com.zenrelix.ascema.core.events.SetCloudSettingsEvent;
import com.zenrelix.ascema.core.events.TestCloudSettingsEvent;
import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.endpointcommon.domain.AlertMsg;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmResult;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.EmbeddedSearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.EmbeddingResult;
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
import com.zenrelix.ascema.endpointcommon.domain.clouditems.MIPLabel;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.EndpointSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.O365SearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTEndpointSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;
import com.zenrelix.ascema.indexingcommon.endpoint.o365.CloudEmailAlertConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.o365.GraphStandIn;

/**
 * The Office 365 OneDrive and SharePoint jobs, as the server sends them, against the Graph
 * stand-in started here on a free port with a copy of stubs/o365-data.
 */
class O365JobsTest {

    /**
     * JUnit injects a fresh directory for each test, so edits made by one test never reach the
     * stubs or another test.
     */
    @TempDir
    Path data;
    /**
     * Created in startGraph and stopped in stopGraph, so each test gets its own server and port.
     */
    private GraphStandIn graph;
    /**
     * Receives everything the server prints. console() resets it before each command, while
     * awaitConsole() scans whatever has built up since the last reset.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @BeforeEach
    void startGraph() throws Exception {
        // This relative path resolves against the working directory, so the tests must run from
        // the directory that holds stubs/.
        Path from = Paths.get("stubs/o365-data");
        // Files.walk yields the root first and each directory before its contents, so every target
        // directory exists before its files are copied. Files.copy on a directory only creates an
        // empty one there.
        try (Stream<Path> s = Files.walk(from)) {
            // Casting the method reference to Iterable lets the stream drive an enhanced for loop,
            // so the IOException from Files.copy propagates directly; a lambda passed to forEach
            // could not throw it.
            for (Path p : (Iterable<Path>) s::iterator) {
                // Relativizing the root gives an empty path that resolves to the temp directory
                // itself. REPLACE_EXISTING lets that copy succeed, because the directory already
                // exists and is empty.
                Files.copy(p, data.resolve(from.relativize(p).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Port 0 asks the server to pick a free port, which credentials() later reads through
        // graph.port(). The PrintStream autoflushes, so output reaches the buffer as it is
        // printed.
        graph = new GraphStandIn(data, 0, new PrintStream(console, true));
        graph.start();
    }

    @AfterEach
    void stopGraph() {
        graph.stop();
    }

    /**
     * Builds simple O365 credentials whose base URL is the server's local port plus a tenant path
     * segment, with a fixed application id and the given secret.
     */
    private CloudCredentials credentials(String secret) {
        return CloudCredentials.createSimple(DeviceType.O365, "http://127.0.0.1:" + graph.port() + "/contoso", "ascema-app", secret);
    }

    /** An agent started with O365 credentials stored as SET_CLOUD_CREDENTIALS stores them, its monitor running. */
    private JobHarness connected() throws Exception {
        // Credentials are stored through a first harness. Once it reports a successful connection
        // it is closed, and a fresh harness is returned, so callers get an agent that starts from
        // the already stored credentials.
        try (JobHarness agent = new JobHarness()) {
            EventBus.eventBus.post(new SetCloudSettingsEvent(credentials("app-secret-1"), true, DeviceType.ENDPOINT));
            // Fails setup at this point if the connection is refused, instead of letting a later
            // job fail for an unclear reason.
            assertTrue(((ConnectionStatus) agent.call("send3rdPartyConnectionStatus").args()[0]).isStatus());
        }
        return new JobHarness();
    }

    /** The areas named ("drives sites mail calendar teams chat notes"), for all users and groups or the one given. */
    static O365SearchConfiguration o365(String areas, String user, String group) {
        O365SearchConfiguration c = new O365SearchConfiguration();
        // Each flag is a plain substring test. For example, "drives sites" turns on exactly those
        // two areas and leaves the other five off.
        c.setSearchDrives(areas.contains("drives"));
        c.setSearchSites(areas.contains("sites"));
        c.setSearchMail(areas.contains("mail"));
        c.setSearchCalendar(areas.contains("calendar"));
        c.setSearchTeams(areas.contains("teams"));
        c.setSearchChat(areas.contains("chat"));
        c.setSearchNotes(areas.contains("notes"));
        // A null user leaves the user scope as the configuration was constructed. Otherwise the
        // search is narrowed to one CloudUser whose first and third fields are the given id and
        // whose other fields are empty.
        if (user != null) {
            c.setSearchAllUsers(false);
            c.setSpecificUsers(Set.of(new CloudUser(user, "", user, "")));
        }
        // Groups are handled the same way as users, one CloudGroup built from the given id.
        if (group != null) {
            c.setSearchAllGroups(false);
            c.setSpecificGroups(Set.of(new CloudGroup(group, "", group, "")));
        }
        return c;
    }

    /**
     * Each name is used as both key and value, at LOW confidence with a count of 1 and no context
     * words.
     */
    static SearchFilterCommon patterns(String... names) {
        SearchFilterCommon common = new SearchFilterCommon();
        for (String p : names) {
            common.addPattern(p, p, Confidence.LOW, 1, PatternContextWords.empty());
        }
        return common;
    }

    static UnifiedSearchConfiguration search(O365SearchConfiguration o365) {
        // Every search uses the same three patterns: credit card, a keyword, and a MIP label
        // pattern. The endpoint part has empty lists and both flags false, so only the O365 part
        // selects content, and the remaining configurations are null.
        return new UnifiedSearchConfiguration(patterns("CREDIT_CARD", "KEYWORDconfidential", "MIP_LABELFinance##lbl-finance#Finance only"),
                new EndpointSearchConfiguration(List.of(), List.of(), false, false), o365, null, null, null);
    }

    /** The search results by path, each path found once. */
    static Map<String, SearchResult> searched(JobHarness agent, O365SearchConfiguration o365, String task) throws Exception {
        agent.send(new SearchCommand(search(o365)), task);
        Map<String, SearchResult> found = new TreeMap<>();
        // put returns the earlier value for a repeated path, so assertNull fails on any second
        // result for the same path and names that path in the message.
        agent.resultsUntilDone(task).forEach(r -> assertNull(found.put(r.getFilePath(), (SearchResult) r), r.getFilePath()));
        return found;
    }

    static ConfirmCommand confirm(SearchResult sr) {
        // Copies from the result the job, device, matched patterns and all three path forms plus
        // the named area, so the agent can re-check exactly the item it reported. The string array
        // is left empty.
        return new ConfirmCommand(sr.getJobId(), new String[0], sr.getDeviceId(), new ArrayList<>(sr.getResults()),
                sr.getFilePath(), sr.getSubPath(), sr.getConfirmPath(), sr.getNamedArea());
    }

    /** An action on a result, with its value (a category, or none), as the server sends it. */
    static ActionsCommand action(SearchResult sr, ActionType type, String value, ActionVerb verb) {
        ActionCollection actions = new ActionCollection();
        // One action of the given type, with the value (empty, or a category as JSON) and the
        // type's name as its label.
        actions.addAction(new Action(type, value, type.name()));
        // The item is identified by the result's file path, confirm path, actionable id and named
        // area.
        return new ActionsCommand(new ActionData(sr.getFilePath(), sr.getConfirmPath(), sr.getActionableId(), sr.getNamedArea()),
                actions, verb, sr.getJobId(), List.of(), "");
    }

    /**
     * Blocks until the task reaches DONE, so a later sharedWith or console check sees the action's
     * effect.
     */
    static void done(JobHarness agent, com.zenrelix.ascema.endpointcommon.domain.BaseCommand command, String task) throws Exception {
        agent.send(command, task);
        agent.await(task, JobState.DONE);
    }

    /** What the stand-in's console shows after the line, e.g. an item's permissions. */
    String console(String line) throws Exception {
        // Resetting first means the returned text holds only this command's output. The command is
        // passed as a one-line reader, in the same form the server's console reads input.
        console.reset();
        graph.console(new BufferedReader(new StringReader(line)));
        return console.toString();
    }

    /** Waits until the stand-in's console showed the text (a call it was given, with "log on"). */
    void awaitConsole(String text) throws Exception {
        // Polls every 100 ms and gives up after 300 tries, about 30 seconds, failing with the
        // missing text. Earlier output that has not been reset also counts as a match.
        for (int i = 0; !console.toString().contains(text); i++) {
            assertTrue(i < 300, "never shown: " + text);
            Thread.sleep(100);
        }
    }

    /** Who an item is shared with, as the stand-in's console shows it. */
    String sharedWith(String path) throws Exception {
        // Each permission line becomes "link" if it is a sharing link, otherwise the id captured
        // between "id":" and ","displayName. The results are sorted and joined with spaces, so an
        // owner plus a link gives "ann link". A line that does not match the pattern is kept
        // whole.
        return console("perms " + path).lines().map(l -> l.contains("\"link\"") ? "link" : l.replaceAll(".*\"id\":\"([^\"]+)\",\"displayName.*", "$1"))
                .sorted().collect(Collectors.joining(" "));
    }

    @Test
    void credentialsAreTestedThenSet() throws Exception {
        try (JobHarness agent = new JobHarness()) {
            // The wrong secret must be refused with the exact error message before the right
            // credentials are set on the same harness.
            EventBus.eventBus.post(new TestCloudSettingsEvent(credentials("wrong")));
            // The first argument of the agent's recorded send3rdPartyConnectionStatus call carries
            // the outcome.
            ConnectionStatus refused = (ConnectionStatus) agent.call("send3rdPartyConnectionStatus").args()[0];
            assertFalse(refused.isStatus());
            assertEquals("Invalid client secret given for application 'ascema-app'.", refused.getStatusReason());
            EventBus.eventBus.post(new SetCloudSettingsEvent(credentials("app-secret-1"), true, DeviceType.ENDPOINT));
            ConnectionStatus ok = (ConnectionStatus) agent.call("send3rdPartyConnectionStatus").args()[0];
            assertTrue(ok.isStatus());
            // The connected host name joins the tenant's domain with an "(M365)" suffix.
            assertEquals("contoso.example (M365)", ok.getConnectedHostName());
        }
    }

    @Test
    void usersGroupsAndLabelsComeFromTheTenant() throws Exception {
        try (JobHarness agent = connected()) {
            EventBus.eventBus.post(new GetCloudUsersEvent());
            // setCloudUsers receives the user set first and the group set second. Only their ids
            // are compared.
            Object[] users = agent.call("setCloudUsers").args();
            assertEquals(Set.of("ann", "bob", "cy"), ((Set<?>) users[0]).stream().map(u -> ((CloudUser) u).getId()).collect(Collectors.toSet()));
            assertEquals(Set.of("sales", "finance"), ((Set<?>) users[1]).stream().map(g -> ((CloudGroup) g).getId()).collect(Collectors.toSet()));
            EventBus.eventBus.post(new GetMIPLabelsEvent());
            List<?> labels = (List<?>) agent.call("sendMipLabels").args()[0];
            // the parent label can't be applied itself: only the two others, the child named with its parent
            assertEquals(List.of("Public", "Confidential / Finance only"), labels.stream().map(l -> ((MIPLabel) l).getName()).toList());
        }
    }

    /** Who a result is shared with, the names of each kind sorted, since the agent lists them in no particular order. */
    static String sharing(SearchResult r) {
        // The lookahead split keeps "Groups: " and "Users: " at the front of their pieces. A piece
        // with no ": " is only trimmed. In any other piece the prefix is kept and the names after
        // it are split on ", ", sorted and rejoined. So "Company Wide, Users: B, A" becomes
        // "Company Wide," and "Users: A, B", joined as "Company Wide, Users: A, B".
        return Stream.of(r.getPermissions().split("(?=Groups: |Users: )"))
                .map(p -> !p.contains(": ") ? p.trim() : p.substring(0, p.indexOf(": ") + 2)
                + Stream.of(p.substring(p.indexOf(": ") + 2).trim().split(", ")).sorted().collect(Collectors.joining(", ")))
                .collect(Collectors.joining(" "));
    }

    @Test
    void searchNamesEachSensitiveFileAndListWithItsSharing() throws Exception {
        // a plain row after the card's: the list is reported for the card's row only, not again for each later row
        Files.writeString(data.resolve("groups/sales/lists/Customers.csv"), "Initech,pays by transfer\n", java.nio.file.StandardOpenOption.APPEND);
        try (JobHarness agent = connected()) {
            // Null user and group: the whole tenant's drives and sites are searched.
            Map<String, SearchResult> found = searched(agent, o365("drives sites", null, null), "o365s1");
            Map<String, String> sharing = new TreeMap<>();
            found.forEach((path, r) -> sharing.put(path, sharing(r)));
            // The group's library file appears twice, once under OneDrive and once under
            // Sharepoint, each with the same sharing. The list is reported once, shared with its
            // group only.
            assertEquals(Map.of("OneDrive/Ann Archer/Finance/cards.txt", "Users: Ann Archer",
                    "OneDrive/Ann Archer/Shared/customers.txt", "Company Wide, Users: Ann Archer, Bob Baker, Gail Guest",
                    "OneDrive/Bob Baker/expenses.txt", "Users: Bob Baker, Gail Guest",
                    "OneDrive/Sales/Contracts/deal.txt", "Public Access, Groups: Sales Users: Cy Cole, Gail Guest",
                    "Sharepoint/Sales/Contracts/deal.txt", "Public Access, Groups: Sales Users: Cy Cole, Gail Guest",
                    "Sharepoint/Contoso Intranet/HR/staff.txt", "Users: Ann Archer",
                    "Sharepoint/Sales/list/Customers", "Groups: Sales"), sharing);
            // The sub path names the list column and row where the match was found.
            assertEquals("Notes row 2", found.get("Sharepoint/Sales/list/Customers").getSubPath());
        }
    }

    @Test
    void knowledgeBaseSearchSendsEveryFileOfTheUser() throws Exception {
        EmbeddedSearchCommand kb = new EmbeddedSearchCommand();
        // EmbeddedSearchCommand is given its configuration through SearchCommand's private field
        // "config". Renaming that field breaks this line at run time, not at compile time.
        java.lang.reflect.Field config = SearchCommand.class.getDeclaredField("config");
        config.setAccessible(true);
        // Drives only, narrowed to one user and one group.
        config.set(kb, search(o365("drives", "ann", "finance")));
        try (JobHarness agent = connected()) {
            agent.send(kb, "o365k1");
            Set<String> texts = new TreeSet<>();
            // Each embedding is decompressed and keyed as "path: text", so the set compares both
            // which files were sent and what they contained.
            agent.resultsUntilDone("o365k1").forEach(r -> texts.add(r.getFilePath() + ": " + ((EmbeddingResult) r).uncompress().trim()));
            // Files without any match, such as the readme, are included as well: the
            // knowledge-base job sends every file in scope, not only sensitive ones.
            assertEquals(Set.of("OneDrive/Ann Archer/Finance/budget.txt: Budget 2025: travel 1200, software 3400.",
                    "OneDrive/Ann Archer/Finance/cards.txt: confidential: customer card 4532 0151 1283 0366, expires 09/27",
                    "OneDrive/Ann Archer/Shared/customers.txt: Customers paying by card: Acme 5555 5555 5555 4444",
                    "OneDrive/Ann Archer/readme.txt: Nothing to see in here."), texts);
        }
    }

    @Test
    void retrievalSendsTheContentsOfTheChosenUserAndGroup() throws Exception {
        try (JobHarness agent = connected()) {
            // Drives and sites for one user and one group. The command's first argument is empty.
            agent.send(new RetrievalSearchCommand("", search(o365("drives sites", "bob", "sales"))), "o365r1");
            Map<String, String> contents = new HashMap<>();
            for (BaseResult r : agent.resultsUntilDone("o365r1")) {
                // Raw bytes are decoded with the platform charset and trimmed before comparison.
                contents.put(r.getFilePath(), new String(((RetrievalResult) r).getContent()).trim());
            }
            // The group's file is retrieved under both of its roots with the same content.
            String deal = "Confidential deal terms; deposit by card 4111 1111 1111 1111";
            // the list's row has no content to retrieve, so only the files come back
            assertEquals(Map.of("OneDrive/Bob Baker/expenses.txt", "Hotel paid with visa 4012888888881881",
                    "OneDrive/Sales/Contracts/deal.txt", deal, "Sharepoint/Sales/Contracts/deal.txt", deal), contents);
        }
    }

    @Test
    void confirmResolvesADriveFileAndAListItemOnceChanged() throws Exception {
        try (JobHarness agent = connected()) {
            Map<String, SearchResult> found = searched(agent, o365("drives sites", "ann", "sales"), "o365s2");
            List<SearchResult> chosen = List.of(found.get("OneDrive/Ann Archer/Finance/cards.txt"), found.get("Sharepoint/Sales/list/Customers"));
            // The first pass checks unchanged items and expects FOUND. The second pass rewrites
            // both items without any match and expects CONFIRMED_RESOLVED.
            for (boolean changed : List.of(false, true)) {
                if (changed) {
                    // The drive file no longer holds a card.
                    Files.writeString(data.resolve("users/ann/drive/Finance/cards.txt"), "card removed");
                    // The list file is rewritten with a header and two plain rows, so no row
                    // matches anymore.
                    Files.writeString(data.resolve("groups/sales/lists/Customers.csv"), "Title,Notes\nAcme,pays by invoice\nGlobex,pays by transfer\n");
                }
                for (SearchResult sr : chosen) {
                    // Task ids differ per pass and item, for example "o365cfalse0" and then
                    // "o365ctrue1", so no two confirms share an id.
                    String task = "o365c" + changed + chosen.indexOf(sr);
                    agent.send(confirm(sr), task);
                    // Only the first pattern result of the single confirm result is checked.
                    PatternMatchResult pm = ((ConfirmResult) agent.resultsUntilDone(task).get(0)).getResults().get(0);
                    assertEquals(changed ? "CONFIRMED_RESOLVED" : "FOUND", pm.getStatus().name(), sr.getFilePath());
                }
            }
        }
    }

    @Test
    void sharingActionsChangeThePermissionsAndAreUndone() throws Exception {
        try (JobHarness agent = connected()) {
            Map<String, SearchResult> found = searched(agent, o365("drives sites", "ann", "sales"), "o365s3");
            SearchResult drive = found.get("OneDrive/Ann Archer/Shared/customers.txt");
            SearchResult site = found.get("Sharepoint/Sales/Contracts/deal.txt");
            // The file paths inside the server's data tree that back the two results; sharedWith
            // looks permissions up by these paths.
            String drivePath = "users/ann/drive/Shared/customers.txt";
            String sitePath = "groups/sales/drive/Contracts/deal.txt";
            // Before any action the file is shared with its owner, two other users and a link.
            assertEquals("ann bob gail link", sharedWith(drivePath));
            // O365_DRIVE_OWNER leaves only the owner's permission.
            done(agent, action(drive, ActionType.O365_DRIVE_OWNER, "", ActionVerb.PERFORM), "o365a1");
            assertEquals("ann", sharedWith(drivePath));
            done(agent, action(drive, ActionType.O365_DRIVE_OWNER, "", ActionVerb.UNDO), "o365a2");
            // an invitation gives people their access back; a sharing link is not made again
            assertEquals("ann bob gail", sharedWith(drivePath));

            // The library file starts with two users, the group and a link.
            assertEquals("cy gail link sales", sharedWith(sitePath));
            // O365_SHAREPOINT_DOMAIN drops one user entry and the link, keeping the other user and
            // the group.
            done(agent, action(site, ActionType.O365_SHAREPOINT_DOMAIN, "", ActionVerb.PERFORM), "o365a3");
            assertEquals("cy sales", sharedWith(sitePath));
            done(agent, action(site, ActionType.O365_SHAREPOINT_DOMAIN, "", ActionVerb.UNDO), "o365a4");
            // Undo gives the removed user's access back, but, as on the drive, the link is not
            // recreated.
            assertEquals("cy gail sales", sharedWith(sitePath));
        }
    }

    @Test
    void deferredActionIsSkippedOnceTheMatchesAreResolved() throws Exception {
        try (JobHarness agent = connected()) {
            Map<String, SearchResult> found = searched(agent, o365("drives sites", "bob", "sales"), "o365s4");
            SearchResult expenses = found.get("OneDrive/Bob Baker/expenses.txt");
            SearchResult deal = found.get("Sharepoint/Sales/Contracts/deal.txt");
            // Only the library file loses its match; the drive file keeps its card.
            Files.writeString(data.resolve("groups/sales/drive/Contracts/deal.txt"), "deposit by transfer");
            for (SearchResult sr : List.of(expenses, deal)) {
                // Each item gets a different action type, so the two deferred task ids, built from
                // the type, differ too.
                ActionType type = sr == deal ? ActionType.O365_SHAREPOINT_OWNER : ActionType.O365_DRIVE_DOMAIN;
                ActionsCommand c = action(sr, type, "", ActionVerb.PERFORM);
                // The deferred command carries the action together with a confirm of the item, so
                // the agent re-checks the item before it acts.
                done(agent, new DeferredActionCommand(c.getPaths(), c.getActions(), confirm(sr), 1L, ActionVerb.PERFORM_DEFERED, sr.getJobId(),
                        List.of(), ""), "o365d" + type);
            }
            // The drive file still matched, so O365_DRIVE_DOMAIN ran and left only the owner.
            assertEquals("bob", sharedWith("users/bob/drive/expenses.txt"));
            // The library file was resolved, so the owner action was skipped and its original
            // sharing, link included, remains.
            assertEquals("cy gail link sales", sharedWith("groups/sales/drive/Contracts/deal.txt"));
        }
    }

    @Test
    void protectReportsFilesAddedWhileItRunsUntilCancelled() throws Exception {
        // Real-time protection over all users' drives and sites, with only the card and keyword
        // patterns.
        RTCommand command = new RTCommand(new RTSearchConfiguration(patterns("CREDIT_CARD", "KEYWORDconfidential"),
                new RTEndpointSearchConfiguration(), o365("drives sites", null, null), null, null, null));
        // a sub site of a sub site is watched as well
        Files.createDirectories(data.resolve("site/sites/HR/sites/Payroll/drive"));
        try (JobHarness agent = connected()) {
            // Clears earlier output and turns on the server's call log, which awaitConsole below
            // depends on.
            console("log on");
            agent.send(command, "o365p1");
            agent.await("o365p1", JobState.RUNNING);
            // once the drives' and sites' starting points are taken, a new file is a change
            for (String drive : List.of("od-ann", "sp-site-root-hr", "sp-site-root-hr-payroll")) {
                // Each drive's starting delta request must have been made before files are added;
                // otherwise a file written too early might count as existing content rather than a
                // change.
                awaitConsole("/drives/" + drive + "/items/root/delta()?token=");
            }
            // A new card file in the user's drive.
            Files.writeString(data.resolve("users/ann/drive/Finance/trip.txt"), "card 4532 0151 1283 0366");
            // the library file's own sharing, not its site's
            Files.writeString(data.resolve("sharing.txt"), "site/sites/HR/drive/starters.txt: organization, user:bob=write, guest:gail\n",
                    java.nio.file.StandardOpenOption.APPEND);
            // A matching file in the site library, whose sharing line was appended just above.
            Files.writeString(data.resolve("site/sites/HR/drive/starters.txt"), "confidential starters");
            // A file with no match, which must not produce a result.
            Files.writeString(data.resolve("users/ann/drive/plain.txt"), "nothing");
            // A matching file in the nested sub-site watched since start.
            Files.writeString(data.resolve("site/sites/HR/sites/Payroll/drive/run.txt"), "confidential payroll run");
            Map<String, String> sharing = new TreeMap<>();
            // Exactly three results are read. A result for the plain file, or a duplicate, would
            // displace an expected path and make the map comparison fail.
            for (int i = 0; i < 3; i++) {
                SearchResult r = agent.result(SearchResult.class);
                sharing.put(r.getFilePath(), sharing(r));
            }
            // A sub-site's file is named under the leaf site's name alone, and each file carries
            // its own sharing.
            assertEquals(Map.of("OneDrive/Ann Archer/Finance/trip.txt", "Users: Ann Archer", "Sharepoint/Payroll/run.txt", "Users: Ann Archer",
                    "Sharepoint/HR/starters.txt", "Company Wide, Users: Ann Archer, Bob Baker, Gail Guest"), sharing);
            // Cancelling must move the running job to CANCELLED, which ends the test's wait.
            EventBus.eventBus.post(new CancelJobEvent("o365p1"));
            agent.await("o365p1", JobState.CANCELLED);
        }
    }

    // ---------------------------------------------------------------- mail, calendar, Teams, chat and OneNote

    static final String ORDER = "ann@contoso.example/Inbox/Order 1042@2025-03-04T10:30Z | Email Body";
    /**
     * Keys for mail and calendar results have the form "path | sub path", as built by parts();
     * these constants are reused across the tests below.
     */
    static final String REVIEW = "Calendar/Card review@2025-03-11T14:00:00 UTC | Card review";
    /**
     * The category sent as an action value: JSON with a display name and a colour preset.
     */
    static final String SENSITIVE = "{\"displayName\":\"Sensitive\",\"colour\":\"PRESET0\"}";

    /** The search results by path and part. */
    static Map<String, SearchResult> parts(JobHarness agent, O365SearchConfiguration o365, String task) throws Exception {
        agent.send(new SearchCommand(search(o365)), task);
        Map<String, SearchResult> found = new TreeMap<>();
        // Unlike searched(), a repeated key here silently overwrites, since one item can report
        // several parts.
        agent.resultsUntilDone(task).forEach(r -> found.put(r.getFilePath() + " | " + r.getSubPath(), (SearchResult) r));
        return found;
    }

    @Test
    void searchNamesTheMessageEventChatOrPageAndItsPart() throws Exception {
        try (JobHarness agent = connected()) {
            // A message with an attachment is reported for its attachment part and for its body,
            // the body part named by its subject. Calendar events are keyed with a UTC time, while
            // mail uses a shorter time form.
            assertEquals(Set.of("bob@contoso.example/Inbox/Payroll@2025-03-07T08:15Z | Email Body", ORDER,
                    "ann@contoso.example/Inbox/Invoice attached@2025-03-05T14:00Z | invoice.txt",
                    // the sensitivity label that the message's extended property names
                    "ann@contoso.example/Inbox/Invoice attached@2025-03-05T14:00Z | Invoice attached",
                    REVIEW, "Calendar/Card review@2025-03-11T14:00:00 UTC | agenda.txt",
                    "Sales Calendar/Sales kickoff@2025-03-12T10:00:00 UTC | Sales kickoff",
                    "Team/Sales/General/002 | Message Body", "Team/Sales/General/003 | Message Body", "Chat/Ann Archer/002 | Message Body",
                    "OneNote/Ann Archer/Work/Meetings/Kickoff | Page Body", "OneNote/Ann Archer/Work/Meetings/Payments | cards.txt"),
                    parts(agent, o365("mail calendar teams chat notes", null, null), "o365m1").keySet());
        }
    }

    @Test
    void knowledgeBaseSearchSendsTheUsersMail() throws Exception {
        EmbeddedSearchCommand kb = new EmbeddedSearchCommand();
        // The same reflective set of SearchCommand's private "config" field as in the drive
        // knowledge-base test.
        java.lang.reflect.Field config = SearchCommand.class.getDeclaredField("config");
        config.setAccessible(true);
        // Mail only, for a single user.
        config.set(kb, search(o365("mail", "bob", null)));
        try (JobHarness agent = connected()) {
            agent.send(kb, "o365m2");
            // Only the first result is compared: the user's one message text.
            EmbeddingResult r = (EmbeddingResult) agent.resultsUntilDone("o365m2").get(0);
            assertEquals("Confidential: the payroll run moves to Thursday.", r.uncompress().trim());
        }
    }

    @Test
    void retrievalRebuildsTheMessagesAndEvents() throws Exception {
        // a draft, with neither sender nor sent time
        Files.createDirectories(data.resolve("users/ann/mail/Drafts"));
        // The draft has only To and Subject headers, so the rebuilt message must cope without From
        // or Date.
        Files.writeString(data.resolve("users/ann/mail/Drafts/refund.eml"), "To: cy@contoso.example\nSubject: Refund\n\nRefund card 4111 1111 1111 1111\n");
        try (JobHarness agent = connected()) {
            agent.send(new RetrievalSearchCommand("", search(o365("mail calendar", "ann", null))), "o365m3");
            Map<String, String> contents = new TreeMap<>();
            for (BaseResult r : agent.resultsUntilDone("o365m3")) {
                // Parts that share a stored filename are concatenated. The order, the draft and
                // any other message body all land under "Email Body.eml", which is why the next
                // two checks use that one key.
                contents.merge(((RetrievalResult) r).getStoredFilename(), new String(((RetrievalResult) r).getContent()), String::concat);
            }
            // Messages are rebuilt as .eml and events as .ics. An attachment keeps its own name
            // with the container's extension added.
            assertEquals(Set.of("Email Body.eml", "invoice.txt.eml", "Invoice attached.eml", "Card review.ics", "agenda.txt.ics", "Sales kickoff.ics"),
                    contents.keySet());
            assertTrue(contents.get("Email Body.eml").contains("Please charge card 4532 0151 1283 0366"), contents.get("Email Body.eml"));
            assertTrue(contents.get("Email Body.eml").contains("Refund card 4111 1111 1111 1111"), contents.get("Email Body.eml"));
            // The attachment's rebuilt message carries its parent message's subject.
            assertTrue(contents.get("invoice.txt.eml").contains("Subject: Invoice attached"));
            assertTrue(contents.get("Card review.ics").contains("SUMMARY:Card review"), contents.get("Card review.ics"));
        }
    }

    @Test
    void confirmResolvesEachAreaOnceItsItemChanges() throws Exception {
        // a plain attachment ahead of the invoice: each attachment is checked, not only the first
        Path invoice = data.resolve("users/ann/mail/Inbox/invoice.eml");
        // Inserts a plain cover.txt part right before the invoice.txt part by rewriting that
        // part's header. If the stub's header text differed, replace would change nothing and the
        // test would no longer cover this case.
        Files.writeString(invoice, Files.readString(invoice).replace("--b1\nContent-Type: text/plain; name=\"invoice.txt\"",
                "--b1\nContent-Type: text/plain; name=\"cover.txt\"\nContent-Disposition: attachment; filename=\"cover.txt\"\n\nCover\n"
                + "--b1\nContent-Type: text/plain; name=\"invoice.txt\""));
        try (JobHarness agent = connected()) {
            // All five areas for one user and one group, keyed by path and part.
            Map<String, SearchResult> found = parts(agent, o365("mail calendar teams chat notes", "ann", "sales"), "o365m4");
            List<String> chosen = List.of(ORDER, REVIEW, "Team/Sales/General/003 | Message Body", "Chat/Ann Archer/002 | Message Body",
                    "OneNote/Ann Archer/Work/Meetings/Kickoff | Page Body", "ann@contoso.example/Inbox/Invoice attached@2025-03-05T14:00Z | invoice.txt");
            for (boolean changed : List.of(false, true)) {
                if (changed) {
                    // Each edit removes the match from exactly one chosen item, so every item is
                    // expected to resolve on the second pass.
                    Files.writeString(invoice, Files.readString(invoice).replace("5555 5555 5555 4444", "transfer"));
                    Path order = data.resolve("users/ann/mail/Inbox/order.eml");
                    Files.writeString(order, Files.readString(order).replace("card 4532 0151 1283 0366", "the card on file"));
                    Path review = data.resolve("users/ann/calendar/card-review.ics");
                    Files.writeString(review, Files.readString(review).replace("card 4012888888881881", "the card"));
                    // The channel message and chat message are overwritten with text that has no
                    // match.
                    Files.writeString(data.resolve("groups/sales/team/General/003-ann.html"), "<p>Pricing for Globex</p>");
                    Files.writeString(data.resolve("chats/ann-bob/002-bob.txt"), "Sure, I will pay");
                    // The OneNote page keeps its HTML wrapper but loses its match.
                    Files.writeString(data.resolve("users/ann/notes/Work/Meetings/Kickoff.html"), "<html><body><p>Kickoff notes.</p></body></html>");
                }
                for (String part : chosen) {
                    // Task ids such as "o365mcfalse0" keep each confirm distinct across passes.
                    String task = "o365mc" + changed + chosen.indexOf(part);
                    agent.send(confirm(found.get(part)), task);
                    PatternMatchResult pm = ((ConfirmResult) agent.resultsUntilDone(task).get(0)).getResults().get(0);
                    // the invoice's body, checked first, passes: the card left in its attachment is then an alert
                    assertEquals(changed ? "CONFIRMED_RESOLVED" : part.endsWith("invoice.txt") ? "ALERTED" : "FOUND", pm.getStatus().name(), part);
                }
            }
        }
    }

    @Test
    void categoriesAreMadeSetAndUndone() throws Exception {
        try (JobHarness agent = connected()) {
            Map<String, SearchResult> found = parts(agent, o365("mail calendar", "ann", null), "o365m5");
            // The same category is set on one message and on one calendar event.
            done(agent, action(found.get(ORDER), ActionType.O365_OUTLOOK_CATEGORY, SENSITIVE, ActionVerb.PERFORM), "o365ma1");
            done(agent, action(found.get(REVIEW), ActionType.O365_CALENDAR_CATEGORY, SENSITIVE, ActionVerb.PERFORM), "o365ma2");
            // The server's category lines are sorted, so the order it prints them does not matter.
            // The text block strips the indentation common to its lines, which leaves the two
            // leading spaces the console prints.
            assertEquals("""
                      master: [{"id":"cat-sensitive","displayName":"Sensitive","color":"preset0"}]
                      users/ann/calendar/card-review.ics: [Sensitive]
                      users/ann/mail/Inbox/order.eml: [Sensitive]
                    """, console("cats ann").lines().sorted().map(l -> l + "\n").collect(Collectors.joining()));
            done(agent, action(found.get(ORDER), ActionType.O365_OUTLOOK_CATEGORY, SENSITIVE, ActionVerb.UNDO), "o365ma3");
            done(agent, action(found.get(REVIEW), ActionType.O365_CALENDAR_CATEGORY, SENSITIVE, ActionVerb.UNDO), "o365ma4");
            // Undo clears the category from both items but leaves it in the mailbox's master list.
            assertEquals("  master: [{\"id\":\"cat-sensitive\",\"displayName\":\"Sensitive\",\"color\":\"preset0\"}]\n", console("cats ann"));
        }
    }

    @Test
    void deferredCategoryIsSetWhileTheMatchesRemain() throws Exception {
        try (JobHarness agent = connected()) {
            // The first value from the sorted map, the user's one message.
            SearchResult payroll = parts(agent, o365("mail", "bob", null), "o365m6").values().iterator().next();
            ActionsCommand c = action(payroll, ActionType.O365_OUTLOOK_CATEGORY, SENSITIVE, ActionVerb.PERFORM);
            // The deferred category action comes with a confirm of the message, which still
            // matches when the agent re-checks it.
            done(agent, new DeferredActionCommand(c.getPaths(), c.getActions(), confirm(payroll), 1L, ActionVerb.PERFORM_DEFERED,
                    payroll.getJobId(), List.of(), ""), "o365md1");
            // The category was set, since the message's matches remained.
            assertTrue(console("cats bob").contains("users/bob/mail/Inbox/payroll.eml: [Sensitive]"));
        }
    }

    @Test
    void alertIsSentByMailFromTheGivenUser() throws Exception {
        // Field visibility ANY lets Jackson fill CloudEmailAlertConfig's fields straight from
        // JSON, setting the sender, one cc address and one recipient user.
        CloudEmailAlertConfig mail = new com.fasterxml.jackson.databind.ObjectMapper()
                .setVisibility(com.fasterxml.jackson.annotation.PropertyAccessor.FIELD, com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY)
                .readValue("{\"fromEmail\":\"ann@contoso.example\",\"ccEmail\":\"cy@contoso.example\",\"users\":[{\"email\":\"bob@contoso.example\",\"id\":\"bob\"}]}",
                        CloudEmailAlertConfig.class);
        try (JobHarness agent = connected()) {
            // The alert carries a title and text, the server UI details for links, and the mail
            // settings.
            EventBus.eventBus.post(new AlertEvent(new AlertMsg("Card found", "A card number is in your mailbox"),
                    new ServerUIDetails("http://", "127.0.0.1", "8080", "/reports", "", "", "", ""), mail));
            // Waits for the server to log the send call, since the alert is sent asynchronously.
            awaitConsole("sendMail");
            String sent = console("sent");
            // The mail is sent by the configured sender, to the user and then the cc address, with
            // "(high)" appended to the subject and an HTML body.
            assertTrue(sent.startsWith("sendMail by ann@contoso.example: From ann@contoso.example To bob@contoso.example, cy@contoso.example"
                    + " Subject Card found (high)\n<html>"), sent);
            assertTrue(sent.contains("<p>A card number is in your mailbox</p>"), sent);
        }
    }

    @Test
    void protectReportsMailEventsAndMessagesAddedWhileItRuns() throws Exception {
        // Real-time protection over mail, calendar, Teams and chat for all users.
        RTCommand command = new RTCommand(new RTSearchConfiguration(patterns("CREDIT_CARD", "KEYWORDconfidential"),
                new RTEndpointSearchConfiguration(), o365("mail calendar teams chat", null, null), null, null, null));
        try (JobHarness agent = connected()) {
            console("log on");
            agent.send(command, "o365p2");
            agent.await("o365p2", JobState.RUNNING);
            // once the mailbox's, calendar's and channel's starting points are taken and the chat polled
            for (String call : List.of("users/ann/mailFolders/mf-inbox/messages/delta()?token=", "users/ann/calendarView/delta()?token=",
                    "channels/ch-general/messages/delta()?token=", "users/ann/chats/chat-ann-bob/messages?")) {
                awaitConsole(call);
            }
            // A new inbox message with a card and a Date header.
            Files.writeString(data.resolve("users/ann/mail/Inbox/newcard.eml"), "From: cy@contoso.example\nTo: ann@contoso.example\n"
                    + "Subject: New card\nDate: Fri, 14 Mar 2025 09:00:00 +0000\n\nMy new card is 4111 1111 1111 1111\n");
            Files.writeString(data.resolve("users/ann/calendar/budget.ics"), "BEGIN:VCALENDAR\nBEGIN:VEVENT\nSUMMARY:Budget\n"
                    + "DTSTART:20250320T100000Z\nDESCRIPTION:Confidential budget talk\nORGANIZER:mailto:ann@contoso.example\nEND:VEVENT\nEND:VCALENDAR\n");
            // A new channel message and a new chat message, each with a match.
            Files.writeString(data.resolve("groups/sales/team/General/004-bob.txt"), "Confidential: new price list");
            Files.writeString(data.resolve("chats/ann-bob/003-ann.txt"), "card 4532 0151 1283 0366 for the hotel");
            // New mail is reported without the mailbox prefix that full searches use, and one chat
            // message is reported once under each participant's chat.
            Set<String> expected = Set.of("Inbox/New card@2025-03-14T09:00Z", "Calendar/Budget@2025-03-20T10:00:00 UTC",
                    "Team/Sales/General/004", "Chat/Ann Archer/003", "Chat/Bob Baker/003");
            Set<String> paths = new TreeSet<>();
            // Reads results until every expected path has arrived. Any extra path collected on the
            // way makes the equality check below fail.
            while (!paths.containsAll(expected)) {
                paths.add(agent.result(SearchResult.class).getFilePath());
            }
            assertEquals(expected, paths);
            // Cancelling must end the running protection job as CANCELLED.
            EventBus.eventBus.post(new CancelJobEvent("o365p2"));
            agent.await("o365p2", JobState.CANCELLED);
        }
    }
}
