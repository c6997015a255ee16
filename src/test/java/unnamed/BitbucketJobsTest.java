/*
 * Runs the Bitbucket jobs of an agent through one JobHarness, against a BitbucketStandIn started
 * once for the class on a free port, with the host's output kept in LOG. start() stores token
 * credentials and asks once for the repositories before any test runs. Each test then sends one
 * job (search, knowledge base, retrieval, confirm, deferred action or protect) built by
 * bitbucket(), which lets a test change one AtlassianSearchConfiguration. The host and the agent
 * persist across tests. The two tests that commit carry the two highest @Order values, while tests
 * without @Order get JUnit's default middle value and so run before them. Results are keyed as
 * "filePath | subPath".
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.core.events.CancelJobEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.GetBitbucketReposEvent;
import com.zenrelix.ascema.core.events.SetCloudSettingsEvent;
import com.zenrelix.ascema.core.events.TestCloudSettingsEvent;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmResult;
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
import com.zenrelix.ascema.endpointcommon.domain.actions.command.DeferredActionCommand;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.EndpointSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTEndpointSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.BitbucketHistoryType;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.bitbucket.BitbucketStandIn;

/**
 * The Bitbucket jobs of an ATLASSIAN agent, sent as the server sends them, against the stand-in
 * Bitbucket started here with stubs/bitbucket-data (README, "Bitbucket"): payments has a card in
 * main's head file customers.csv, one in develop's gateway.txt, an older one in settings.txt and a
 * commit message, one in a pull request comment and one in a commit comment; website has none.
 * The two jobs that commit to the stand-in run last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BitbucketJobsTest {

    /**
     * Collects the host's output. The protect test watches it for the first commits request.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static BitbucketStandIn bitbucket;
    /**
     * The base URL that every credential and the specific repository use, built from the free
     * port.
     */
    private static String host;
    private static JobHarness agent;
    /** the history of the branches' heads, as the server sends it: no dates unless by date */
    private static final Consumer<AtlassianSearchConfiguration> CURRENT = c -> {
    };

    /**
     * Runs once, so every test shares one host and one agent, along with their state.
     */
    @BeforeAll
    static void start() throws Exception {
        // Port 0 gives a free port. The socket closes before bitbucket.start() binds the same
        // port.
        try (ServerSocket s = new ServerSocket(0)) {
            host = "http://127.0.0.1:" + s.getLocalPort();
            // Autoflush is on, so LOG holds each line as soon as the host prints it.
            bitbucket = new BitbucketStandIn(s.getLocalPort(), Path.of("stubs/bitbucket-data"), new PrintStream(LOG, true));
        }
        bitbucket.start();
        agent = new JobHarness();
        // a personal access token: the REST calls send it as bearer, git as ann's password
        EventBus.eventBus.post(new SetCloudSettingsEvent(credentials("#PAT#", "pat-ann-7f3c"), true, SettingsFile.getInstance().getDeviceType()));
        // the monitor that answers the server's requests starts after the credentials are stored
        agent.ask(new GetBitbucketReposEvent(), "sendAtlassianRepos");
        // Clears the calls made during setup, so a test's call(...) finds only what that test
        // caused.
        agent.calls.clear();
    }

    @AfterAll
    static void stop() throws Exception {
        // The agent is closed before the host it talks to is stopped.
        agent.close();
        bitbucket.stop();
    }

    private static CloudCredentials credentials(String user, String key) {
        // Credentials for the Bitbucket subtype alone, at this class's host.
        return CloudCredentials.createForAtlassian(host, user, key, Set.of(PlatformSubType.BITBUCKET), false);
    }

    /** A search of Bitbucket for card numbers, history CURRENT without dates, changed by the test. */
    private static UnifiedSearchConfiguration bitbucket(Consumer<AtlassianSearchConfiguration> change) {
        SearchFilterCommon common = new SearchFilterCommon();
        // One card-number pattern, at low confidence, with no context words.
        common.addPattern("CREDIT_CARD", "CREDIT_CARD", Confidence.LOW, 1, PatternContextWords.empty());
        AtlassianSearchConfiguration config = new AtlassianSearchConfiguration();
        config.setSearchBitbucket(true);
        config.setHistoryFromDateTime(null);
        config.setHistoryToDateTime(null);
        // The test's change runs after the defaults, so it can override the history type, dates,
        // repositories or branches.
        change.accept(config);
        // The endpoint part has empty lists and both flags false, so only the Atlassian part picks
        // what is searched.
        return new UnifiedSearchConfiguration(common, new EndpointSearchConfiguration(List.of(), List.of(), false, false), null, null, config, null);
    }

    /** "path | subPath" of each result of a finished search, with its owner. */
    private static Map<String, String> search(String task, Consumer<AtlassianSearchConfiguration> change) throws Exception {
        agent.send(new SearchCommand(bitbucket(change)), task);
        Map<String, String> found = new TreeMap<>();
        // A TreeMap keeps the keys sorted. A second result with the same key would replace the
        // first owner.
        agent.resultsUntilDone(task).forEach(r -> found.put(r.getFilePath() + " | " + r.getSubPath(), ((SearchResult) r).getOwner()));
        return found;
    }

    @Test
    void credentialsAreTestedAndSet() throws Exception {
        EventBus.eventBus.post(new TestCloudSettingsEvent(credentials("ann", "wrong")));
        // The status arrives as a list with one entry per subtype, and only the first is read.
        ConnectionStatus wrong = ((List<ConnectionStatus>) agent.call("sendMultiple3rdPartyConnectionStatus").args()[0]).get(0);
        assertFalse(wrong.isStatus());
        assertTrue(wrong.getStatusReason().contains("bad username or password"), wrong.getStatusReason());
        // Testing credentials does not store them, so the token stored in start() is still in use
        // afterwards.
        EventBus.eventBus.post(new TestCloudSettingsEvent(credentials("ann", "secret")));
        ConnectionStatus ok = ((List<ConnectionStatus>) agent.call("sendMultiple3rdPartyConnectionStatus").args()[0]).get(0);
        assertEquals(List.of(PlatformSubType.BITBUCKET, true), List.of(ok.getSubType(), ok.isStatus()));
        assertTrue(SettingsFile.getInstance().getCloudCredentials().get().areUsingBearerToken()); // set in start()
    }

    @Test
    void repositoriesAreListed() throws Exception {
        EventBus.eventBus.post(new GetBitbucketReposEvent());
        // The first argument of the call is the set of repositories.
        Set<BitbucketRepo> repos = (Set<BitbucketRepo>) agent.call("sendAtlassianRepos").args()[0];
        // Both repositories of the project are listed, as project name and repository name.
        assertEquals(Set.of("Shop/payments", "Shop/website"), repos.stream().map(r -> r.getProjectName() + "/" + r.getName()).collect(Collectors.toSet()));
    }

    @Test
    void searchOfTheDefaultBranchFindsItsHeadFilesAndPullRequestComments() throws Exception {
        // By default only the default branch's head files and the pull request comments are
        // searched, which gives two results with different owners.
        assertEquals(Map.of("SHOP/payments/1 | pullrequest-comments", "Bob Builder",
                "SHOP/payments/main/customers.csv | customers.csv", "bob@example.com"), search("bb-current", CURRENT));
        // git got the token from a credential helper: no clone's remote URL holds it
        try (Stream<Path> files = Files.walk(Path.of(SettingsFile.getInstance().getRepositoryFolder()))) {
            // At least one clone must exist under the repository folder, or the following check
            // would pass on nothing.
            List<Path> configs = files.filter(f -> f.endsWith(Path.of(".git", "config"))).toList();
            assertFalse(configs.isEmpty());
            for (Path config : configs) {
                // The token from start() must not appear in any clone's git config.
                assertFalse(Files.readString(config).contains("pat-ann-7f3c"), config.toString());
            }
        }
    }

    @Test
    void searchOfAllBranchesOfOneRepositoryWithCommitComments() throws Exception {
        Set<String> found = search("bb-branches", c -> {
            c.setSearchAllRepos(false);
            // Only the payments repository, built with this class's host.
            c.setSpecificRepos(Set.of(new BitbucketRepo("1", "payments", "Shop", "", "SHOP/payments", host)));
            c.setOnlySearchDefaultBranch(false);
            c.setSearchBitbucketComments(true);
        }).keySet();
        // Searching all branches adds develop's files, and turning on comments adds the commit
        // comment on main's customers.csv.
        assertEquals(Set.of("SHOP/payments/1 | pullrequest-comments", "SHOP/payments/main/customers.csv | commit comment",
                "SHOP/payments/main/customers.csv | customers.csv", "SHOP/payments/develop/customers.csv | customers.csv",
                "SHOP/payments/develop/gateway.txt | gateway.txt"), found);
    }

    @Test
    void historyByDepthAndByDateFindsOlderCommits() throws Exception {
        String message = "SHOP/payments/main/87a613fd2155c8d0673eb43e68da9468436fe74c | commit message";
        Set<String> depth = search("bb-depth", c -> {
            // A depth of three commits reaches the older settings.txt and a commit message. Both
            // are found alongside the head file.
            c.setHistoryType(BitbucketHistoryType.DEPTH);
            c.setHistoryDepth(3);
        }).keySet();
        assertEquals(Set.of("SHOP/payments/1 | pullrequest-comments", "SHOP/payments/main/customers.csv | customers.csv",
                message, "SHOP/payments/main/settings.txt | settings.txt"), depth);
        Set<String> date = search("bb-date", c -> {
            c.setHistoryType(BitbucketHistoryType.DATE);
            c.setHistoryFromDateTime(LocalDateTime.parse("2025-01-01T00:00"));
            // The date window leaves out main's head customers.csv and keeps the older commit, its
            // settings.txt and the pull request comments.
            c.setHistoryToDateTime(LocalDateTime.parse("2025-01-25T00:00"));
        }).keySet();
        assertEquals(Set.of("SHOP/payments/1 | pullrequest-comments", message, "SHOP/payments/main/settings.txt | settings.txt"), date);
    }

    @Test
    void knowledgeBaseSearchSendsTheTexts() throws Exception {
        EmbeddedSearchCommand command = new EmbeddedSearchCommand();
        // The field named config in SearchCommand is set by reflection, as in the Alfresco test.
        java.lang.reflect.Field config = SearchCommand.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(command, bitbucket(CURRENT));
        agent.send(command, "bb-kb");
        Map<String, String> texts = new TreeMap<>();
        agent.resultsUntilDone("bb-kb").forEach(r -> texts.put(r.getFilePath() + " | " + r.getSubPath(), ((EmbeddingResult) r).uncompress().trim()));
        // The texts include repository descriptions and pull request titles, not only files, and
        // website files even though they hold no card.
        assertEquals("Card payments", texts.get("SHOP/payments | repository-description"));
        assertEquals("New gateway", texts.get("SHOP/payments/1 | pullrequest-title"));
        assertEquals("Welcome to the shop", texts.get("SHOP/website/main/index.html | index.html"));
    }

    @Test
    void retrievalSendsTheMatchingContents() throws Exception {
        // A retrieval with an empty first argument returns the content of the matches only.
        agent.send(new RetrievalSearchCommand("", bitbucket(CURRENT)), "bb-retrieval");
        Map<String, String> contents = new TreeMap<>();
        // Keyed by stored filename and decoded with the platform's default charset.
        agent.resultsUntilDone("bb-retrieval").forEach(r -> contents.put(((RetrievalResult) r).getStoredFilename(), new String(((RetrievalResult) r).getContent())));
        // The retrieved content must equal the stub file on disk byte for byte, once decoded.
        assertEquals(Files.readString(Path.of("stubs/bitbucket-data/SHOP/payments/2025-02-10 main/customers.csv")), contents.get("customers.csv"));
        assertEquals(Set.of("customers.csv", "pullrequest-comments.txt"), contents.keySet()); // a text, not a file
    }

    /** Commits to main: runs after the searches. */
    @Test
    @Order(Integer.MAX_VALUE - 1)
    void confirmIsResolvedOnceACommitRemovesTheMatchAndADeferredActionConfirms() throws Exception {
        // Stays null if no customers.csv result arrives, in which case building the confirm
        // throws.
        SearchResult sr = null;
        agent.send(new SearchCommand(bitbucket(CURRENT)), "bb-c0");
        for (BaseResult r : agent.resultsUntilDone("bb-c0")) {
            if (r.getSubPath().equals("customers.csv")) {
                sr = (SearchResult) r;
            }
        }
        ConfirmCommand confirm = new ConfirmCommand(sr.getJobId(), new String[0], sr.getDeviceId(), List.copyOf(sr.getResults()),
                sr.getFilePath(), sr.getSubPath(), sr.getConfirmPath(), sr.getNamedArea());
        agent.send(confirm, "bb-c1");
        // Before the commit the match is still FOUND.
        assertEquals("FOUND", ((ConfirmResult) agent.resultsUntilDone("bb-c1").get(0)).getResults().get(0).getStatus().toString());
        // Commits new content for customers.csv on main through the host's console, dropping the
        // card number.
        bitbucket.console("commit SHOP/payments main customers.csv name,card");
        agent.send(confirm, "bb-c2");
        // The same confirm, sent after the commit, now finds the match gone.
        assertEquals("CONFIRMED_RESOLVED", ((ConfirmResult) agent.resultsUntilDone("bb-c2").get(0)).getResults().get(0).getStatus().toString());
        ActionCollection actions = new ActionCollection();
        actions.addAction(new Action(ActionType.JIRA_LABEL, "secret", "label"));
        // The deferred action reuses the confirm, which is resolved by now, so its result reports
        // CONFIRMED_RESOLVED.
        agent.send(new DeferredActionCommand(new ActionData(sr.getFilePath(), sr.getConfirmPath(), "", sr.getNamedArea()), actions, confirm,
                1L, ActionVerb.PERFORM_DEFERED, "tmpl", List.of(), sr.getDeviceId()), "bb-d1");
        assertEquals("CONFIRMED_RESOLVED", ((ConfirmResult) agent.resultsUntilDone("bb-d1").get(0)).getResults().get(0).getStatus().toString());
    }

    /** Commits to main: runs last. */
    @Test
    @Order(Integer.MAX_VALUE)
    void protectReportsACommitPushedWhileItRuns() throws Exception {
        UnifiedSearchConfiguration search = bitbucket(CURRENT);
        agent.send(new RTCommand(new RTSearchConfiguration(search.getCommonFilter(), new RTEndpointSearchConfiguration(), null, null,
                search.getAtlassian(), null)), "bb-p1");
        agent.await("bb-p1", JobState.RUNNING);
        // Polls up to 100 times, 100 ms apart, until the log shows the first commits request, so
        // the commit below comes after the branch heads are noted.
        for (int i = 0; i < 100 && !LOG.toString().contains("/repos/payments/commits?pagelen=10"); i++) {
            Thread.sleep(100); // the first poll, which notes each branch's head
        }
        // Pushes a new file containing a card number to main while protect is running.
        bitbucket.console("commit SHOP/payments main notes.txt call 4532 0151 1283 0366 back");
        SearchResult rt = agent.result(SearchResult.class);
        // The protect result's path has no branch segment, unlike the search results.
        assertEquals(List.of("SHOP/payments/notes.txt", "notes.txt"), List.of(rt.getFilePath(), rt.getSubPath()));
        // Protect runs until cancelled. Cancelling leaves the agent free for the class's
        // @AfterAll.
        EventBus.eventBus.post(new CancelJobEvent("bb-p1"));
        agent.await("bb-p1", JobState.CANCELLED);
    }
}
