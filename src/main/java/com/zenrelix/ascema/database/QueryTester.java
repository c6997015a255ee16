/*
 * Runs a query and returns at most the requested number of rows, each value converted to text,
 * together with the column descriptions. Connection and SQL failures do not throw; they mark the
 * returned results unsuccessful and attach the failure message.
 */
package com.zenrelix.ascema.database;

import com.zenrelix.ascema.database.jobrunner.RowsetIterator;
import com.zenrelix.ascema.endpointcommon.database.DBCol;
import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.database.DatabaseQueryTestResults;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DBQuery;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryTester {

	public static DatabaseQueryTestResults getTopNRows(DatabaseCredentials credentials, DBQuery query, int numResults) {
		DatabaseQueryTestResults ret = new DatabaseQueryTestResults(credentials.getDisplayName(), query.getDisplayName());

		try (Connection con = ConnectionFac.getReadOnlyConnection(credentials); Statement s = con.createStatement()) {
			// Under JDBC a limit of zero means no limit, so 0 returns every row. A negative value
			// makes setMaxRows throw, which becomes a failure result.
			s.setMaxRows(numResults);
			// The result set is closed along with the statement when try-with-resources ends.
			ResultSet rs = s.executeQuery(query.getQuery());
			
			ResultSetMetaData metadata = rs.getMetaData();
			int columnCount = metadata.getColumnCount();
			List<DBCol> columns = ResultSetHelpers.extractColumns(metadata);
			ret.setColumns(columns);
			
			while (rs.next()) {
				List<String> values = new ArrayList<>();
				// JDBC columns are numbered from 1.
				for (int i=1; i <= columnCount; i++){
					String v = ResultSetHelpers.convertToString(rs, i, metadata.getColumnType(i));
					values.add(v);
				}
				ret.getValues().add(values);
			}
		} catch (SQLException | DatabaseConnectionException ex) {
			Logger.getLogger(RowsetIterator.class.getName()).log(Level.WARNING, ex.getMessage());
			ret.setIsSuccess(false);
			ret.setFailureReason(ex.getMessage());
		}

		return ret;
	}
}
