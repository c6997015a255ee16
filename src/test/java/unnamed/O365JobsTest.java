package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.core.events.CancelJobEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.GetCloudUsersEvent;
import com.zenrelix.ascema.core.events.GetMIPLabelsEvent;
import com.zenrelix.ascema.core.events.SetCloudSettingsEvent;
import com.zenrelix.ascema.core.events.TestCloudSettingsEvent;
import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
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
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;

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

    @TempDir
    Path data;
    private GraphStandIn graph;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @BeforeEach
    void startGraph() throws Exception {
        Path from = Paths.get("stubs/o365-data");
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Files.copy(p, data.resolve(from.relativize(p).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        graph = new GraphStandIn(data, 0, new PrintStream(console, true));
        graph.start();
    }

    @AfterEach
    void stopGraph() {
        graph.stop();
    }

    private CloudCredentials credentials(String secret) {
        return CloudCredentials.createSimple(DeviceType.O365, "http://127.0.0.1:" + graph.port() + "/contoso", "ascema-app", secret);
    }

    /** An agent started with O365 credentials stored as SET_CLOUD_CREDENTIALS stores them, its monitor running. */
    private JobHarness connected() throws Exception {
        try (JobHarness agent = new JobHarness()) {
            EventBus.eventBus.post(new SetCloudSettingsEvent(credentials("app-secret-1"), true, DeviceType.ENDPOINT));
            assertTrue(((ConnectionStatus) agent.call("send3rdPartyConnectionStatus").args()[0]).isStatus());
        }
        return new JobHarness();
    }

    static O365SearchConfiguration o365(boolean drives, boolean sites, String user, String group) {
        O365SearchConfiguration c = new O365SearchConfiguration();
        c.setSearchDrives(drives);
        c.setSearchSites(sites);
        if (user != null) {
            c.setSearchAllUsers(false);
            c.setSpecificUsers(Set.of(new CloudUser(user, "", user, "")));
        }
        if (group != null) {
            c.setSearchAllGroups(false);
            c.setSpecificGroups(Set.of(new CloudGroup(group, "", group, "")));
        }
        return c;
    }

    static SearchFilterCommon patterns(String... names) {
        SearchFilterCommon common = new SearchFilterCommon();
        for (String p : names) {
            common.addPattern(p, p, Confidence.LOW, 1, PatternContextWords.empty());
        }
        return common;
    }

    static UnifiedSearchConfiguration search(O365SearchConfiguration o365) {
        return new UnifiedSearchConfiguration(patterns("CREDIT_CARD", "KEYWORDconfidential"),
                new EndpointSearchConfiguration(List.of(), List.of(), false, false), o365, null, null, null);
    }

    /** The search results by path. */
    static Map<String, SearchResult> searched(JobHarness agent, O365SearchConfiguration o365, String task) throws Exception {
        agent.send(new SearchCommand(search(o365)), task);
        Map<String, SearchResult> found = new TreeMap<>();
        agent.resultsUntilDone(task).forEach(r -> found.put(r.getFilePath(), (SearchResult) r));
        return found;
    }

    static ConfirmCommand confirm(SearchResult sr) {
        return new ConfirmCommand(sr.getJobId(), new String[0], sr.getDeviceId(), new ArrayList<>(sr.getResults()),
                sr.getFilePath(), sr.getSubPath(), sr.getConfirmPath(), sr.getNamedArea());
    }

    static ActionsCommand action(SearchResult sr, ActionType type, ActionVerb verb) {
        return new ActionsCommand(new ActionData(sr.getFilePath(), sr.getConfirmPath(), sr.getActionableId(), sr.getNamedArea()),
                actions(type), verb, sr.getJobId(), List.of(), "");
    }

    static ActionCollection actions(ActionType type) {
        ActionCollection actions = new ActionCollection();
        actions.addAction(new Action(type, "", type.name()));
        return actions;
    }

    /** What the stand-in's console shows after the line, e.g. an item's permissions. */
    String console(String line) throws Exception {
        console.reset();
        graph.console(new BufferedReader(new StringReader(line)));
        return console.toString();
    }

    /** Who an item is shared with, as the stand-in's console shows it. */
    String sharedWith(String path) throws Exception {
        return console("perms " + path).lines().map(l -> l.contains("\"link\"") ? "link" : l.replaceAll(".*\"id\":\"([^\"]+)\",\"displayName.*", "$1"))
                .sorted().collect(Collectors.joining(" "));
    }

    @Test
    void credentialsAreTestedThenSet() throws Exception {
        try (JobHarness agent = new JobHarness()) {
            EventBus.eventBus.post(new TestCloudSettingsEvent(credentials("wrong")));
            ConnectionStatus refused = (ConnectionStatus) agent.call("send3rdPartyConnectionStatus").args()[0];
            assertFalse(refused.isStatus());
            assertEquals("Invalid client secret given for application 'ascema-app'.", refused.getStatusReason());
            EventBus.eventBus.post(new SetCloudSettingsEvent(credentials("app-secret-1"), true, DeviceType.ENDPOINT));
            ConnectionStatus ok = (ConnectionStatus) agent.call("send3rdPartyConnectionStatus").args()[0];
            assertTrue(ok.isStatus());
            assertEquals("contoso.example (M365)", ok.getConnectedHostName());
        }
    }

    @Test
    void usersGroupsAndLabelsComeFromTheTenant() throws Exception {
        try (JobHarness agent = connected()) {
            EventBus.eventBus.post(new GetCloudUsersEvent());
            Object[] users = agent.call("setCloudUsers").args();
            assertEquals(Set.of("ann", "bob", "cy"), ((Set<?>) users[0]).stream().map(u -> ((CloudUser) u).getId()).collect(Collectors.toSet()));
            assertEquals(Set.of("sales", "finance"), ((Set<?>) users[1]).stream().map(g -> ((CloudGroup) g).getId()).collect(Collectors.toSet()));
            EventBus.eventBus.post(new GetMIPLabelsEvent());
            List<?> labels = (List<?>) agent.call("sendMipLabels").args()[0];
            // the parent label can't be applied itself: only the two others, the child named with its parent
            assertEquals(List.of("Public", "Confidential / Finance only"), labels.stream().map(l -> ((MIPLabel) l).getName()).toList());
        }
    }

    @Test
    void searchNamesEachSensitiveFileAndListWithItsSharing() throws Exception {
        try (JobHarness agent = connected()) {
            Map<String, SearchResult> found = searched(agent, o365(true, true, null, null), "o365s1");
            Map<String, String> sharing = new TreeMap<>();
            // the names of each kind sorted, since the agent lists them in no particular order
            found.forEach((path, r) -> sharing.put(path, Stream.of(r.getPermissions().split("(?=Groups: |Users: )"))
                    .map(p -> !p.contains(": ") ? p.trim() : p.substring(0, p.indexOf(": ") + 2)
                    + Stream.of(p.substring(p.indexOf(": ") + 2).trim().split(", ")).sorted().collect(Collectors.joining(", ")))
                    .collect(Collectors.joining(" "))));
            assertEquals(Map.of("OneDrive/Ann Archer/Finance/cards.txt", "Users: Ann Archer",
                    "OneDrive/Ann Archer/Shared/customers.txt", "Company Wide, Users: Ann Archer, Bob Baker, Gail Guest",
                    "OneDrive/Bob Baker/expenses.txt", "Users: Bob Baker, Gail Guest",
                    "OneDrive/Sales/Contracts/deal.txt", "Public Access, Groups: Sales Users: Cy Cole, Gail Guest",
                    "Sharepoint/Sales/Contracts/deal.txt", "Public Access, Groups: Sales Users: Cy Cole, Gail Guest",
                    "Sharepoint/Contoso Intranet/HR/staff.txt", "Users: Ann Archer",
                    "Sharepoint/Sales/list/Customers", "Groups: Sales"), sharing);
            assertEquals("Notes row 2", found.get("Sharepoint/Sales/list/Customers").getSubPath());
        }
    }

    @Test
    void knowledgeBaseSearchSendsEveryFileOfTheUser() throws Exception {
        EmbeddedSearchCommand kb = new EmbeddedSearchCommand();
        java.lang.reflect.Field config = SearchCommand.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(kb, search(o365(true, false, "ann", "finance")));
        try (JobHarness agent = connected()) {
            agent.send(kb, "o365k1");
            Set<String> texts = new TreeSet<>();
            agent.resultsUntilDone("o365k1").forEach(r -> texts.add(r.getFilePath() + ": " + ((EmbeddingResult) r).uncompress().trim()));
            assertEquals(Set.of("OneDrive/Ann Archer/Finance/budget.txt: Budget 2025: travel 1200, software 3400.",
                    "OneDrive/Ann Archer/Finance/cards.txt: confidential: customer card 4532 0151 1283 0366, expires 09/27",
                    "OneDrive/Ann Archer/Shared/customers.txt: Customers paying by card: Acme 5555 5555 5555 4444",
                    "OneDrive/Ann Archer/readme.txt: Nothing to see in here."), texts);
        }
    }

    @Test
    void retrievalSendsTheContentsOfTheChosenUserAndGroup() throws Exception {
        try (JobHarness agent = connected()) {
            agent.send(new RetrievalSearchCommand("", search(o365(true, true, "bob", "sales"))), "o365r1");
            Map<String, String> contents = new HashMap<>();
            for (BaseResult r : agent.resultsUntilDone("o365r1")) {
                contents.put(r.getFilePath(), new String(((RetrievalResult) r).getContent()).trim());
            }
            String deal = "Confidential deal terms; deposit by card 4111 1111 1111 1111";
            // the list's row has no content to retrieve, so only the files come back
            assertEquals(Map.of("OneDrive/Bob Baker/expenses.txt", "Hotel paid with visa 4012888888881881",
                    "OneDrive/Sales/Contracts/deal.txt", deal, "Sharepoint/Sales/Contracts/deal.txt", deal), contents);
        }
    }

    @Test
    void confirmResolvesADriveFileAndAListItemOnceChanged() throws Exception {
        try (JobHarness agent = connected()) {
            Map<String, SearchResult> found = searched(agent, o365(true, true, "ann", "sales"), "o365s2");
            List<SearchResult> chosen = List.of(found.get("OneDrive/Ann Archer/Finance/cards.txt"), found.get("Sharepoint/Sales/list/Customers"));
            for (boolean changed : List.of(false, true)) {
                if (changed) {
                    Files.writeString(data.resolve("users/ann/drive/Finance/cards.txt"), "card removed");
                    Files.writeString(data.resolve("groups/sales/lists/Customers.csv"), "Title,Notes\nAcme,pays by invoice\nGlobex,pays by transfer\n");
                }
                for (SearchResult sr : chosen) {
                    String task = "o365c" + changed + chosen.indexOf(sr);
                    agent.send(confirm(sr), task);
                    PatternMatchResult pm = ((ConfirmResult) agent.resultsUntilDone(task).get(0)).getResults().get(0);
                    assertEquals(changed ? "CONFIRMED_RESOLVED" : "FOUND", pm.getStatus().name(), sr.getFilePath());
                }
            }
        }
    }

    @Test
    void sharingActionsChangeThePermissionsAndAreUndone() throws Exception {
        try (JobHarness agent = connected()) {
            Map<String, SearchResult> found = searched(agent, o365(true, true, "ann", "sales"), "o365s3");
            SearchResult drive = found.get("OneDrive/Ann Archer/Shared/customers.txt");
            SearchResult site = found.get("Sharepoint/Sales/Contracts/deal.txt");
            String drivePath = "users/ann/drive/Shared/customers.txt";
            String sitePath = "groups/sales/drive/Contracts/deal.txt";
            assertEquals("ann bob gail link", sharedWith(drivePath));
            agent.send(action(drive, ActionType.O365_DRIVE_OWNER, ActionVerb.PERFORM), "o365a1");
            agent.await("o365a1", JobState.DONE);
            assertEquals("ann", sharedWith(drivePath));
            agent.send(action(drive, ActionType.O365_DRIVE_OWNER, ActionVerb.UNDO), "o365a2");
            agent.await("o365a2", JobState.DONE);
            // an invitation gives people their access back; a sharing link is not made again
            assertEquals("ann bob gail", sharedWith(drivePath));

            assertEquals("cy gail link sales", sharedWith(sitePath));
            agent.send(action(site, ActionType.O365_SHAREPOINT_DOMAIN, ActionVerb.PERFORM), "o365a3");
            agent.await("o365a3", JobState.DONE);
            assertEquals("cy sales", sharedWith(sitePath));
            agent.send(action(site, ActionType.O365_SHAREPOINT_DOMAIN, ActionVerb.UNDO), "o365a4");
            agent.await("o365a4", JobState.DONE);
            assertEquals("cy gail sales", sharedWith(sitePath));
        }
    }

    @Test
    void deferredActionIsSkippedOnceTheMatchesAreResolved() throws Exception {
        try (JobHarness agent = connected()) {
            Map<String, SearchResult> found = searched(agent, o365(true, true, "bob", "sales"), "o365s4");
            SearchResult expenses = found.get("OneDrive/Bob Baker/expenses.txt");
            SearchResult deal = found.get("Sharepoint/Sales/Contracts/deal.txt");
            Files.writeString(data.resolve("groups/sales/drive/Contracts/deal.txt"), "deposit by transfer");
            for (SearchResult sr : List.of(expenses, deal)) {
                ActionType type = sr == deal ? ActionType.O365_SHAREPOINT_OWNER : ActionType.O365_DRIVE_DOMAIN;
                agent.send(new DeferredActionCommand(new ActionData(sr.getFilePath(), sr.getConfirmPath(), "", sr.getNamedArea()),
                        actions(type), confirm(sr), 1L, ActionVerb.PERFORM_DEFERED, sr.getJobId(), List.of(), ""), "o365d" + type);
                agent.await("o365d" + type, JobState.DONE);
            }
            assertEquals("bob", sharedWith("users/bob/drive/expenses.txt"));
            assertEquals("cy gail link sales", sharedWith("groups/sales/drive/Contracts/deal.txt"));
        }
    }

    @Test
    void protectReportsFilesAddedWhileItRunsUntilCancelled() throws Exception {
        RTCommand command = new RTCommand(new RTSearchConfiguration(patterns("CREDIT_CARD", "KEYWORDconfidential"),
                new RTEndpointSearchConfiguration(), o365(true, true, null, null), null, null, null));
        try (JobHarness agent = connected()) {
            console("log on");
            agent.send(command, "o365p1");
            agent.await("o365p1", JobState.RUNNING);
            // once the drives' and sites' starting points are taken, a new file is a change
            for (String drive : List.of("od-ann", "sp-site-root-hr")) {
                for (int i = 0; !console.toString().contains("/drives/" + drive + "/items/root/delta()?token="); i++) {
                    assertTrue(i < 300, "no delta of " + drive);
                    Thread.sleep(100);
                }
            }
            Files.writeString(data.resolve("users/ann/drive/Finance/trip.txt"), "card 4532 0151 1283 0366");
            Files.writeString(data.resolve("site/sites/HR/drive/starters.txt"), "confidential starters");
            Files.writeString(data.resolve("users/ann/drive/plain.txt"), "nothing");
            Set<String> paths = new TreeSet<>(List.of(agent.result(SearchResult.class).getFilePath(), agent.result(SearchResult.class).getFilePath()));
            assertEquals(Set.of("OneDrive/Ann Archer/Finance/trip.txt", "Sharepoint/HR/starters.txt"), paths);
            EventBus.eventBus.post(new CancelJobEvent("o365p1"));
            agent.await("o365p1", JobState.CANCELLED);
        }
    }
}
