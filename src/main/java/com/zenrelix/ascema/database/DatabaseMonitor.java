/*
 * Listens on the shared event bus for requests to test database credentials or run a sample query,
 * and sends each answer through the server connection's client. init must be called before any
 * events arrive. stop unregisters the handler and stops the shared driver loader. When no client
 * is present, the result is computed and then dropped.
 */
package com.zenrelix.ascema.database;

import com.zenrelix.ascema.core.dbdrivers.DriverLoader;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.TestDBQueryEvent;
import com.zenrelix.ascema.core.events.TestDatabaseSettingsEvent;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.database.DatabaseQueryTestResults;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;
import com.google.common.eventbus.Subscribe;

import java.sql.Connection;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatabaseMonitor {
	private static final Logger LOG = Logger.getLogger(DatabaseMonitor.class.getName());
	private final IServerConnection serverConnection;
	private final DriverLoader loader;
	
	public DatabaseMonitor(IServerConnection sc) {
		this.serverConnection = sc;
		loader = DriverLoader.getInstance();
	}
	
	public void init() {
		EventBus.eventBus.register(this);
	}
	
	public void stop() {
		EventBus.eventBus.unregister(this);
		loader.stop();
	}
	
	@Subscribe
	void onTestConnectionEvent(TestDatabaseSettingsEvent event) {
		LOG.log(Level.INFO, "Test connection {0}", event.getCredentials().getDisplayName());
		DatabaseCredentials credentials = event.getCredentials();
		boolean ok = false;
		String reason = "";
		// The connection is opened only to prove it can be, then closed at once by
		// try-with-resources. Catching Throwable turns any failure into a status carrying its
		// message instead of letting it escape the handler.
		try (Connection c = ConnectionFac.getReadOnlyConnection(credentials)) {
			ok = true;
		} catch (Throwable ex) {
			LOG.log(Level.SEVERE, null, ex);
			reason = ex.getMessage();
		}
		Optional<IEndpointClient> client = serverConnection.getClient();
		if (client.isPresent()) {
			client.get().send3rdPartyConnectionStatus(new ConnectionStatus(credentials.getDisplayName(), credentials.getUrl(), reason, ok, true));
		}
	}
	
	@Subscribe
	void onTestQuery(TestDBQueryEvent event) {
		// SQL and connection failures come back inside the results rather than as exceptions.
		DatabaseQueryTestResults ret = QueryTester.getTopNRows(event.getCredentials(), event.getQuery(), event.getRows());
		Optional<IEndpointClient> client = serverConnection.getClient();
		if (client.isPresent()) {
			client.get().sendTestQueryResults(ret);
		}
	}
}
