/*
 * Keeps a string-keyed cache of byte arrays in one Derby table, using connections from
 * DerbyDbManager. The constructor creates the table, with an index on its timestamp column, when
 * it is absent, then builds SQL strings bound to the table name. put inserts a new key or updates
 * an existing one, stamping the row with the current time; getMinTimestamp and deleteRowsOlderThan
 * use that stamp for age-based expiry. put, deleteRowsOlderThan and vacuum are synchronized on the
 * instance, while get locks only around its query. Each method opens and closes its own pooled
 * connection.
 */
package com.zenrelix.ascema.persist;

import com.zenrelix.ascema.core.cache.ICacheStorage;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheStorageDerbyDB implements ICacheStorage {

    private static final Logger LOG = Logger.getLogger(CacheStorageDerbyDB.class.getName());

    /**
     * put drops any value longer than this, and createTable uses the same number to size VAL as
     * BLOB(46080), which is 45 × 1024 bytes.
     */
    private final int maxBlob = 46080;

    private final String tableName;
    private final String SQL_INSERT;
    private final String SQL_SELECT;
    private final String SQL_UPDATE;
    private final String SQL_DELETE_DATE;
    private final String SQL_DELETE_KEY;
    private final String SQL_MIN;

    public CacheStorageDerbyDB(String name, boolean inMemory) {
        // Derby stores unquoted identifiers in upper case, and the metadata lookup in createTable
        // matches case exactly, so "cache" becomes "CACHE".
        this.tableName = name.toUpperCase();

        // Only a true flag is passed on. It has to reach the manager before the first
        // getConnection, because the manager reads the flag once when it builds its pool.
        if (inMemory) {
            DerbyDbManager.setIsInMemory(inMemory);
        }

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            close();
        }));

        // Runs before the SQL strings are assigned; it only needs tableName and maxBlob, which are
        // already set.
        createTable();

        // Identifiers cannot be bound as parameters, so the table name is concatenated in, while
        // keys, values and times go through placeholders.
        SQL_INSERT = "INSERT INTO " + tableName + " (K, VAL, CREATED_DATE) VALUES (?,?,?)";
        SQL_SELECT = "SELECT VAL FROM " + tableName + " WHERE K=?";
        SQL_UPDATE = "UPDATE " + tableName + " set VAL=? , CREATED_DATE=? where K=?";
        SQL_DELETE_DATE = "DELETE FROM " + tableName + " WHERE CREATED_DATE<=?";
        SQL_DELETE_KEY = "DELETE FROM " + tableName + " WHERE K=?";

        SQL_MIN = "select min(CREATED_DATE) from " + tableName;
    }

    @Override
    public void clean() {
        clearTable();
    }

    @Override
    public void clearForTesting() {
        this.clearTable();
    }

    /**
     * Empty: no connection is held between calls, so there is nothing to close or commit here.
     */
    @Override
    public void close() {

    }

    @Override
    public void commit() {

    }

    @Override
    public synchronized void vacuum() {

        try (Connection connect = DerbyDbManager.getConnection()) {
            try (CallableStatement cs = connect.prepareCall("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)")) {
                LOG.log(Level.INFO, "Rebuilding table {0}", tableName);
                //compact table in single thread - safier
                cs.setString(1, "SA");
                // Schema SA is the default schema Derby gives the user sa, which DerbyDbManager
                // configures.
                cs.setString(2, tableName);
                cs.setShort(3, (short) 1);
                cs.execute();
                connect.commit();
            } catch (SQLException ex) {
                Logger.getLogger(CacheStorageDerbyDB.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (SQLException ex) {
            Logger.getLogger(CacheStorageDerbyDB.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public byte[] get(String k) {

        // Stays null when the key is absent or the query fails.
        byte[] ret = null;

        try (Connection con = DerbyDbManager.getConnection();
                PreparedStatement preparedStatementGet = con.prepareStatement(SQL_SELECT)) {

            preparedStatementGet.setString(1, k);

            ResultSet result = null;
            // Locks on the same monitor as put, delete and vacuum, so the query waits for them.
            // put calls get while already holding the lock, and since Java locks are reentrant
            // this does not deadlock.
            synchronized (this) {
                result = preparedStatementGet.executeQuery();
            }
            if (result != null) {
                boolean haveRes = result.next();
                if (haveRes) {
                    // K is the primary key, so at most one row can match.
                    ret = result.getBytes("VAL");
                }
                result.close();
            }

        } catch (SQLException ex) {
            Logger.getLogger(CacheStorageDerbyDB.class.getName()).log(Level.SEVERE, null, ex);
        }

        return ret;

    }

    @Override
    public synchronized void put(String k, byte[] v) {
        LOG.fine("add to db");
        // A null key or null value is ignored without logging.
        if (k == null || v == null) {
            return;
        }
        if (v.length > this.maxBlob) {
            LOG.fine("blob too big to store in cache");
            return;
        }
        // The existence check and the insert or update both run under the instance lock. Example:
        // put("a", x) then put("a", y) finds the row the second time, replaces VAL with y and
        // refreshes CREATED_DATE.
        if (get(k) != null) {
            update(k, v);
            LOG.fine("updated in db");
            return;
        }

        try (Connection con = DerbyDbManager.getConnection();
                PreparedStatement preparedStatementPut = con.prepareStatement(SQL_INSERT)) {

            preparedStatementPut.setString(1, k);
            preparedStatementPut.setBytes(2, v);
            preparedStatementPut.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));

            preparedStatementPut.executeUpdate();
            LOG.fine("added to db");

        } catch (SQLException ex) {
            Logger.getLogger(CacheStorageDerbyDB.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public Optional<LocalDateTime> getMinTimestamp() {

        try (Connection con = DerbyDbManager.getConnection();
                PreparedStatement preparedStatementMin = con.prepareStatement(SQL_MIN)) {

            // MIN over an empty table still returns one row holding NULL, so ts is null and an
            // empty Optional comes back.
            ResultSet ret = preparedStatementMin.executeQuery();
            if (ret != null) {
                ret.next();
                // Derby names an unaliased expression column by its position, so the aggregate is
                // read as "1".
                Timestamp ts = ret.getTimestamp("1");
                if (ts != null) {
                    return Optional.of(ts.toLocalDateTime());
                }
            }
        } catch (SQLException ex) {
            Logger.getLogger(CacheStorageDerbyDB.class.getName()).log(Level.SEVERE, null, ex);
        }

        return Optional.empty();
    }

    @Override
    public synchronized int deleteRowsOlderThan(LocalDateTime olderThan) {

        try (Connection con = DerbyDbManager.getConnection();
                PreparedStatement preparedStatementDelete = con.prepareStatement(SQL_DELETE_DATE)) {

            Timestamp ts = Timestamp.valueOf(olderThan);
            preparedStatementDelete.setTimestamp(1, ts);

            int ret = preparedStatementDelete.executeUpdate();
            return ret;

        } catch (SQLException ex) {
            Logger.getLogger(CacheStorageDerbyDB.class.getName()).log(Level.SEVERE, null, ex);
            return 0;
        }

    }

    @Override
    public int remove(String k) {

        try (Connection con = DerbyDbManager.getConnection();
                PreparedStatement preparedStatementDelete = con.prepareStatement(SQL_DELETE_KEY)) {

            preparedStatementDelete.setString(1, k);
            return preparedStatementDelete.executeUpdate();

        } catch (SQLException ex) {
            Logger.getLogger(CacheStorageDerbyDB.class.getName()).log(Level.SEVERE, null, ex);
            return 0;
        }

    }

    /**
     * Called only from put, which already holds the instance lock. Parameters are bound in the
     * order VAL, date, K to match SQL_UPDATE.
     */
    private void update(String k, byte[] v) {
        LOG.fine("update db called");
        
        try (Connection con = DerbyDbManager.getConnection();
                PreparedStatement preparedStatementUpdate = con.prepareStatement(SQL_UPDATE)) {

            preparedStatementUpdate.setBytes(1, v);

            preparedStatementUpdate.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            preparedStatementUpdate.setString(3, k);

            preparedStatementUpdate.executeUpdate();

        } catch (SQLException ex) {
            Logger.getLogger(CacheStorageDerbyDB.class.getName()).log(Level.SEVERE, null, ex);
        }
        LOG.fine("update db done");
    }

    private void clearTable() {

        LOG.log(Level.INFO, "Truncate table {0}", tableName);
        String sql = "Truncate table " + tableName;

        try (Connection connect = DerbyDbManager.getConnection();
                Statement stmt = connect.createStatement()) {
            stmt.execute(sql);

        } catch (SQLException ex) {
            Logger.getLogger(CacheStorageDerbyDB.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    private void createTable() {

        LOG.log(Level.INFO, "Create table {0}", tableName);

        try (Connection connect = DerbyDbManager.getConnection()) {

            DatabaseMetaData meta = connect.getMetaData();
            // Looks the table up by its exact upper-case name in any schema.
            ResultSet result = meta.getTables(null, null, tableName, null);

            if (result.next()) {
                LOG.log(Level.INFO, "Already exists table {0}", tableName);
            } else {

                String SQL_CREATE = "CREATE TABLE " + tableName + " (K VARCHAR(4096) PRIMARY KEY,VAL BLOB(" + Integer.toString(maxBlob) + "),CREATED_DATE TIMESTAMP)";

                try (Statement stmt = connect.createStatement()) {
                    stmt.executeUpdate(SQL_CREATE);

                    // Lets MIN(CREATED_DATE) and the date-based delete use an index instead of
                    // scanning the table.
                    stmt.execute("CREATE INDEX timestamp_index on " + tableName + " (CREATED_DATE)");
                }

            }

        } catch (SQLException ex) {
            // The X0Y32 state is skipped; any other failure is logged with its SQL state and
            // message.
            if (!ex.getSQLState().equals("X0Y32")) {
                LOG.log(Level.SEVERE, "state={0}  {1}", new Object[]{ex.getSQLState(), ex.getMessage()});
            }

        }

    }

}
