/*
 * Keeps a set of JDBC driver descriptions, converts it to and from JSON, and answers whether any
 * stored driver might handle a given connection URL. addFromDriver reduces each Driver to a
 * DBDriverInfo through create. create looks up the runtime class name in two fixed tables: one
 * gives a readable label, the other gives the URL prefix that follows "jdbc:". Both tables fall
 * back to the class name itself. mightAcceptURL compares URLs against those prefixes, and
 * getDriverDisplayNames joins label and version for display. The set is the only instance state,
 * and getDrivers hands it out directly.
 */
package com.zenrelix.ascema.endpointcommon.database;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Driver;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DBDriverCollection {

    /**
     * Value record for one driver. Records are equal when all four strings match, so the set keeps
     * each distinct description once. When built by create, urlPart equals driverClassName exactly
     * when the class name is missing from the URL table.
     */
    public static record DBDriverInfo(String driverClassName, String friendlyName, String urlPart, String version) {
    }

    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Raw HashSet, so the order of display names and of the checks in mightAcceptURL is not fixed.
     */
    private final Set<DBDriverInfo> drivers = new HashSet();

    /**
     * Parses JSON in the shape written by toJSON. Malformed input reaches the caller as
     * JsonProcessingException.
     */
    public static DBDriverCollection fromJSON(String encjson) throws JsonProcessingException {
        return mapper.readValue(encjson, DBDriverCollection.class);
    }

    /**
     * On a Jackson failure the error is logged at SEVERE and an empty string is returned instead
     * of an exception, so callers must treat "" as failure.
     */
    public String toJSON() {
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException ex) {
            Logger.getLogger(DBDriverCollection.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";
    }

    /**
     * Uses the driver's runtime class name, so a subclassed or wrapping driver is looked up under
     * its own name. If that name is not in the tables, it becomes both the label and the URL part.
     */
    private DBDriverInfo create(Driver d) {
        String driverClassName = d.getClass().getName();
        String friendlyName = classNameToFriendlyName(driverClassName);
        // The version text starts with a space, e.g. major 42 and minor 7 give " (v42.7)".
        String version = " (v" + d.getMajorVersion() + "." + d.getMinorVersion() + ")";
        String urlPart = classNameToUrlPart(driverClassName);
        return new DBDriverInfo(driverClassName, friendlyName, urlPart, version);
    }

    /**
     * Returns the live set, not a copy. Changes made through it affect mightAcceptURL and later
     * JSON output.
     */
    public Set<DBDriverInfo> getDrivers() {
        return drivers;
    }

    /**
     * A driver whose description equals one already stored leaves the set unchanged.
     */
    public void addFromDriver(Driver driver) {
        drivers.add(create(driver));
    }

    /**
     * Skips the lookup tables, so urlPart is taken as given. Passing the class name as urlPart
     * makes the entry match every URL.
     */
    public void addForTest(String driverClassName, String friendlyName, String urlPart, String version) {
        drivers.add(new DBDriverInfo(driverClassName, friendlyName, urlPart, version));
    }

    @JsonIgnore
    public List<String> getDriverDisplayNames() {
        // The version already starts with a space, so "PostgreSQL" and " (v42.7)" give "PostgreSQL
        // (v42.7)".
        return drivers.stream().map(s -> s.friendlyName() + " " + s.version()).collect(Collectors.toList());
    }

    public boolean mightAcceptURL(String url) {
        // An entry whose urlPart equals its class name came from the fallback branch of
        // classNameToUrlPart, so the test below picks out drivers the URL table does not know.
        for (DBDriverInfo info : drivers) {
            // A driver without a known URL part might accept any URL.
            if (info.urlPart.equals(info.driverClassName)) {
                return true;
            }

            String withouthjdbc = url.replaceFirst("jdbc:", "");
            // Only the URL is lower-cased; every part in the URL table is already lower case.
            if (withouthjdbc.toLowerCase().startsWith(info.urlPart)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive match on the fully qualified class name; an unknown name is returned
     * unchanged. Switching on a null String throws NullPointerException. Labels are not unique:
     * both PostgreSQL classes give "PostgreSQL" and both HSQL classes give "HypersonicSQL".
     */
    public static String classNameToFriendlyName(String s) {
        final String s1;
        switch (s) {
            case "com.mysql.jdbc.Driver":
                s1 = "MySql";
                break;

            case "org.postgresql.Driver":
                s1 = "PostgreSQL";
                break;

            case "postgresql.Driver":
                s1 = "PostgreSQL";
                break;

            case "com.ibm.db2.jdbc.app.DB2Driver":
                s1 = "IBM DB2";
                break;

            case "com.ibm.db2.jcc.DB2Driver":
                s1 = "IBM DB2 (JCC)";
                break;

            case "com.ibm.db2.net.DB2Driver":
                s1 = "IBM DB2 Net";
                break;

            case "com.ibm.as400.access.AS400JDBCDriver":
                s1 = "IBM DB2 for iSeries";
                break;

            case "com.sqlserver.jdbc.SQLServerDriver":
                s1 = "MSSQL";
                break;

            case "com.microsoft.sqlserver.jdbc.SQLServerDriver":
                s1 = "MSSQL(MicrosoftDriver)";
                break;

            case "weblogic.jdbc.mssqlserver4.Driver":
                s1 = "MSSQL(Weblogic)";
                break;

            case "com.inet.tds.TdsDriver":
                s1 = "MSSQL(SprintaDriver)";
                break;

            case "com.ashna.jturbo.driver.Driver":
                s1 = "MicrosoftSQLServer(JTurboDriver)";
                break;

            case "oracle.jdbc.driver.OracleDriver":
                s1 = "OracleThin";
                break;

            case "oracle.jdbc.OracleDriver":
                s1 = "OracleThin(>9i)";
                break;

            case "com.inet.pool.PoolDriver":
                s1 = "Oracle(OranhoDriver)";
                break;

            case "com.sybase.jdbc2.jdbc.SybDriver":
                s1 = "Sybase(jConnect5)";
                break;

            case "com.sybase.jdbc3.jdbc.SybDriver":
                s1 = "Sybase(jConnect6)";
                break;

            case "com.sybase.jdbc4.jdbc.SybDriver":
                s1 = "Sybase(jConnect7)";
                break;

            case "com.pointbase.jdbc.jdbcUniversalDriver":
                s1 = "PointBaseEmbeddedServer";
                break;

            case "com.cloudscape.core.JDBCDriver":
                s1 = "Cloudscape";
                break;

            case "RmiJdbc.RJDriver":
                s1 = "CloudscapeRMI";
                break;

            case "org.firebirdsql.jdbc.FBDriver":
                s1 = "Firebird(JCA-JDBCDriver)";
                break;

            case "ids.sql.IDSDriver":
                s1 = "IDSServer";
                break;

            case "com.informix.jdbc.IfxDriver":
                s1 = "InformixDynamicServer";
                break;

            case "org.enhydra.instantdb.jdbc.idbDriver":
                s1 = "InstantDB";
                break;

            case "jdbc.idbDriver":
                s1 = "InstantDB";
                break;

            case "interbase.interclient.Driver":
                s1 = "Interbase(InterClientDriver)";
                break;

            case "org.hsql.jdbcDriver":
                s1 = "HypersonicSQL";
                break;

            case "org.hsqldb.jdbc.JDBCDriver":
                s1 = "HypersonicSQL";
                break;

            case "org.h2.Driver":
                s1 = "H2";
                break;

            case "com.teradata.jdbc.TeraDriver":
                s1 = "Teradata";
                break;

            case "org.mariadb.jdbc.Driver":
                s1 = "MariaDB";
                break;

            case "net.snowflake.client.jdbc.SnowflakeDriver":
                s1 = "Snowflake";
                break;

            case "org.sqlite.JDBC":
                s1 = "SQLite";
                break;

            case "org.apache.derby.iapi.jdbc.AutoloadedDriver":
                s1 = "DerbyDB";
                break;

            case "net.ucanaccess.jdbc.UcanaccessDriver":
                s1 = "Microsoft Access";
                break;

            case "com.timesten.jdbc.TimesTenDriver":
                s1 = "Times Ten";
                break;

            case "com.sap.dbtech.jdbc.DriverSapDB":
                s1 = "SAP DB";
                break;

            case "com.jnetdirect.jsql.JSQLDriver":
                s1 = "JSQL";
                break;

            case "com.newatlanta.jturbo.driver.Driver":
                s1 = "JTurbo";
                break;

            case "net.sourceforge.jtds.jdbc.Driver":
                s1 = "jTDS";
                break;

            case "com.ingres.jdbc.IngresDriver":
                s1 = "Ingres";
                break;

            case "com.mimer.jdbc.Driver":
                s1 = "Mimer SQL";
                break;

            case "sun.jdbc.odbc.JdbcOdbcDriver":
                s1 = "ODBC";
                break;

            case "software.amazon.jdbc.Driver":
                s1 = "AWS Wrapper";
                break;

            default:
                s1 = s;
                break;
        }
        return s1;
    }

    /**
     * Maps a class name to the text that follows "jdbc:" in that driver's URLs. Parts are not
     * unique: the three DB2 classes all give "db2", and the three Sybase classes give
     * "sybase:tds".
     */
    private static String classNameToUrlPart(String s) {
        final String s1;
        switch (s) {
            case "com.mysql.jdbc.Driver":
                s1 = "mysql";
                break;

            case "org.postgresql.Driver":
                s1 = "postgresql";
                break;

            case "postgresql.Driver":
                s1 = "postgresql";
                break;

            case "com.ibm.db2.jdbc.app.DB2Driver":
                s1 = "db2";
                break;

            case "com.ibm.db2.jcc.DB2Driver":
                s1 = "db2";
                break;

            case "com.ibm.db2.net.DB2Driver":
                s1 = "db2";
                break;

            case "com.ibm.as400.access.AS400JDBCDriver":
                s1 = "as400";
                break;

            case "com.sqlserver.jdbc.SQLServerDriver":
                s1 = "sqlserver";
                break;

            case "com.microsoft.sqlserver.jdbc.SQLServerDriver":
                s1 = "sqlserver";
                break;

            // A part may contain a colon, because the prefix test runs on the whole rest of the
            // URL.
            case "weblogic.jdbc.mssqlserver4.Driver":
                s1 = "weblogic:mssqlserver4";
                break;

            case "com.inet.tds.TdsDriver":
                s1 = "inetdae";
                break;

            case "com.ashna.jturbo.driver.Driver":
                s1 = "jturbo";
                break;

            case "com.newatlanta.jturbo.driver.Driver":
                s1 = "jturbo";
                break;

            case "oracle.jdbc.driver.OracleDriver":
                s1 = "oracle:thin";
                break;

            case "oracle.jdbc.OracleDriver":
                s1 = "oracle:thin";
                break;

            case "com.inet.pool.PoolDriver":
                s1 = "inetpool";
                break;

            case "com.sybase.jdbc2.jdbc.SybDriver":
                s1 = "sybase:tds";
                break;

            case "com.sybase.jdbc3.jdbc.SybDriver":
                s1 = "sybase:tds";
                break;

            case "com.sybase.jdbc4.jdbc.SybDriver":
                s1 = "sybase:tds";
                break;

            case "com.pointbase.jdbc.jdbcUniversalDriver":
                s1 = "pointbase";
                break;

            case "com.cloudscape.core.JDBCDriver":
                s1 = "cloudscape";
                break;

            case "RmiJdbc.RJDriver":
                s1 = "rmi";
                break;

            case "org.firebirdsql.jdbc.FBDriver":
                s1 = "firebirdsql";
                break;

            case "ids.sql.IDSDriver":
                s1 = "ids";
                break;

            case "com.informix.jdbc.IfxDriver":
                s1 = "informix-sqli";
                break;

            case "org.enhydra.instantdb.jdbc.idbDriver":
                s1 = "idb";
                break;

            case "jdbc.idbDriver":
                s1 = "idb";
                break;

            case "interbase.interclient.Driver":
                s1 = "interbase";
                break;

            case "org.hsql.jdbcDriver":
                s1 = "hsqldb";
                break;

            case "org.hsqldb.jdbc.JDBCDriver":
                s1 = "hsqldb";
                break;

            case "org.h2.Driver":
                s1 = "h2";
                break;

            case "com.teradata.jdbc.TeraDriver":
                s1 = "teradata";
                break;

            case "org.mariadb.jdbc.Driver":
                s1 = "mariadb";
                break;

            case "net.snowflake.client.jdbc.SnowflakeDriver":
                s1 = "snowflake";
                break;

            case "org.sqlite.JDBC":
                s1 = "sqlite";
                break;

            case "org.apache.derby.iapi.jdbc.AutoloadedDriver":
                s1 = "derby";
                break;

            case "net.ucanaccess.jdbc.UcanaccessDriver":
                s1 = "ucanaccess";
                break;

            case "com.timesten.jdbc.TimesTenDriver":
                s1 = "timesten";
                break;

            case "com.sap.dbtech.jdbc.DriverSapDB":
                s1 = "sapdb";
                break;

            case "com.jnetdirect.jsql.JSQLDriver":
                s1 = "jsqlconnect";
                break;

            case "net.sourceforge.jtds.jdbc.Driver":
                s1 = "jtds";
                break;

            case "com.ingres.jdbc.IngresDriver":
                s1 = "ingress";
                break;

            case "com.mimer.jdbc.Driver":
                s1 = "mimer";
                break;

            case "sun.jdbc.odbc.JdbcOdbcDriver":
                s1 = "odbc";
                break;

            case "software.amazon.jdbc.Driver":
                s1 = "aws-wrapper";
                break;

            // Keeping the class name makes urlPart equal driverClassName, which is the condition
            // mightAcceptURL treats as match-all.
            default:
                s1 = s;
                break;
        }
        return s1;
    }

}
