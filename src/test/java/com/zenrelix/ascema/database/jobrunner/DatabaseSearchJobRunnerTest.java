/*
 * Runs DatabaseSearchJobRunner end to end on a throwaway PostgreSQL table in which one row holds a
 * card number. Each case serialises a search command into a Job as the server would. It then runs
 * the runner directly on the test thread with stub server and client proxies, and records every
 * job state and result the runner sends, in order. A successful search sends RUNNING, one result
 * and DONE. A failed login sends only RUNNING and posts a LostConnectionEvent on the shared bus.
 */
package com.zenrelix.ascema.database.jobrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.jobrunner.LostConnectionEvent;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.core.settings.WorkingFolder;
import com.zenrelix.ascema.database.PostgresCluster;
import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.database.DatabaseSearchCommand;
import com.zenrelix.ascema.endpointcommon.database.DatabaseSearchResult;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.GeneralStringEncryption;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.serialiisation.CommandSerialiser;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DBQuery;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DatabaseSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.google.common.eventbus.Subscribe;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unnamed.SearchStateManager;

/**
 * J13: a DATABASE_SEARCH job, sent as the server sends it, finds the one card number in a real
 * PostgreSQL table and names its table, row and column, in the full-database and the query form;
 * with a wrong password the job stops as a lost connection (J14).
 */
class DatabaseSearchJobRunnerTest {

    /**
     * Shared by all tests; its table is created once in startDatabase.
     */
    private static PostgresCluster pg;

    @BeforeAll
    static void startDatabase() throws Exception {
        // The temporary user.home is in force only while WorkingFolder sets its base path.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("agenthome").toString());
        WorkingFolder.setBasePathForTesting();
        System.setProperty("user.home", home);
        // The key property is set before run builds and serialises the credentials.
        System.setProperty(GeneralStringEncryption.PASSWORD_PROPERTY, "test-key");
        if (EventBus.eventBus == null) {
            EventBus.start();
        }

        pg = PostgresCluster.start();
        try (Connection c = DriverManager.getConnection(pg.jdbcUrl("postgres"), pg.user(), pg.password());
                Statement s = c.createStatement()) {
            // The quoted, mixed-case name with a space must come back unchanged in the result's
            // table name.
            s.execute("CREATE TABLE \"Customer Cards\" (id int, name text, card text)");
            // Only the second row holds a card number, so exactly one result is expected, at row
            // index 1.
            s.execute("INSERT INTO \"Customer Cards\" VALUES (1, 'Ann', 'none on file'), (2, 'Bob', 'card 4532 0151 1283 0366')");
        }
    }

    @AfterAll
    static void stopDatabase() throws Exception {
        pg.stop();
    }

    @Test
    void fullDatabaseSearchFindsTheCardNumber() {
        DatabaseSearchResult r = searchForOneResult(DBQuery.createFullSearchQuery(), "full");
        // The full search names the table as database.schema.table.
        assertEquals("postgres.public.Customer Cards", r.getTableFullName());
        assertEquals(1, r.getRowNum());
        assertEquals("card", r.getColumns().get(r.getColNum()).name());
    }

    @Test
    void querySearchFindsTheCardNumber() {
        DatabaseSearchResult r = searchForOneResult(
                new DBQuery("SELECT name, card FROM \"Customer Cards\" ORDER BY id", "Card holders"), "query");
        // In query form only the bare table name is reported, without database or schema.
        assertEquals("Customer Cards", r.getTableFullName());
        assertEquals(1, r.getRowNum());
        // The column index points into the result's own column list: "card" is the third column in
        // the full search and the second in this query.
        assertEquals("card", r.getColumns().get(r.getColNum()).name());
    }

    @Test
    void aWrongPasswordStopsTheJobAsALostConnection() throws Exception {
        // The future is completed from whichever thread posts the event, and get waits for it with
        // a timeout.
        CompletableFuture<LostConnectionEvent> lost = new CompletableFuture<>();
        EventBus.eventBus.register(new Object() {
            @Subscribe
            public void onLost(LostConnectionEvent ev) {
                lost.complete(ev);
            }
        });
        List<Object> sent = run(new DBQuery("SELECT card FROM \"Customer Cards\"", "Cards"), "badpw", "wrong");

        // The lost connection is reported under this job's task ID.
        assertEquals("badpw", lost.get(10, TimeUnit.SECONDS).getJobId());
        // Only RUNNING was sent; there is no result and no DONE after the failed login.
        assertEquals(List.of(JobState.RUNNING), sent);
    }

    /**
     * Checks the shape that both successful searches share and returns the single result for the
     * table and position checks.
     */
    private static DatabaseSearchResult searchForOneResult(DBQuery query, String task) {
        List<Object> sent = run(query, task, pg.password());
        assertEquals(3, sent.size(), sent.toString());
        assertEquals(JobState.RUNNING, sent.get(0));
        assertEquals(JobState.DONE, sent.get(2));
        DatabaseSearchResult r = (DatabaseSearchResult) sent.get(1);
        // The CREDIT_CARD pattern added in run is the only one configured, and it is the only
        // match.
        assertEquals(List.of("CREDIT_CARD"), r.getResults().stream().map(PatternMatchResult::getName).toList());
        // the row goes to the server with the card number redacted
        assertFalse(r.getValues().toString().contains("4532 0151 1283 0366"), r.getValues().toString());
        return r;
    }

    /**
     * Runs the job as the agent gets it from the server, and returns the job states and results
     * it sends, in order.
     */
    private static List<Object> run(DBQuery query, String task, String password) {
        SearchFilterCommon common = new SearchFilterCommon();
        // Registers the single pattern the search looks for.
        common.addPattern("CREDIT_CARD", "Card", Confidence.LOW, 1, PatternContextWords.empty());
        // Credentials travel as JSON inside the search configuration, as the server sends them.
        String creds = new DatabaseCredentials(pg.jdbcUrl("postgres"), pg.user(), password).toJSON();
        DatabaseSearchCommand cmd = new DatabaseSearchCommand(new DatabaseSearchConfiguration("Test DB", creds, query, common));
        // The task argument becomes the job ID that LostConnectionEvent carries.
        Job job = new Job("device-1", CommandSerialiser.toByteArray(cmd), task, "DB search", JobPriority.HIGH,
                false, null, "test", "tmpl-1", "mgr-1");

        // CopyOnWriteArrayList keeps the appends safe if the runner reports from another thread.
        List<Object> sent = new CopyOnWriteArrayList<>();
        IEndpointClient client = (IEndpointClient) Proxy.newProxyInstance(IEndpointClient.class.getClassLoader(),
                new Class<?>[]{IEndpointClient.class}, (p, m, args) -> {
                    // sendResult answers true so the runner treats the result as delivered;
                    // updateJobState carries the state as its second argument.
                    if (m.getName().equals("sendResult")) {
                        sent.add(args[0]);
                        return true;
                    } else if (m.getName().equals("updateJobState")) {
                        sent.add(args[1]);
                    }
                    return null;
                });
        IServerConnection server = (IServerConnection) Proxy.newProxyInstance(IServerConnection.class.getClassLoader(),
                new Class<?>[]{IServerConnection.class},
                (p, m, args) -> m.getName().startsWith("getClient") ? Optional.of(client) : null);

        // run is called on the test thread, so every send has happened by the time it returns.
        new DatabaseSearchJobRunner(new WorkPackage(SearchStateManager.getInstance(), job, Optional.empty(), server)).run();
        return sent;
    }
}
