/*
 * Runs each Jira job against a JiraStandIn server started for every test on a free local port. The
 * server works from a copy of stubs/jira-data in the test's temp folder, so what it changes can be
 * read back from issue files on disk. Most tests call connect first, which posts credentials on
 * the EventBus and waits until SettingsFile holds this test's host. Jobs are then sent through a
 * JobHarness, and jira.command changes issues on the server between steps. Results, confirm
 * statuses and issue files are compared with the sample data's known contents.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.core.events.CancelJobEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.GetJiraProjectsEvent;
import com.zenrelix.ascema.core.events.GetJiraSecuritySchemesEvent;
import com.zenrelix.ascema.core.events.SetCloudSettingsEvent;
import com.zenrelix.ascema.core.events.TestCloudSettingsEvent;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmResult;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.EmbeddedSearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.EmbeddingResult;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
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
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraIssueSecurityLevel;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.jira.JiraStandIn;

/**
 * The Jira jobs of an ATLASSIAN agent (sub-type JIRA), as the server sends them and the agent
 * joins them, against the stand-in Jira host on a copy of its sample data (stubs/jira-data).
 */
class JiraJobsTest {

    /**
     * A fresh copy for each test means a test that changes issues never touches the sample data or
     * the next test.
     */
    @TempDir
    Path data;
    private JiraStandIn jira;
    private String host;

    @BeforeEach
    void startJira() throws Exception {
        // The sample folder is a relative path, resolved against the working folder the tests run
        // in.
        Path sample = Paths.get("stubs/jira-data");
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path f : files.toList()) {
                // Each copied path keeps its place relative to the sample root, so the server sees
                // the same layout under data.
                Path to = data.resolve(sample.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                } else {
                    // an hour old, so that only what a test changes counts as changed in the last minute
                    Files.setLastModifiedTime(Files.copy(f, to), FileTime.from(Instant.now().minusSeconds(3600)));
                }
            }
        }
        int port;
        // Binding port 0 makes the system pick a free port. The socket is closed at once so the
        // server can listen on that number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The server reads and writes issues under data, and its output goes to a stream that
        // discards it.
        jira = new JiraStandIn(data, false, new PrintStream(OutputStream.nullOutputStream()));
        jira.start(port);
        // The same host string goes into the credentials and into the hostnames expected on
        // projects.
        host = "http://127.0.0.1:" + port;
    }

    @AfterEach
    void stopJira() {
        // Stopping after each test frees the port, and the next test starts a new server on its
        // own port.
        jira.stop();
    }

    private CloudCredentials credentials(String user, String key) {
        // The last argument is false here. credentialsAreTestedThenStored passes true for the
        // variant its javadoc calls a key marked as cloud.
        return CloudCredentials.createForAtlassian(host, user, key, Set.of(PlatformSubType.JIRA), false);
    }

    /** SET_CLOUD_CREDENTIALS as the JMS client posts it, once stored. */
    private void connect() throws InterruptedException {
        EventBus.eventBus.post(new SetCloudSettingsEvent(credentials("admin", "secret"), true, DeviceType.ENDPOINT));
        // Waits up to 200 × 25 ms, 5 seconds, for the stored credentials to name this test's host.
        // Credentials left by an earlier test point at another port, so merely having credentials
        // would not be enough. On timeout the loop ends without failing.
        for (int i = 0; i < 200 && !SettingsFile.getInstance().getCloudCredentials().map(c -> c.getHost().equals(host)).orElse(false); i++) {
            Thread.sleep(25);
        }
    }

    /**
     * Only Jira searching is switched on. Tests that find history without setting it rely on the
     * defaults searching all projects and history.
     */
    private static AtlassianSearchConfiguration jira() {
        AtlassianSearchConfiguration c = new AtlassianSearchConfiguration();
        c.setSearchJira(true);
        return c;
    }

    private static UnifiedSearchConfiguration search(AtlassianSearchConfiguration jira, String... patterns) {
        // Takes only the common filter from JobHarness.search with no include or exclude paths.
        // The Jira settings go in the fifth slot and the other slots are null.
        return new UnifiedSearchConfiguration(JobHarness.search(List.of(), List.of(), patterns).getCommonFilter(), null, null, null, jira, null);
    }

    private static Map<String, String> pathsAndParts(List<BaseResult> results) {
        Map<String, String> ret = new TreeMap<>();
        // Keyed by file path, so when two results share a path the later sub path replaces the
        // earlier.
        results.forEach(r -> ret.put(r.getFilePath(), ((SearchResult) r).getSubPath()));
        return ret;
    }

    private static SearchResult find(List<BaseResult> results, String path) {
        // Returns the first result whose path equals the given one, and orElseThrow fails the test
        // when there is none.
        return (SearchResult) results.stream().filter(r -> r.getFilePath().equals(path)).findFirst().orElseThrow();
    }

    private String issueFile(String key) throws Exception {
        // The project folder is the part of the key before the dash, so "IT-2" reads
        // data/IT/IT-2/issue.txt.
        return Files.readString(data.resolve(key.split("-")[0]).resolve(key).resolve("issue.txt"));
    }

    private static ActionCollection actions(Action... actions) {
        ActionCollection ret = new ActionCollection();
        for (Action a : actions) {
            ret.addAction(a);
        }
        return ret;
    }

    private static ActionData paths(SearchResult sr) {
        return new ActionData(sr.getFilePath(), sr.getConfirmPath(), sr.getActionableId(), sr.getNamedArea());
    }

    private static ConfirmCommand confirm(SearchResult sr) {
        // A confirm built from a search result's own paths, named area and a copy of its matches,
        // so the job rechecks exactly what was found.
        return new ConfirmCommand(sr.getJobId(), new String[0], sr.getDeviceId(), List.copyOf(sr.getResults()), sr.getFilePath(),
                sr.getSubPath(), sr.getConfirmPath(), sr.getNamedArea());
    }

    private static String confirmed(JobHarness agent, BaseCommand confirm, String task) throws InterruptedException {
        agent.send(confirm, task);
        // Waits for the confirm task to finish and reports the first match as "STATUS REASON".
        PatternMatchResult pm = ((ConfirmResult) agent.resultsUntilDone(task).get(0)).getResults().get(0);
        return pm.getStatus() + " " + pm.getResultStatusReason();
    }

    /**
     * TEST/SET_CLOUD_CREDENTIALS: a wrong key is not connected, with Jira's answer; a key, a token, or
     * a key marked as cloud (tried on premises next) connects; SET stores them.
     */
    @Test
    void credentialsAreTestedThenStored() throws Exception {
        try (JobHarness agent = new JobHarness()) {
            List<ConnectionStatus> statuses = new ArrayList<>();
            // The credentials are tried in order, and each test event is answered by one call
            // whose first argument is a list of connection statuses. The third uses the user
            // "#PAT#" with a token as its key.
            for (CloudCredentials c : List.of(credentials("admin", "wrong"), credentials("admin", "secret"),
                    credentials("#PAT#", "NjM1OyK3RZg9FQG5QtYyEYxA"),
                    CloudCredentials.createForAtlassian(host, "admin", "secret", Set.of(PlatformSubType.JIRA), true))) {
                EventBus.eventBus.post(new TestCloudSettingsEvent(c));
                @SuppressWarnings("unchecked")
                List<ConnectionStatus> answer = (List<ConnectionStatus>) agent.call("sendMultiple3rdPartyConnectionStatus").args()[0];
                statuses.add(answer.get(0));
            }
            // Only the wrong key fails, and its reason carries the server's 401 answer. A success
            // carries an empty reason.
            assertEquals(List.of("JIRA false Failed to login, bad username or password? 401 Unauthorized", "JIRA true ", "JIRA true ", "JIRA true "),
                    statuses.stream().map(s -> s.getSubType() + " " + s.isStatus() + " " + s.getStatusReason()).toList());

            connect();
            // The event carried ENDPOINT, yet the stored device type after connecting is
            // ATLASSIAN.
            assertEquals(DeviceType.ATLASSIAN, SettingsFile.getInstance().getDeviceType());
            assertEquals("secret", SettingsFile.getInstance().getCloudCredentials().orElseThrow().getPwd());
        }
    }

    /** GET_CLOUD_ITEMS JIRA_PROJECT and JIRA_SECURITY_LEVEL, answered by the monitor the stored credentials started. */
    @Test
    void cloudItemsAreTheProjectsAndSecurityLevels() throws Exception {
        try (JobHarness agent = new JobHarness()) {
            connect();
            // Projects are asked for up to 50 times at 200 ms intervals. Calls with other method
            // names are passed over until sendJiraProjects arrives.
            JobHarness.Call projects = null;
            for (int i = 0; i < 50 && (projects == null || !projects.method().equals("sendJiraProjects")); i++) { // until the new monitor listens
                EventBus.eventBus.post(new GetJiraProjectsEvent());
                projects = agent.calls.poll(200, TimeUnit.MILLISECONDS);
            }
            assertNotNull(projects, "no projects sent");
            @SuppressWarnings("unchecked")
            Set<JiraProject> sent = (Set<JiraProject>) projects.args()[0];
            // Both projects must carry this test's host as their hostname.
            assertEquals(Set.of("HR Human Resources " + host, "IT IT Service Desk " + host),
                    sent.stream().map(p -> p.getKey() + " " + p.getName() + " " + p.getHostname()).collect(Collectors.toSet()));
            EventBus.eventBus.post(new GetJiraSecuritySchemesEvent());
            @SuppressWarnings("unchecked")
            Set<JiraIssueSecurityLevel> levels = (Set<JiraIssueSecurityLevel>) agent.call("sendJiraSecurityLevels").args()[0];
            // Security levels are compared as "id name", ignoring order.
            assertEquals(Set.of("10100 Staff", "10101 Managers"), levels.stream().map(l -> l.getId() + " " + l.getName()).collect(Collectors.toSet()));
        }
    }

    /** UNIFIED_SEARCH of every project: the issue, comment, attachment, history or workflow that holds a pattern, none of the clean ones. */
    @Test
    void searchNamesEachItemThatHoldsAPattern() throws Exception {
        AtlassianSearchConfiguration config = jira();
        config.setSearchJiraWorkflows(true);
        try (JobHarness agent = new JobHarness()) {
            connect();
            agent.send(new SearchCommand(search(config, "CREDIT_CARD", "KEYWORDconfidential")), "js1");
            // Each path names where a pattern sits: an issue, a comment by its id, an attachment,
            // a history entry or a workflow. Clean items such as IT-1 are absent.
            assertEquals(Map.of("HR/HR-1", "description", "HR/HR-2 comment 1000000201", "comment", "HR/HR-3/bank-details.txt", "bank-details.txt",
                    "HR/HR-4", "history", "IT/IT-2", "description", "workflows/HR approval", "description"),
                    pathsAndParts(agent.resultsUntilDone("js1")));
        }
    }

    /** Specific projects: only those of this host are searched; without history an old value is not found. */
    @Test
    void searchOfSpecificProjectsKeepsToThem() throws Exception {
        AtlassianSearchConfiguration config = jira();
        config.setSearchAllProjects(false);
        config.setSearchJiraHistory(false);
        // The IT project carries another host, so only HR is searched. With history off, HR-4,
        // whose match appears only under "history" in the full search, is not found.
        config.setSpecificProjects(Set.of(new JiraProject("10000", "HR", "Human Resources", "business", false, host),
                new JiraProject("10001", "IT", "IT Service Desk", "service_desk", false, "http://elsewhere")));
        try (JobHarness agent = new JobHarness()) {
            connect();
            agent.send(new SearchCommand(search(config, "CREDIT_CARD")), "js2");
            assertEquals(Set.of("HR/HR-1", "HR/HR-2 comment 1000000201", "HR/HR-3/bank-details.txt"),
                    pathsAndParts(agent.resultsUntilDone("js2")).keySet());
        }
    }

    /** KNOWLEDGEBASE_SEARCH: the text of every part of every issue. */
    @Test
    void knowledgeBaseSearchSendsTheTextOfEachPart() throws Exception {
        AtlassianSearchConfiguration config = jira();
        config.setSearchAllProjects(false);
        config.setSpecificProjects(Set.of(new JiraProject("10001", "IT", "IT Service Desk", "service_desk", false, host)));
        EmbeddedSearchCommand command = new EmbeddedSearchCommand();
        Field field = SearchCommand.class.getDeclaredField("config");
        field.setAccessible(true);
        // Same reflection as the file test. No patterns are given, yet every part's text is
        // expected.
        field.set(command, search(config));
        try (JobHarness agent = new JobHarness()) {
            connect();
            agent.send(command, "jk1");
            agent.await("jk1", JobState.DONE);
            Map<String, String> texts = new TreeMap<>();
            // Results are read after DONE until the queue stays empty for two seconds, each keyed
            // by path and part.
            for (BaseResult r; (r = agent.results.poll(2, TimeUnit.SECONDS)) != null;) {
                texts.put(r.getFilePath() + " " + ((EmbeddingResult) r).getSubPath(), ((EmbeddingResult) r).uncompress().trim());
            }
            assertEquals(Map.of("IT/IT-1 summary", "Laptop replacement", "IT/IT-1 description", "The laptop screen is broken.",
                    "IT/IT-2 summary", "Software licence purchase", "IT/IT-2 description", "Buy the licence with the company card 6011 0009 9013 9424."),
                    texts);
        }
    }

    /** RETRIEVAL: the text of a matching part, or the attachment's file. */
    @Test
    void retrievalSendsTheMatchingContents() throws Exception {
        try (JobHarness agent = new JobHarness()) {
            connect();
            agent.send(new RetrievalSearchCommand("", search(jira(), "CREDIT_CARD")), "jr1");
            Map<String, String> contents = new HashMap<>();
            for (BaseResult r : agent.resultsUntilDone("jr1")) {
                contents.put(((RetrievalResult) r).getStoredFilename(), new String(((RetrievalResult) r).getContent()));
            }
            // A stored filename is the result path, an underscore and a part name. The
            // attachment's content must equal its file on disk.
            assertEquals(Files.readString(data.resolve("HR/HR-3/attachments/bank-details.txt")), contents.get("HR/HR-3/bank-details.txt_bank-details.txt"));
            assertEquals("The refund went to the card 5555 5555 5555 4444 you gave us.", contents.get("HR/HR-2 comment 1000000201_comment.txt"));
            // Five matching items in all, counted by distinct stored filename.
            assertEquals(5, contents.size());
        }
    }

    /** CONFIRM: an unchanged issue keeps its match; once its description is changed on Jira the match is resolved. */
    @Test
    void confirmResolvesAnIssueOnceItIsChanged() throws Exception {
        try (JobHarness agent = new JobHarness()) {
            connect();
            agent.send(new SearchCommand(search(jira(), "CREDIT_CARD")), "jc0");
            SearchResult hr1 = find(agent.resultsUntilDone("jc0"), "HR/HR-1");
            // An unchanged Jira issue confirms as FOUND, where an unchanged file confirms as
            // ALERTED.
            assertEquals("FOUND NOT_REDACTED", confirmed(agent, confirm(hr1), "jc1"));
            // The new description has no card, so the same confirm now resolves the match.
            jira.command("set HR-1 description Please pay the first salary to the bank account.");
            assertEquals("CONFIRMED_RESOLVED REDACTED", confirmed(agent, confirm(hr1), "jc2"));
        }
    }

    /** PERFORM_ACTIONS: a label and a security level seen on the issue; the undo removes the label and brings the old level back. */
    @Test
    void actionsLabelAndRestrictAnIssueThenUndo() throws Exception {
        // IT-2 starts at level 10100, so the undo must bring that level back rather than just
        // clear the level.
        jira.command("set IT-2 security 10100");
        try (JobHarness agent = new JobHarness()) {
            connect();
            agent.send(new SearchCommand(search(jira(), "CREDIT_CARD")), "ja0");
            SearchResult it2 = find(agent.resultsUntilDone("ja0"), "IT/IT-2");
            ActionCollection actions = actions(new Action(ActionType.JIRA_LABEL, "card-found", "label"),
                    new Action(ActionType.JIRA_RESTRICT_TO_SEC_LEVEL, "10101", "managers"));
            // The actions name the search job ja0 and run as their own task ja1.
            agent.send(new ActionsCommand(paths(it2), actions, ActionVerb.PERFORM, "ja0", List.of(), "deviceId"), "ja1");
            agent.await("ja1", JobState.DONE);
            // Both changes must be visible as lines in the issue file the server keeps.
            assertTrue(issueFile("IT-2").contains("labels: card-found\n") && issueFile("IT-2").contains("security: 10101\n"), issueFile("IT-2"));
            agent.send(new ActionsCommand(paths(it2), actions, ActionVerb.UNDO, "ja0", List.of(), "deviceId"), "ja2");
            agent.await("ja2", JobState.DONE);
            assertTrue(issueFile("IT-2").contains("security: 10100\n"), issueFile("IT-2"));
            // After the undo no labels line is left, so the added label was the only one.
            assertFalse(issueFile("IT-2").contains("labels:"), issueFile("IT-2"));
        }
    }

    /** PERFORM_DEFERRED_ACTION: done while the match is there; not done once the issue no longer holds it. */
    @Test
    void deferredActionIsDoneOnlyWhileTheMatchRemains() throws Exception {
        try (JobHarness agent = new JobHarness()) {
            connect();
            agent.send(new SearchCommand(search(jira(), "CREDIT_CARD")), "jd0");
            List<BaseResult> found = agent.resultsUntilDone("jd0");
            SearchResult it2 = find(found, "IT/IT-2");
            // The deferred action carries a confirm for IT-2, whose card is still there, so the
            // label is applied.
            agent.send(new DeferredActionCommand(paths(it2), actions(new Action(ActionType.JIRA_LABEL, "deferred", "label")), confirm(it2), 1L,
                    ActionVerb.PERFORM_DEFERED, "jd0", List.of(), "deviceId"), "jd1");
            agent.await("jd1", JobState.DONE);
            assertTrue(issueFile("IT-2").contains("labels: deferred\n"), issueFile("IT-2"));

            SearchResult hr1 = find(found, "HR/HR-1");
            // The card leaves HR-1's description before the deferred action is sent.
            jira.command("set HR-1 description Paid to the bank account.");
            agent.send(new DeferredActionCommand(paths(hr1), actions(new Action(ActionType.JIRA_LABEL, "deferred", "label")), confirm(hr1), 2L,
                    ActionVerb.PERFORM_DEFERED, "jd0", List.of(), "deviceId"), "jd2");
            agent.await("jd2", JobState.DONE);
            // Only the label HR-1 already had remains, so "deferred" was not added.
            assertTrue(issueFile("HR-1").contains("labels: payroll\n"), issueFile("HR-1"));
        }
    }

    /** PROTECT: an issue added, then a comment added while it runs, each a real-time result; CANCEL_JOB ends it. */
    @Test
    void protectReportsIssuesChangedWhileItRuns() throws Exception {
        AtlassianSearchConfiguration config = jira();
        // The Jira settings go in the fifth slot of the real-time configuration, with no endpoint
        // folders.
        RTCommand command = new RTCommand(new RTSearchConfiguration(search(config, "CREDIT_CARD").getCommonFilter(), null, null, null, config, null));
        try (JobHarness agent = new JobHarness()) {
            connect();
            // This issue is created just before the job starts. The copied issues are an hour old,
            // so only this one is new enough to be reported.
            jira.command("new HR alice Travel | Book the flight with card 4532 0151 1283 0366.");
            agent.send(command, "jp1");
            agent.await("jp1", JobState.RUNNING);
            BaseResult added = agent.results.poll(30, TimeUnit.SECONDS);
            assertNotNull(added, "no result for the new issue");
            assertEquals(List.of(BaseResult.ResultType.RT_PROTECT_RESULT, "HR/HR-5"), List.of(added.getResultType(), added.getFilePath()));
            // A comment added while the job runs comes back with its comment id in the path.
            jira.command("comment IT-1 bob My card is 5555 5555 5555 4444.");
            BaseResult comment = agent.results.poll(30, TimeUnit.SECONDS);
            assertNotNull(comment, "no result for the new comment");
            assertEquals("IT/IT-1 comment 1000100101", comment.getFilePath());
            EventBus.eventBus.post(new CancelJobEvent("jp1"));
            agent.await("jp1", JobState.CANCELLED);
        }
    }

    /** A search with a key Jira refuses ends as a lost cloud connection. */
    @Test
    void searchWithAWrongKeyLosesTheConnection() throws Exception {
        try (JobHarness agent = new JobHarness()) {
            connect();
            // The wrong key is stored with the ATLASSIAN type, and the loop below waits up to 5
            // seconds until the stored key reads "wrong".
            EventBus.eventBus.post(new SetCloudSettingsEvent(credentials("admin", "wrong"), false, DeviceType.ATLASSIAN));
            for (int i = 0; i < 200 && !SettingsFile.getInstance().getCloudCredentials().orElseThrow().getPwd().equals("wrong"); i++) {
                Thread.sleep(25);
            }
            agent.send(new SearchCommand(search(jira(), "CREDIT_CARD")), "jw1");
            // The server refuses the stored key, and the job ends in LOST_CLOUD_CONNECTION rather
            // than DONE.
            agent.await("jw1", JobState.LOST_CLOUD_CONNECTION);
        }
    }
}
