/*
 * Collects per-conglomerate sizes in KB and keeps a running total that add updates with each
 * entry.
 */
package com.zenrelix.ascema.persist;

import java.util.ArrayList;
import java.util.List;

public class DerbyDbStoreStats {
    
    public static class DbStat{
        public String name;
        public boolean isIndex;
        public long sizeKb;
        
        public DbStat(String name,boolean isIndex,long sizeKb){
            this.name=name;
            this.isIndex=isIndex;
            this.sizeKb=sizeKb;
        }
    }
    
    private final List<DbStat> stats;
    /**
     * Sum of every size passed to add; for example, adding 40 and then 8 gives 48.
     */
    private long totalSizeInKB=0;

    public DerbyDbStoreStats() {
        this.stats=new ArrayList<>();
    }
    
     public void add(String name,boolean isIndex,long size){
         stats.add(new DbStat(name,isIndex,size));
         totalSizeInKB+=size;
     }

    /**
     * Returns the internal list itself, so changes made by the caller show up here.
     */
    public List<DbStat> getStats() {
        return stats;
    }

    public long getTotalSizeInKB() {
        return totalSizeInKB;
    }
    
    
}
