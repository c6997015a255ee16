/*
 * Builds an ordered map of rowsets: one SELECT per listed table for the full search, or the single
 * configured query otherwise. It then submits a RowsetIterator for each rowset not already
 * complete in the pause/resume state, and waits for all of them before reporting done. Each
 * iterator calls onRow back for every row. onRow filters the pattern matches of each value,
 * redacts them in a copy of the row and sends one result per matching column. The credentials
 * parsed in run are kept in a field that onRow reads, so run must set them before any iterator
 * starts.
 */
package com.zenrelix.ascema.database.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseSearchJobRunner;
import com.zenrelix.ascema.core.jobrunner.IJobRunnerDelegate;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.pauseresume.TopLevel;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.database.ConnectionFac;
import com.zenrelix.ascema.database.DBConfidenceAdjuster;
import com.zenrelix.ascema.database.DatabaseConnectionException;
import com.zenrelix.ascema.database.analyse.TableMetadata;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.endpointcommon.database.DBCol;
import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.database.DatabaseSearchCommand;
import com.zenrelix.ascema.endpointcommon.database.DatabaseSearchResult;
import com.zenrelix.ascema.endpointcommon.domain.PatternConfig;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DBQuery;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DatabaseSearchConfiguration;
import com.zenrelix.ascema.patternmatching.Matcher;
import com.zenrelix.ascema.patternmatching.MatchesRedactor;
import com.zenrelix.ascema.patternmatching.PatternFactory;
import com.zenrelix.ascema.patternmatching.internal.PatternCheckCollection;
import com.zenrelix.ascema.patternmatching.patterns.compound.CompoundPattern;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs a DATABASE_SEARCH job: reads every table of the database (the full database search) or the
 * rows of the job's query, matches each value against the job's patterns and sends a
 * DatabaseSearchResult for each value that holds a match.
 */
public class DatabaseSearchJobRunner extends BaseSearchJobRunner implements IJobRunnerDelegate {

    private static final Logger LOG = LogManager.getLogger();

    private final DatabaseSearchConfiguration config;
    private DatabaseCredentials creds;

    /**
     * The job's command must be a DatabaseSearchCommand; any other type fails this cast. The
     * config is read here a first time because the super call must come first.
     */
    public DatabaseSearchJobRunner(WorkPackage wp) {
        super(wp, ((DatabaseSearchCommand) wp.job().command()).getConfig().getCommonFilter());
        this.config = ((DatabaseSearchCommand) job.command()).getConfig();
    }

    @Override
    public void run() {
        Thread.currentThread().setName("Database Search Runner " + job.getTaskInstanceId());
        LOG.info("Start job {}", job);
        notifyStart();

        DBQuery query = config.getQuery();
        // Each rowset to read: its SQL and, for the full search, its table.
        Map<String, Pair<String, Optional<TableMetadata>>> rowsets = new LinkedHashMap<>();
        try {
            creds = DatabaseCredentials.fromJSON(config.getDbCredentials());
            creds.setDisplayName(config.getCredentialsDisplayName());
            if (query.isFullSearchQuery()) {
                // This connection only lists the tables and is closed before any rows are read;
                // each iterator opens its own.
                try (Connection c = ConnectionFac.getReadOnlyConnection(creds)) {
                    DatabaseMetaData md = c.getMetaData();
                    for (TableMetadata table : TableMetadata.listTables(md, c.getCatalog())) {
                        // Keyed by full name in listing order, so two tables with the same full
                        // name would share one entry.
                        rowsets.put(table.getFullName(), Pair.of(table.toSelectAll(md), Optional.of(table)));
                    }
                }
            } else {
                rowsets.put(query.getDisplayName(), Pair.of(query.getQuery(), Optional.empty()));
            }
        } catch (DatabaseConnectionException ex) {
            // A connection failure ends the job through onNoCloudConnection, without notifyDone.
            // Bad credentials JSON or a metadata SQL error ends it through notifyFailed.
            LOG.warn("No connection to {}: {}", config.getCredentialsDisplayName(), ex.getMessage());
            onNoCloudConnection(ex.getMessage());
            return;
        } catch (JsonProcessingException | SQLException ex) {
            LOG.warn("Database search of {} failed: {}", config.getCredentialsDisplayName(), ex.getMessage());
            notifyFailed();
            return;
        }

        for (Map.Entry<String, Pair<String, Optional<TableMetadata>>> e : rowsets.entrySet()) {
            // A rowset finished before a pause is not read again on resume.
            TopLevel topLevel = searchState.addTopLevelWithSingleRoot(e.getKey());
            if (topLevel.isComplete()) {
                continue;
            }
            // Relies on the top level made just above having one root, whose state the iterator
            // updates as it reads.
            RowsetIterator it = new RowsetIterator(this, creds, e.getValue().getLeft(), e.getValue().getRight(),
                    searchCommon, sleepBetweenFilesMs, topLevel.getFirstRoot().get());
            allJobs.add(Pair.of(executor.submit(it), it));
        }

        // Waits on each rowset in submission order. A failed one is only logged, and the job is
        // still reported done with the progress so far.
        allJobs.forEach(f -> {
            try {
                f.getLeft().get();
            } catch (InterruptedException | ExecutionException ex) {
                LOG.warn("Rowset search failed", ex);
            }
        });
        executor.shutdown();
        LOG.info("Finished job {}", job);
        notifyDone(searchState.getProgress());
    }

    /**
     * Matches every value of one row and sends a result for each value with matches. The row
     * goes with each result, its matching values redacted.
     */
    void onRow(List<DBCol> columns, List<String> values, long rowNum, DBConfidenceAdjuster adjuster) {
        // Insertion order keeps the results in column order; columns are numbered from 0, like the
        // value list.
        Map<Integer, List<PatternMatchResult>> found = new LinkedHashMap<>();
        for (int col = 0; col < values.size(); col++) {
            List<PatternMatchResult> matches = getMatches(values.get(col), adjuster, col, rowNum);
            if (!matches.isEmpty()) {
                found.put(col, matches);
            }
        }
        if (found.isEmpty()) {
            return;
        }
        PatternCheckCollection active = new PatternCheckCollection(patternConfigs, false);
        // Every matching column is redacted in this one copy, so each result carries the whole row
        // with all its matches hidden. For example, matches in columns 1 and 3 give two results,
        // and both show both columns redacted.
        List<String> redacted = new ArrayList<>(values);
        found.forEach((col, matches) -> redacted.set(col, MatchesRedactor.redactString(values.get(col), matches, active)));

        // May block until a connection exists; with no client, the row's results are dropped.
        Optional<IEndpointClient> client = con.getClientOrWait();
        if (client.isEmpty()) {
            return;
        }
        found.forEach((col, matches) -> {
            DBCol c = columns.get(col);
            String tableFullName = new TableMetadata(c.catalogName(), c.schemaName(), c.tableName()).getFullName();
            DatabaseSearchResult res = new DatabaseSearchResult(getDeviceNameInResults(), job, columns, redacted,
                    rowNum, col, tableFullName, creds, config.getQuery());
            res.addResults(matches, getEnc());
            // A false return is only logged; the result is not sent again.
            if (!client.get().sendResult(res)) {
                LOG.warn("add result failed");
            }
        });
    }

    /**
     * The matches in one value that reach their pattern's minimum count and confidence.
     */
    private List<PatternMatchResult> getMatches(String value, DBConfidenceAdjuster adjuster, int colNum, long rowNum) {
        if (value == null || value.isBlank()) {
            return Collections.emptyList();
        }
        List<PatternMatchResult> raw = Matcher.getResultDB(value, new PatternCheckCollection(patternConfigs, false));
        if (raw.isEmpty()) {
            return raw;
        }
        // The column's adjuster sees every raw match before the thresholds below drop any.
        adjuster.incForColumn(raw, colNum, rowNum);
        Map<String, Integer> totals = new HashMap<>();
        // Counts matches per pattern name within this one value; for example, two hits of a
        // pattern with a minimum of 3 drop both.
        raw.forEach(pm -> totals.merge(pm.getName(), 1, Integer::sum));
        List<PatternMatchResult> ret = new ArrayList<>();
        for (PatternMatchResult pm : raw) {
            // Each match name must be among patternConfigs, or get() throws
            // NoSuchElementException.
            PatternConfig pc = patternConfigs.stream().filter(p -> p.getName().equals(pm.getName())).findFirst().get();
            // Confidence is compared by ordinal, so a match of ordinal 1 against a configured
            // minimum of ordinal 2 is dropped.
            if (totals.get(pm.getName()) < pc.getMinMatches()
                    || pm.getConfidence().ordinal() < pc.getConfidence().ordinal()) {
                continue;
            }
            setPatternDisplayName(pm, pc);
            ret.add(pm);
        }
        return ret;
    }

    private static void setPatternDisplayName(PatternMatchResult pm, PatternConfig pc) {
        String name = pc.getPatternDisplayName();
        // Without a configured display name, the matcher's own name stays.
        if (name == null || name.isEmpty()) {
            return;
        }
        // A compound pattern keeps the part that matched after the configured name.
        Optional<CompoundPattern> compound = PatternFactory.isCompound(pm.getName())
                ? PatternFactory.deserialiseCompoundPattern(pm.getName()) : Optional.empty();
        // When the compound's isNotPattern is false, the configured name is followed by the joiner
        // and the matched part taken from the current display name. Otherwise the configured name
        // replaces it whole.
        if (compound.isPresent() && !compound.get().isNotPattern()) {
            pm.setDisplayName(name + CompoundPattern.getJoiner() + CompoundPattern.getJustMatchingPart(pm.getDisplayName()));
        } else {
            pm.setDisplayName(name);
        }
    }
}
