/*
 * Carries the outcome of a database test query: the display names of the credentials and the
 * query, the column descriptions, and the rows as lists of string values, or else a failure flag
 * with its reason.
 */
package com.zenrelix.ascema.endpointcommon.database;

import java.util.ArrayList;
import java.util.List;

/**
 * The first rows of a test query (TEST_DATABASE_QUERY), or why it failed.
 */
public class DatabaseQueryTestResults {

    private String credsDisplayName;
    private String queryDisplayName;
    private List<DBCol> columns = new ArrayList<>();
    /**
     * Rows have no setter; they are filled by adding to the list that getValues returns.
     */
    private List<List<String>> values = new ArrayList<>();
    /**
     * A new result counts as a success with an empty failure reason until setIsSuccess(false) and
     * setFailureReason are called.
     */
    private boolean isSuccess = true;
    private String failureReason = "";

    public DatabaseQueryTestResults() {
    }

    public DatabaseQueryTestResults(String credsDisplayName, String queryDisplayName) {
        this.credsDisplayName = credsDisplayName;
        this.queryDisplayName = queryDisplayName;
    }

    public String getCredsDisplayName() {
        return credsDisplayName;
    }

    public String getQueryDisplayName() {
        return queryDisplayName;
    }

    public List<DBCol> getColumns() {
        return columns;
    }

    public void setColumns(List<DBCol> columns) {
        this.columns = columns;
    }

    public List<List<String>> getValues() {
        return values;
    }

    public boolean isIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }
}
