/*
 * Builds pooled Apache HttpClient connection managers that differ in their timeouts. The normal
 * manager uses a fixed one-minute timeout. The login and connect-app managers take their timeouts
 * from SettingsFile. Each call returns a new manager, so the caller owns it and its pool.
 */
package com.zenrelix.ascema.atlassian.jobrunner.rest;

import com.zenrelix.ascema.core.settings.SettingsFile;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.util.Timeout;

public class ConnectionManagers
{
  public static PoolingHttpClientConnectionManager getNormalManager()
  {
    // one minute timeout
    int timeout = 60;
    var oneMinConfig = ConnectionConfig.custom()
        .setConnectTimeout(Timeout.ofSeconds(timeout))
        .setSocketTimeout(Timeout.ofSeconds(timeout))
        .build();
    // Allows ten connections in total and ten per route, so a single host may take the whole pool.
    return PoolingHttpClientConnectionManagerBuilder.create()
        .setDefaultConnectionConfig(oneMinConfig)
        .setMaxConnTotal(10)        
        .setMaxConnPerRoute(10)
        .build();
  }
  public static PoolingHttpClientConnectionManager getLoginManager()
  {
    // timeout for login messages from the settings
    var connectAppTimeout = SettingsFile.getInstance().getLoginTimeout();
    var loginConfig = ConnectionConfig.custom()
        .setConnectTimeout(Timeout.ofSeconds(connectAppTimeout))
        .setSocketTimeout (Timeout.ofSeconds(connectAppTimeout))
        .build();
    return PoolingHttpClientConnectionManagerBuilder.create()
        .setDefaultConnectionConfig(loginConfig)
        .build();
  }
  public static PoolingHttpClientConnectionManager getConnectAppManager()
  {
    // timeout for connect app messages from the settings
    var connectAppTimeout = SettingsFile.getInstance().getConnectAppTimeout();
    var connectAppConfig = ConnectionConfig.custom()
        .setConnectTimeout(Timeout.ofSeconds(connectAppTimeout))
        .setSocketTimeout (Timeout.ofSeconds(connectAppTimeout))
        .build();
    return PoolingHttpClientConnectionManagerBuilder.create()
        .setDefaultConnectionConfig(connectAppConfig)
        .build();
  }
}
