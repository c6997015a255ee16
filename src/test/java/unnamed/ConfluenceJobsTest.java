/*
 * Runs the Confluence job types end to end. Each case sends commands through JobHarness to an
 * agent set up as an Atlassian device with Confluence credentials. The agent talks to a
 * ConfluenceStandIn HTTP server on a free local port, which serves a fresh per-case copy of
 * stubs/confluence-data. Results and outbound calls are read from the harness's queues, and served
 * content is changed by rewriting files in the copy and calling rescan. Setup order matters: data
 * copied and aged, server started, settings written, caches cleared, and only then the agent
 * created; teardown closes the agent before the server.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.UserGroupSpaceCache;
import com.zenrelix.ascema.core.events.CancelJobEvent;
import com.zenrelix.ascema.core.events.CheckAtlassianPathEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.GetAtlassianSpacesEvent;
import com.zenrelix.ascema.core.events.GetCloudUsersEvent;
import com.zenrelix.ascema.core.events.SetCloudSettingsEvent;
import com.zenrelix.ascema.core.events.TestCloudSettingsEvent;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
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
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionType;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionsCommand;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.DeferredActionCommand;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTEndpointSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.confluence.ConfluenceStandIn;

/**
 * The Confluence jobs (device type ATLASSIAN, sub-type CONFLUENCE), sent as the server sends them,
 * against the stand-in Confluence Server serving a copy of stubs/confluence-data.
 */
class ConfluenceJobsTest {

    /** items of stubs/confluence-data, numbered as the stand-in loads them */
    private static final long SUPPLIERS_CSV = 1002, RELEASE_NOTES = 1005, ONBOARDING = 1006;

    /**
     * JUnit makes a new temporary folder for each case, so what one case writes into the data
     * never reaches another.
     */
    @TempDir
    Path data;
    private ConfluenceStandIn confluence;
    /**
     * Base URL built from the server's port; credentials and specific spaces are tied to it.
     */
    private String host;
    private JobHarness agent;

    @BeforeAll
    static void harnessFirst() throws ClassNotFoundException {
        Class.forName(JobHarness.class.getName()); // its test working folder and credentials password, before any setting
    }

    @BeforeEach
    void start() throws Exception {
        // The data is copied rather than served in place, because cases write into it through
        // change().
        FileUtils.copyDirectory(Path.of("stubs/confluence-data").toFile(), data.toFile());
        // a day old, whenever the data was checked out: only what a test changes is recent
        FileTime old = FileTime.from(Instant.now().minus(1, ChronoUnit.DAYS));
        // Files.walk keeps directories open, so the stream is closed by try-with-resources; toList
        // reads every path before any time is set.
        try (Stream<Path> files = Files.walk(data)) {
            for (Path f : files.toList()) {
                Files.setLastModifiedTime(f, old);
            }
        }
        // Port 0 lets the system choose a free port, which port() reads back on the next line.
        confluence = new ConfluenceStandIn(0, data, 2); // two to a page: every list is paged
        host = "http://127.0.0.1:" + confluence.port();
        // stored as a set does it, so the agent starts its Atlassian monitor, with empty caches
        SettingsFile.getInstance().setDeviceType(DeviceType.ATLASSIAN);
        SettingsFile.getInstance().setCloudCredentials(credentials("admin", "adminkey"));
        // clearCaches is called on the class itself, so the caches outlive any one agent; clearing
        // them stops spaces and users cached by one case from leaking into the next.
        UserGroupSpaceCache.clearCaches();
        // Created last, after the settings and caches it starts from.
        agent = new JobHarness();
    }

    @AfterEach
    void stop() {
        // The agent is closed first, so it is no longer calling the server while the server shuts
        // down.
        agent.close();
        confluence.close();
    }

    private CloudCredentials credentials(String user, String key) {
        // Uses the current host, so it only gives a usable base URL once start has set host.
        return CloudCredentials.createForAtlassian(host, user, key, Set.of(PlatformSubType.CONFLUENCE), false);
    }

    /**
     * Writes into the served copy and then calls rescan, so the server picks up the new text
     * before the next command is sent.
     */
    private void change(String file, String text) throws Exception {
        Files.writeString(data.resolve(file), text);
        confluence.rescan();
    }

    /**
     * Each call returns a new object, so a case can narrow its own copy without affecting the
     * others.
     */
    private static AtlassianSearchConfiguration everything() {
        AtlassianSearchConfiguration a = new AtlassianSearchConfiguration();
        a.setSearchConfluence(true);
        a.setSearchPages(true);
        a.setSearchBlog(true);
        a.setSearchConfluenceAttachments(true);
        a.setSearchConfluenceComments(true);
        return a;
    }

    private static UnifiedSearchConfiguration search(AtlassianSearchConfiguration a) {
        // Four patterns are searched: a credit card, an email address, the keyword confidential
        // and an IBAN.
        UnifiedSearchConfiguration u = JobHarness.search(List.of(), List.of(), "CREDIT_CARD", "EMAIL_ADDR", "KEYWORDconfidential", "IBAN");
        u.setAtlassian(a);
        return u;
    }

    /** Each result's path with the names of its patterns. */
    private static Map<String, Set<String>> found(Collection<BaseResult> results) {
        Map<String, Set<String>> found = new TreeMap<>();
        // Keyed by file path, so two results with the same path would keep only the last; pattern
        // names are kept sorted and without duplicates.
        results.forEach(r -> found.put(r.getFilePath(), ((SearchResult) r).getResults().stream().map(PatternMatchResult::getName)
                .collect(Collectors.toCollection(TreeSet::new))));
        return found;
    }

    private Map<String, SearchResult> searchAll(String task) throws InterruptedException {
        agent.send(new SearchCommand(search(everything())), task);
        // Bracketed numbers become (n), so "HR/Onboarding/ Comment (1008)" is looked up as
        // "HR/Onboarding/ Comment (n)" without knowing its id; toMap throws if two results then
        // share a key.
        return agent.resultsUntilDone(task).stream().map(SearchResult.class::cast)
                .collect(Collectors.toMap(r -> r.getFilePath().replaceAll("\\(\\d+\\)", "(n)"), r -> r));
    }

    private static ActionData paths(SearchResult sr) {
        // Every locating field is taken from the search result, so an action targets the item that
        // the search reported.
        return new ActionData(sr.getFilePath(), sr.getConfirmPath(), sr.getActionableId(), sr.getNamedArea());
    }

    private static ActionCollection actions(ActionType type, String value) {
        ActionCollection actions = new ActionCollection();
        // The action type's name is also passed as the third argument.
        actions.addAction(new Action(type, value, type.name()));
        return actions;
    }

    private static ConfirmCommand confirm(SearchResult sr) {
        // Built from the search result's own job, device, matches and paths, so the confirm checks
        // the item against what was found.
        return new ConfirmCommand(sr.getJobId(), new String[0], sr.getDeviceId(), List.copyOf(sr.getResults()),
                sr.getFilePath(), sr.getSubPath(), sr.getConfirmPath(), sr.getNamedArea());
    }

    /** Sends the action's PERFORM, then its UNDO, under one task template; what the host shows after each. */
    private List<String> performAndUndo(SearchResult sr, ActionCollection actions, long shown, String task) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        for (ActionVerb verb : List.of(ActionVerb.PERFORM, ActionVerb.UNDO)) {
            // Both verbs share the template id, which ties the UNDO to the earlier PERFORM, while
            // the task ids differ so each can be awaited separately.
            agent.send(new ActionsCommand(paths(sr), actions, verb, "tmpl-" + task, List.of(), "deviceId"), task + verb);
            agent.await(task + verb, JobState.DONE);
            // Taken only after the step reaches DONE, so the first entry shows the item after
            // PERFORM and the second after UNDO.
            seen.add(confluence.show(shown));
        }
        return seen;
    }

    /** TEST_CLOUD_CREDENTIALS with a wrong key and a right one; SET_CLOUD_CREDENTIALS with a personal access token. */
    @Test
    void credentialsAreTestedAndSet() throws Exception {
        // Requests go through the shared event bus, and the agent's answer is read from the
        // harness's record of its outbound calls.
        EventBus.eventBus.post(new TestCloudSettingsEvent(credentials("admin", "wrong")));
        ConnectionStatus bad = ((List<ConnectionStatus>) agent.call("sendMultiple3rdPartyConnectionStatus").args()[0]).get(0);
        assertEquals(List.of(PlatformSubType.CONFLUENCE, false), List.of(bad.getSubType(), bad.isStatus()));
        // The reason text must carry the 401 status returned for the wrong key; the text itself is
        // shown if the assertion fails.
        assertTrue(bad.getStatusReason().contains("bad username or password?401"), bad.getStatusReason());
        // A user given as an email address with the right key is accepted.
        EventBus.eventBus.post(new TestCloudSettingsEvent(credentials("admin@example.com", "adminkey")));
        assertTrue(((List<ConnectionStatus>) agent.call("sendMultiple3rdPartyConnectionStatus").args()[0]).get(0).isStatus());

        EventBus.eventBus.post(new SetCloudSettingsEvent(credentials("#PAT#", "carolkey"), true, DeviceType.ATLASSIAN));
        // Storing does not happen on the posting thread, so the stored user is polled every 100
        // ms, giving up after 100 tries, about ten seconds.
        for (int i = 0; !"#PAT#".equals(SettingsFile.getInstance().getCloudCredentials().get().getUser()); i++) {
            assertTrue(i < 100, "credentials never stored");
            Thread.sleep(100);
        }
        // the running monitor looks the path up with the stored token
        for (int i = 0; i < 100; i++) {
            // The check is posted again each round because the monitor may not be answering yet;
            // calls to other methods are skipped.
            EventBus.eventBus.post(new CheckAtlassianPathEvent("ENG/Payroll"));
            JobHarness.Call c = agent.calls.poll(200, TimeUnit.MILLISECONDS);
            if (c != null && c.method().equals("sendAtlassianPathStatus")) {
                assertEquals(true, c.args()[0]);
                return;
            }
        }
        // Reached only when no path status arrived in 100 rounds of up to 200 ms each.
        fail("no monitor after the set");
    }

    /** GET_CLOUD_ITEMS CONFLUENCE_SPACE, GET_CLOUD_USERS and CHECK_ATLASSIAN_PATH (a title with '&' too), answered by the running monitor. */
    @Test
    void monitorSendsSpacesUsersAndPaths() throws Exception {
        EventBus.eventBus.post(new GetAtlassianSpacesEvent());
        JobHarness.Call spaces = agent.call("sendAtlassianSpaces");
        // The second argument names the host the spaces were read from.
        assertEquals(host, spaces.args()[1]);
        assertEquals(Set.of("ENG Engineering", "HR Human Resources"), ((Set<AtlassianSpace>) spaces.args()[0]).stream()
                .map(s -> s.getKey() + " " + s.getName()).collect(Collectors.toSet()));

        EventBus.eventBus.post(new GetCloudUsersEvent());
        Set<String> users = new TreeSet<>(), groups = new TreeSet<>();
        // Users and groups arrive in several calls because the server pages every list two at a
        // time; the sixth argument marks the last call, so batches are merged until it is true.
        for (JobHarness.Call c = agent.call("setCloudUsers");; c = agent.call("setCloudUsers")) {
            ((Set<CloudUser>) c.args()[0]).forEach(u -> users.add(u.getDisplayName() + " " + u.getEmail()));
            ((Set<CloudGroup>) c.args()[1]).forEach(g -> groups.add(g.getDisplayName()));
            if ((Boolean) c.args()[5]) {
                break;
            }
        }
        assertEquals(Set.of("Ann Admin admin@example.com", "Bob Builder bob@example.com", "Carol Clerk carol@example.com"), users);
        assertEquals(Set.of("confluence-administrators", "confluence-users", "engineering", "hr"), groups);

        // A new page with '&' in its title, checking that such titles are looked up intact.
        change("ENG/R&D.html", "<p>Plans.</p>");
        for (String path : List.of("ENG/Payroll", "ENG/Nothing", "HR/Payroll", "ENG/R&D")) {
            EventBus.eventBus.post(new CheckAtlassianPathEvent(path));
            JobHarness.Call c = agent.call("sendAtlassianPathStatus");
            // Only the two existing pages must report true; the third argument echoes the path
            // asked, which pairs each answer with its request, for example HR/Payroll gives false.
            assertEquals(List.of(List.of("ENG/Payroll", "ENG/R&D").contains(path), path), List.of(c.args()[0], c.args()[2]));
        }
    }

    /** UNIFIED_SEARCH: pages, blog posts, attachments, comments and earlier versions; then one space only. */
    @Test
    void searchFindsEachSensitiveItemAndVersion() throws Exception {
        // The current payroll page no longer holds a card number, so with all versions searched
        // the card is found only in version 1.
        change("ENG/Payroll.html", "<p>Paid by bank transfer.</p>");
        AtlassianSearchConfiguration all = everything();
        all.setSearchAllVersions(true);
        agent.send(new SearchCommand(search(all)), "s1");
        assertEquals(Map.of("ENG/Payroll(Version 1)", Set.of("CREDIT_CARD"), "ENG/Payroll/suppliers.csv", Set.of("IBAN"),
                "ENG/Blog/Release notes", Set.of("EMAIL_ADDR"), "HR/Onboarding/ Comment (1008)", Set.of("KEYWORDconfidential")),
                found(agent.resultsUntilDone("s1")));

        AtlassianSearchConfiguration hr = everything();
        // With all spaces turned off, the specific space set is the whole scope; it names the HR
        // space on the same host.
        hr.setSearchAllSpaces(false);
        hr.setSpecificSpaces(Set.of(new AtlassianSpace("2", "HR", "Human Resources", "global", host)));
        agent.send(new SearchCommand(search(hr)), "s2");
        // Only the comment remains, since the other three findings are in ENG.
        assertEquals(Set.of("HR/Onboarding/ Comment (1008)"), found(agent.resultsUntilDone("s2")).keySet());
    }

    /** KNOWLEDGEBASE_SEARCH sends every item's text; RETRIEVAL sends the matching items with their contents. */
    @Test
    void knowledgeBaseAndRetrievalSendTheItems(@TempDir Path retrieved) throws Exception {
        AtlassianSearchConfiguration hr = everything();
        hr.setSearchAllSpaces(false);
        hr.setSpecificSpaces(Set.of(new AtlassianSpace("2", "HR", "Human Resources", "global", host)));
        EmbeddedSearchCommand kb = new EmbeddedSearchCommand();
        // EmbeddedSearchCommand is given its configuration by setting the field config declared in
        // SearchCommand through reflection.
        java.lang.reflect.Field config = SearchCommand.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(kb, search(hr));
        agent.send(kb, "kb1");
        agent.await("kb1", JobState.DONE);
        Set<String> embedded = new TreeSet<>();
        // Results are drained until none arrives within a second; the job has already reached DONE
        // before draining starts.
        for (BaseResult r; (r = agent.results.poll(1, TimeUnit.SECONDS)) != null;) {
            embedded.add(((EmbeddingResult) r).getFilePath());
        }
        // Every HR item is sent, whether or not it matches: the page, its attachment and the
        // comment.
        assertEquals(Set.of("HR/Onboarding", "HR/Onboarding/starters.txt", "HR/Onboarding/ Comment (1008)"), embedded);

        agent.send(new RetrievalSearchCommand(retrieved.toString(), search(hr)), "r1");
        // Only the first result is read; among HR items only the comment holds a match.
        RetrievalResult r = (RetrievalResult) agent.resultsUntilDone("r1").get(0);
        assertEquals("HR/Onboarding/ Comment (1008)", r.getFilePath());
        assertTrue(new String(r.getContent()).contains("confidential salary list"));
    }

    /** CONFIRM of a page, an attachment and a comment: unchanged ones stay found, changed ones are resolved. */
    @Test
    void confirmResolvesItemsOnceChanged() throws Exception {
        Map<String, SearchResult> found = searchAll("s1");
        // The page and the attachment are rewritten without their matches before confirming; the
        // comment is left as it was.
        change("ENG/Payroll.html", "<p>Paid by bank transfer.</p>");
        change("ENG/Payroll.attachments/suppliers.csv", "name,iban\nAcme Ltd,see contract\n");
        Map<String, String> statuses = new TreeMap<>();
        for (String path : List.of("ENG/Payroll", "ENG/Payroll/suppliers.csv", "HR/Onboarding/ Comment (n)")) {
            // Each confirm gets its own task id, built from the path.
            agent.send(confirm(found.get(path)), "c-" + path);
            PatternMatchResult pm = ((ConfirmResult) agent.resultsUntilDone("c-" + path).get(0)).getResults().get(0);
            statuses.put(path, pm.getStatus() + " " + pm.getResultStatusReason());
        }
        // Changed items come back CONFIRMED_RESOLVED with reason REDACTED; the untouched comment
        // stays FOUND with NOT_REDACTED.
        assertEquals(Map.of("ENG/Payroll", "CONFIRMED_RESOLVED REDACTED", "ENG/Payroll/suppliers.csv", "CONFIRMED_RESOLVED REDACTED",
                "HR/Onboarding/ Comment (n)", "FOUND NOT_REDACTED"), statuses);
    }

    /** PERFORM_ACTIONS: each action is seen on Confluence, and gone again after its UNDO. */
    @Test
    void actionsAreSeenOnConfluenceAndUndone() throws Exception {
        Map<String, SearchResult> found = searchAll("s1");
        SearchResult blog = found.get("ENG/Blog/Release notes");
        SearchResult comment = found.get("HR/Onboarding/ Comment (n)");
        SearchResult attachment = found.get("ENG/Payroll/suppliers.csv");

        List<String> label = performAndUndo(blog, actions(ActionType.CONFLUENCE_LABEL, "Sensitive Data"), RELEASE_NOTES, "a1");
        // The label "Sensitive Data" is expected to appear lowercased with an underscore.
        assertTrue(label.get(0).contains("labels [sensitive_data]"), label.get(0));
        assertTrue(label.get(1).contains("labels []"), label.get(1));

        List<String> note = performAndUndo(blog, actions(ActionType.CONFLUENCE_COMMENT, "remove the address"), RELEASE_NOTES, "a2");
        assertTrue(note.get(0).contains("by admin: remove the address"), note.get(0));
        assertFalse(note.get(1).contains("remove the address"), note.get(1));
        // Undoing the comment removes only the comment, so the shown text still starts with the
        // post's id and type.
        assertTrue(note.get(1).startsWith(RELEASE_NOTES + " blogpost"), note.get(1)); // the post itself stays

        List<String> onFile = performAndUndo(attachment, actions(ActionType.CONFLUENCE_COMMENT, "bank details"), SUPPLIERS_CSV, "a3");
        // A comment on an attachment shows as a new version of the file; the undo adds a third
        // version with an empty comment rather than going back to the first.
        assertTrue(onFile.get(0).contains("version 2") && onFile.get(0).endsWith("comment: bank details\n"), onFile.get(0));
        assertTrue(onFile.get(1).contains("version 3") && onFile.get(1).endsWith("comment: \n"), onFile.get(1));

        // a comment's restriction goes on its page, to the comment's author (and the agent's own user)
        List<String> owner = performAndUndo(comment, actions(ActionType.CONFLUENCE_RESTRICT_TO_OWNER, ""), ONBOARDING, "a4");
        assertTrue(owner.get(0).contains("read restricted to users [carol, admin] groups []"), owner.get(0));
        // Undo empties both the user and group lists.
        assertTrue(owner.get(1).contains("read restricted to users [] groups []"), owner.get(1));

        // Two actions in one collection are performed and undone together, and the user is named
        // by its key rather than its name.
        ActionCollection userAndGroup = actions(ActionType.CONFLUENCE_RESTRICT_TO_USER, "9f9d51bc70ef31ca9c14f307980a29d8"); // bob's key
        userAndGroup.addAction(new Action(ActionType.CONFLUENCE_RESTRICT_TO_GROUP, "engineering", "group"));
        List<String> restricted = performAndUndo(blog, userAndGroup, RELEASE_NOTES, "a5");
        // These restrictions limit updates, whereas the owner restriction above limited reads.
        assertTrue(restricted.get(0).contains("update restricted to users [bob, admin] groups [engineering]"), restricted.get(0));
        assertTrue(restricted.get(1).contains("update restricted to users [] groups []"), restricted.get(1));
    }

    /** PERFORM_DEFERRED_ACTION: acts while the matches remain, and not once they are resolved. */
    @Test
    void deferredActionRunsOnlyWhileMatchesRemain() throws Exception {
        SearchResult blog = searchAll("s1").get("ENG/Blog/Release notes");
        ActionCollection label = actions(ActionType.CONFLUENCE_LABEL, "pii");
        // The deferred command carries a confirm built from the search result, and the label is
        // only expected while that check still finds matches.
        agent.send(new DeferredActionCommand(paths(blog), label, confirm(blog), 1L, ActionVerb.PERFORM_DEFERED, "tmpl-d1", List.of(), "deviceId"), "d1");
        agent.await("d1", JobState.DONE);
        assertTrue(confluence.show(RELEASE_NOTES).contains("labels [pii]"));
        // The undo is sent under the same template as the perform it reverses.
        agent.send(new DeferredActionCommand(paths(blog), label, confirm(blog), 1L, ActionVerb.UNDO_DEFERED, "tmpl-d1", List.of(), "deviceId"), "d2");
        agent.await("d2", JobState.DONE);
        assertTrue(confluence.show(RELEASE_NOTES).contains("labels []"));

        // The post is rewritten without its address, so the next deferred perform finds no match
        // and the labels stay empty.
        change("ENG/blog/Release notes.html", "<p>Version 2 is out.</p>");
        agent.send(new DeferredActionCommand(paths(blog), label, confirm(blog), 1L, ActionVerb.PERFORM_DEFERED, "tmpl-d3", List.of(), "deviceId"), "d3");
        agent.await("d3", JobState.DONE);
        assertTrue(confluence.show(RELEASE_NOTES).contains("labels []"));
    }

    /** PROTECT: items added or changed while it runs are reported at once, until CANCEL_JOB. */
    @Test
    void protectReportsNewAndChangedItemsUntilCancelled() throws Exception {
        // These three items get fresh modification times, while start aged every other file by a
        // day, so only these are expected in the report.
        change("HR/Onboarding.attachments/card.txt", "card 5555 5555 5555 4444");
        change("ENG/blog/Card post.txt", "pay with 4532 0151 1283 0366");
        change("HR/Onboarding.html", "<p>Confidential: the door code.</p>");
        // The RT configuration reuses the common filter of the four-pattern search, a default
        // endpoint part and the full Confluence configuration; the null slots stay unset.
        RTCommand protect = new RTCommand(new RTSearchConfiguration(search(everything()).getCommonFilter(), new RTEndpointSearchConfiguration(),
                null, null, everything(), null));
        agent.send(protect, "p1");
        Set<String> reported = new TreeSet<>();
        while (reported.size() < 3) {
            // Waits up to 30 seconds for each result; a missing result fails with the paths
            // reported so far.
            BaseResult r = agent.results.poll(30, TimeUnit.SECONDS);
            assertNotNull(r, "reported only " + reported);
            assertEquals(BaseResult.ResultType.RT_PROTECT_RESULT, r.getResultType());
            reported.add(r.getFilePath());
        }
        // Paths come back in the agent's naming: the new attachment under its page, the blog post
        // under Blog without its .txt, and the page by its title.
        assertEquals(Set.of("HR/Onboarding/card.txt", "ENG/Blog/Card post", "HR/Onboarding"), reported);
        // PROTECT keeps running until cancelled, so the case ends by posting CancelJobEvent and
        // waiting for the CANCELLED state.
        EventBus.eventBus.post(new CancelJobEvent("p1"));
        agent.await("p1", JobState.CANCELLED);
    }
}
