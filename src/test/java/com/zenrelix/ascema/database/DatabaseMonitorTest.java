/*
 * Runs DatabaseMonitor against a throwaway PostgreSQL cluster and captures its replies through
 * proxy stubs. Setup isolates the working folder, sets the encryption key property, starts the
 * shared event bus if needed and seeds a customers table. It then wires a stub server connection
 * whose client queues each status or query result the monitor sends. Each test posts the event
 * that the server notification would produce, then waits on the queue for the monitor's answer, so
 * the tests rely on one reply per event.
 */
package com.zenrelix.ascema.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.TestDBQueryEvent;
import com.zenrelix.ascema.core.events.TestDatabaseSettingsEvent;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.core.settings.WorkingFolder;
import com.zenrelix.ascema.endpointcommon.database.DBCol;
import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.database.DatabaseQueryTestResults;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.GeneralStringEncryption;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DBQuery;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.TestDatabaseCredentialsServerMessage;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.TestDatabaseQueryServerMessage;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J15 and J16: the server's TEST_DATABASE_CREDENTIALS and TEST_DATABASE_QUERY notifications, posted
 * on the agent's event bus as JmsEndpointClient posts them, are answered by DatabaseMonitor against
 * a real PostgreSQL.
 */
class DatabaseMonitorTest {

    /**
     * Started once for the class and stopped in stop.
     */
    private static PostgresCluster pg;
    /**
     * Shared by both tests; it is built once in start.
     */
    private static DatabaseMonitor monitor;
    /** what the agent sends back to the server */
    private static final BlockingQueue<Object> replies = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        // user.home points at a temp folder only while WorkingFolder picks its base path, and is
        // restored at once afterwards.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("agenthome").toString());
        WorkingFolder.setBasePathForTesting();
        System.setProperty("user.home", home);
        // Sets the key property named by GeneralStringEncryption before the monitor is built.
        System.setProperty(GeneralStringEncryption.PASSWORD_PROPERTY, "test-key");
        // The bus is a static shared with other test classes, so it is started only if no earlier
        // test did.
        if (EventBus.eventBus == null) {
            EventBus.start();
        }
        pg = PostgresCluster.start();
        try (Connection c = DriverManager.getConnection(pg.jdbcUrl("postgres"), pg.user(), pg.password());
                Statement s = c.createStatement()) {
            // Three rows, so the query test can show that the row limit cuts the result.
            s.execute("CREATE TABLE customers (id int, name text)");
            s.execute("INSERT INTO customers VALUES (1, 'Ann'), (2, 'Bob'), (3, 'Cy')");
        }

        // Each call on the proxied client returns null; the two reply methods also queue their
        // first argument for the tests to read.
        IEndpointClient client = (IEndpointClient) Proxy.newProxyInstance(IEndpointClient.class.getClassLoader(),
                new Class<?>[]{IEndpointClient.class}, (p, m, args) -> {
                    if (m.getName().equals("send3rdPartyConnectionStatus") || m.getName().equals("sendTestQueryResults")) {
                        replies.add(args[0]);
                    }
                    return null;
                });
        // Every getClient variant returns the stub client; all other calls return null.
        IServerConnection server = (IServerConnection) Proxy.newProxyInstance(IServerConnection.class.getClassLoader(),
                new Class<?>[]{IServerConnection.class},
                (p, m, args) -> m.getName().startsWith("getClient") ? Optional.of(client) : null);
        monitor = new DatabaseMonitor(server);
        monitor.init();
    }

    @AfterAll
    static void stop() throws Exception {
        // The monitor is unregistered before the database stops, so later posts on the shared bus
        // no longer reach it.
        EventBus.eventBus.unregister(monitor);
        pg.stop();
    }

    @Test
    void testCredentialsAnswersOkOrFailed() throws Exception {
        ConnectionStatus ok = testCredentials(pg.password());
        assertTrue(ok.isStatus(), ok.toString());
        assertTrue(ok.isIsDatabase());
        // The reported host is the JDBC URL itself.
        assertEquals(pg.jdbcUrl("postgres"), ok.getConnectedHostName());

        ConnectionStatus failed = testCredentials("wrong");
        assertFalse(failed.isStatus(), failed.toString());
        // The failure reason carries PostgreSQL's own error text.
        assertTrue(failed.getStatusReason().contains("password authentication failed"), failed.getStatusReason());
    }

    @Test
    void testQueryAnswersTheFirstRows() throws Exception {
        // Asks for 2 rows from a 3-row table ordered by id, so only the first two customers come
        // back.
        TestDatabaseQueryServerMessage msg = new TestDatabaseQueryServerMessage(
                new DatabaseCredentials(pg.jdbcUrl("postgres"), pg.user(), pg.password()),
                new DBQuery("SELECT id, name FROM customers ORDER BY id", "Customers"), 2);
        // Builds the event from the message's parts, as the JMS client does.
        EventBus.eventBus.post(new TestDBQueryEvent(msg.getCredentials(), msg.getQuery(), msg.getRows()));

        // Waits up to 20 seconds for the reply; a timeout yields null.
        DatabaseQueryTestResults r = (DatabaseQueryTestResults) replies.poll(20, TimeUnit.SECONDS);
        assertTrue(r.isIsSuccess(), r.getFailureReason());
        assertEquals(List.of("id", "name"), r.getColumns().stream().map(DBCol::name).toList());
        // Every value comes back as a string, the numeric id included.
        assertEquals(List.of(List.of("1", "Ann"), List.of("2", "Bob")), r.getValues());
    }

    /**
     * Both credential cases share the queue, and each takes the one reply its own post produced.
     */
    private static ConnectionStatus testCredentials(String password) throws InterruptedException {
        TestDatabaseCredentialsServerMessage msg = new TestDatabaseCredentialsServerMessage(
                new DatabaseCredentials(pg.jdbcUrl("postgres"), pg.user(), password));
        EventBus.eventBus.post(new TestDatabaseSettingsEvent(msg.getCredentials()));
        return (ConnectionStatus) replies.poll(20, TimeUnit.SECONDS);
    }
}
