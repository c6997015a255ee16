/*
 * Records one database row found during a search: its column metadata, its values, and the display
 * names of the credentials and query. It also collects the pattern matches found in that row.
 * addResults adds matches, optionally encrypting them first. They are kept in a sorted set, where
 * a newer equal match replaces the older one.
 */
package com.zenrelix.ascema.endpointcommon.database;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.IMatchTextEncryptor;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DBQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DatabaseSearchResult extends BaseResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<PatternMatchResult> results;

    private final List<DBCol> columns;
    private final List<String> values;

    private final int colNum;
    private final String credsDisplayName;
    private final String queryDisplayName;
    private final long rowNum;

    private final String tableFullName;

    /**
     * No-argument form: -1 marks unknown row and column numbers, and the names are empty.
     */
    protected DatabaseSearchResult() {
        this.columns = new ArrayList();
        this.results = new TreeSet<>();
        this.values = new ArrayList();
        this.colNum = -1;
        this.rowNum = -1;
        this.credsDisplayName = "";
        this.queryDisplayName = "";
        this.tableFullName = "";
    }

    public DatabaseSearchResult(String deviceName, Job job,
            List<DBCol> columns, List<String> values, long rownum, int colNum,
            String tableFullName, DatabaseCredentials creds, DBQuery query) {
        // The row number is passed to the base class as text, e.g. 17 becomes "17". creds and
        // query must be non-null.
        super(BaseResult.ResultType.DATABASE_RESULT, job, deviceName, creds.getDisplayName(), String.valueOf(rownum), "");
        this.columns = columns;
        this.values = values;
        this.results = new TreeSet<>();
        this.colNum = colNum;
        this.rowNum = rownum;
        this.credsDisplayName = creds.getDisplayName();
        this.queryDisplayName = query.getDisplayName();
        this.tableFullName = tableFullName;
    }

    /**
     * With an encryptor, each match is digested and encrypted before merging, so the stored copy
     * is the encrypted one. With a null encryptor, matches are stored as they are.
     */
    public void addResults(Collection<PatternMatchResult> res, IMatchTextEncryptor encryptor) {
        for (PatternMatchResult pm : res) {
            if (encryptor != null) {
                encryptor.setDigestAndEncryptMatchingText(pm);
            }
            mergeResult(pm);
        }
    }

    // Replaces an equal existing result with the new one.
    private void mergeResult(PatternMatchResult pm) {
        // TreeSet.add keeps the existing element when compareTo reports a tie. Removing the old
        // entry and adding again makes the latest match the one stored.
        if (!this.results.add(pm)) {
            this.results.remove(pm);
            this.results.add(pm);
        }
    }

    /**
     * Returns the live sorted set, not a copy.
     */
    public Set<PatternMatchResult> getResults() {
        return results;
    }

    public List<DBCol> getColumns() {
        return columns;
    }

    public List<String> getValues() {
        return values;
    }

    public int getColNum() {
        return colNum;
    }

    public long getRowNum() {
        return rowNum;
    }

    public String getCredsDisplayName() {
        return credsDisplayName;
    }

    public String getQueryDisplayName() {
        return queryDisplayName;
    }

    public String getTableFullName() {
        return tableFullName;
    }

}
