package com.zenrelix.ascema.database.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseIterator;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.database.ConnectionFac;
import com.zenrelix.ascema.database.DBConfidenceAdjuster;
import com.zenrelix.ascema.database.DatabaseConnectionException;
import com.zenrelix.ascema.database.ResultSetHelpers;
import com.zenrelix.ascema.database.analyse.TableMetadata;
import com.zenrelix.ascema.endpointcommon.database.DBCol;
import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads one rowset, a whole table or the result of the job's query, on its own read-only
 * connection, and hands every row to the runner with its values as text. Rows and columns are
 * numbered from 0.
 */
public class RowsetIterator extends BaseIterator implements Runnable {

    private static final Logger LOG = LogManager.getLogger();

    /**
     * Rows fetched from the server at a time, so a large table is not held in memory.
     */
    private static final int FETCH_SIZE = 1000;

    private final DatabaseSearchJobRunner runner;
    private final DatabaseCredentials creds;
    private final String sql;
    private final Optional<TableMetadata> table;

    /**
     * @param table the table the SQL reads in full, or empty for the job's own query
     */
    RowsetIterator(DatabaseSearchJobRunner runner, DatabaseCredentials creds, String sql, Optional<TableMetadata> table,
            SearchFilterCommon common, int sleepBetweenFilesMs, SearchFolderState progress) {
        super(sleepBetweenFilesMs, common, progress);
        this.runner = runner;
        this.creds = creds;
        this.sql = sql;
        this.table = table;
    }

    @Override
    public void run() {
        // The connection, statement and result set close in reverse order on every path, including
        // when reading a row fails.
        try (Connection con = ConnectionFac.getReadOnlyConnection(creds)) {
            // Drivers such as PostgreSQL only fetch in batches inside a transaction.
            con.setAutoCommit(false);
            try (Statement s = con.createStatement()) {
                s.setFetchSize(FETCH_SIZE);
                try (ResultSet rs = s.executeQuery(sql)) {
                    ResultSetMetaData md = rs.getMetaData();
                    // Table metadata is used only when the SQL reads that table; for the job's own
                    // query the columns come from the result set alone.
                    List<DBCol> columns = table.isPresent() ? ResultSetHelpers.extractColumns(md, table.get())
                            : ResultSetHelpers.extractColumns(md);
                    DBConfidenceAdjuster adjuster = new DBConfidenceAdjuster(columns);
                    long rowNum = 0;
                    // The stop flag is checked before each fetch, so a stop ends the read between
                    // rows and the row in hand is always finished.
                    while (!stop && rs.next()) {
                        List<String> values = new ArrayList<>(columns.size());
                        // JDBC columns start at 1, so values.get(0) holds column 1; this relies on
                        // columns having one entry per result-set column, in the same order.
                        for (int i = 1; i <= columns.size(); i++) {
                            values.add(ResultSetHelpers.convertToString(rs, i, md.getColumnType(i)));
                        }
                        // rowNum counts rows in the order the server returns them, from 0; it is
                        // not a key of the row.
                        runner.onRow(columns, values, rowNum, adjuster);
                        searchState.dbRowProcessed();
                        rowNum++;
                    }
                }
            }
            // read only: end the transaction so the connection can close
            con.rollback();
            // A stopped read is not marked finished.
            if (!stop) {
                searchState.setFolderSearchFinished(true);
            }
        } catch (DatabaseConnectionException ex) {
            LOG.warn("No connection for {}: {}", getLoggingName(), ex.getMessage());
            searchState.setFolderSearchFinished(false);
            // Only a failed connection is reported to the runner; SQL errors are just logged and
            // leave the folder unfinished.
            runner.onNoCloudConnection(ex.getMessage());
        } catch (SQLException ex) {
            LOG.warn("Reading {} failed: {}", getLoggingName(), ex.getMessage());
            searchState.setFolderSearchFinished(false);
        }
    }

    @Override
    public String getLoggingName() {
        // Without a table, the query text itself names the rowset in the logs.
        return table.map(TableMetadata::getFullName).orElse(sql);
    }
}
