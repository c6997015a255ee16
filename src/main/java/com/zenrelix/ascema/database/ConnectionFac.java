/*
 * Opens read-only JDBC connections from stored credentials. If any RDS setting is present it uses
 * the AWS JDBC wrapper's Secrets Manager plugin; otherwise it uses a plain user and password. In
 * both cases a SQLException is rethrown as DatabaseConnectionException carrying only its message.
 */
package com.zenrelix.ascema.database;

import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.database.RDSCredentials;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import software.amazon.jdbc.PropertyDefinition;
import software.amazon.jdbc.plugin.AwsSecretsManagerConnectionPlugin;

public class ConnectionFac {
	
	public static Connection getReadOnlyConnection(DatabaseCredentials creds) throws DatabaseConnectionException {
		RDSCredentials rds = creds.toRDSCredentials();
		if (rds.anySet()) {
			return getRDSConnection(creds.getUrl(), rds);
		} else {
			return getReadOnlyConnection(creds.getUrl(), creds.getUser(), creds.getPwd());
		}
	}
	
	private static Connection getReadOnlyConnection(String url, String user, String pwd) throws DatabaseConnectionException {
		try {
			// Missing credentials reach DriverManager as empty strings rather than null.
			if (user == null) {
				user = "";
			} 
			if (pwd == null) {
				pwd = "";
			}
			Connection ret = DriverManager.getConnection(url, user, pwd);
			ret.setReadOnly(true);
			return ret;
		} catch (SQLException ex) {
			throw new DatabaseConnectionException(ex.getMessage());
		}
	}
	
	private static Connection getRDSConnection(String url, RDSCredentials rds) throws DatabaseConnectionException {
		try {
			Properties properties = new Properties();
			if (rds.hasRegion()) {
				AwsSecretsManagerConnectionPlugin.REGION_PROPERTY.set(properties, rds.getRegion());
			}
			if (rds.hasSecretId()) {
				AwsSecretsManagerConnectionPlugin.SECRET_ID_PROPERTY.set(properties, rds.getSecretId());
			}
			if (rds.hasEndpoint()) {
				AwsSecretsManagerConnectionPlugin.ENDPOINT_PROPERTY.set(properties, rds.getEndpoint());
			}
			// The keys go into JVM-wide system properties, where the AWS SDK's default credential
			// lookup reads them. They stay set for every later connection in the process.
			if (rds.hasAccessKey()) {
				System.getProperties().put("aws.accessKeyId", rds.getAccessKey());
			}
			if (rds.hasSecretKey()) {
				System.getProperties().put("aws.secretAccessKey", rds.getSecretKey());
			}
			// Makes the wrapper driver fetch the database login from the configured secret.
			PropertyDefinition.PLUGINS.set(properties, "awsSecretsManager");
			
			Connection ret = DriverManager.getConnection(url, properties);
			ret.setReadOnly(true);
			return ret;
		} catch (SQLException ex) {
			throw new DatabaseConnectionException(ex.getMessage());
		}
	}
}
