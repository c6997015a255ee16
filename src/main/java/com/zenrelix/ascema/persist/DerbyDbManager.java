/*
 * Keeps one process-wide Hikari pool of Derby connections, built lazily on the first
 * getConnection. The pool points at an embedded on-disk database, or at an in-memory one if the
 * flag was set first. Building the pool registers close as a shutdown hook, and close shuts down
 * or drops the database. getDerbyDbStoreStats queries Derby's space diagnostics for each user
 * table and gathers the sizes into a DerbyDbStoreStats.
 */
package com.zenrelix.ascema.persist;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.derby.iapi.jdbc.AutoloadedDriver;

public class DerbyDbManager {
    private static final Logger LOG = Logger.getLogger(DerbyDbManager.class.getName());
    private static final String prefixStr = "jdbc:derby:";
    /**
     * init reads this flag once and close reads it again, so it must be set before the first
     * getConnection.
     */
    private static boolean isInMemory=false;
    
    /**
     * Null until the first getConnection, so getDs returns null before then.
     */
    private static HikariDataSource ds=null;

    public static void setIsInMemory(boolean isInMemory) {
        DerbyDbManager.isInMemory = isInMemory;
    }
    
    
    private static void init(){
        
        LOG.info("db init");   
        
         try {                      
            
               // Registers the embedded driver so that DriverManager can resolve the jdbc:derby
               // URLs used in close.
               DriverManager.registerDriver(new AutoloadedDriver());
            
                HikariConfig config = new HikariConfig();
   

                if (isInMemory) {
                    // create=true makes Derby create the database on first connect if it does not
                    // exist.
                    config.setJdbcUrl(prefixStr+"memory:"+"testDB;create=true");  
                } else {
                    config.setJdbcUrl(prefixStr+"db;create=true");                     
                }         
                
                config.setUsername("sa");
                config.setPassword("");
                
                // 15 × 60 × 1000 = 900000 ms, so a caller waits up to 15 minutes for a free
                // connection.
                config.setConnectionTimeout(15 * 60 * 1000L);
                

                ds = new HikariDataSource(config);                    
                                    
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    close();
                }));
             
           } catch (SQLException ex) {
                LOG.log(Level.SEVERE, null, ex);
            } 

        
    }

    public static HikariDataSource getDs() {
        return ds;
    }
    
    /**
     * Synchronized so that concurrent first callers build only one pool.
     */
    public static synchronized  Connection getConnection() throws SQLException {
        
        if(ds==null){
            init();
        }
        return ds.getConnection();
    }
    
    private static void close(){
        
        LOG.info("db close");   
        
         try {
            // Dropping the in-memory database discards its data, while the on-disk database is
            // only shut down.
            if (isInMemory) {
                DriverManager.getConnection(prefixStr+"memory:"+"testDB;drop=true");
            } else {
            
                DriverManager.getConnection(prefixStr+"db;shutdown=true");
            }
            
            } catch (SQLException ex) {
                 // Derby reports a successful system shutdown by throwing an SQLException with
                 // state XJ015, so that state is logged as success.
                 if (ex.getSQLState().equals("XJ015")) {
                     LOG.info("Derbydb shutdown OK");
                 } else {
                   LOG.log(Level.SEVERE, null, ex);
                 }
            }
        
        
    }
    
     public static  DerbyDbStoreStats getDerbyDbStoreStats(){
         DerbyDbStoreStats ret= new DerbyDbStoreStats();
         
         // SPACE_TABLE is called for each user table (tabletype 'T') and returns one row per
         // conglomerate, meaning the table and each of its indexes.
         String sql="SELECT T2.*\n" +
                    "    FROM \n" +
                    "        SYS.SYSTABLES systabs,\n" +
                    "        TABLE (SYSCS_DIAG.SPACE_TABLE(systabs.tablename)) AS T2\n" +
                    "    WHERE systabs.tabletype = 'T'";
         
        try (Connection con = getConnection();  
            Statement stmt=con.createStatement();
            ResultSet result=stmt.executeQuery(sql);) {
            
            while(result.next()) {
                String name =result.getString("CONGLOMERATENAME");
                int isIndex=result.getInt("ISINDEX");
                
                long allocated=result.getLong("NUMALLOCATEDPAGES");
                long pagesize= result.getInt("PAGESIZE");
                // Size in KB; for example, 10 pages × 4096 bytes = 40960 / 1024 = 40. Integer
                // division truncates, so anything under 1 KB becomes 0 and is skipped below.
                long total= (allocated* pagesize)/1024;
                
                if(total>0){                
                     ret.add(name, isIndex!=0, total);
                }
                               
            }
            
        } catch (SQLException ex) {
            Logger.getLogger(DerbyDbManager.class.getName()).log(Level.SEVERE, null, ex);
        }
         
         return ret;
     }
      
  
}
