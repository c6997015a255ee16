/*
 * Gathers the search results for one file, possibly from several threads, and decides which of
 * them to return. A result whose hits include a not-pattern is held under that not-pattern's name
 * instead of being returned directly; all other results go into a set. filterResults returns just
 * the first result when the pattern set is a bare true pattern. Otherwise it returns the set, plus
 * the first result for each not-pattern that matched in every searched part.
 */
package com.zenrelix.ascema.core.jobrunner.matching;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.PatternCheckCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class MatchesCollator {

    private final boolean isJustTruePattern;
    /**
     * A hash set, so equal results collapse into one and the returned order is not fixed.
     */
    private final Set<SearchResult> otherResults = new HashSet<>();
    /**
     * Keys are preset from the not-patterns at construction, and addResult records hits only for
     * these names.
     */
    private final Map<String, List<PatternMatchResult>> notPatternResults = new HashMap<>();

    private SearchResult filenameResult = null;
    private SearchResult firstResult = null;
    private int partsSearched = 0;

    MatchesCollator(PatternCheckCollection patterns) {
        isJustTruePattern = patterns.isIsJustTruePattern();
        for (IPatternCheck pat : patterns.getNotPattens()) {
            notPatternResults.put(pat.getName(), new ArrayList<>());
        }
    }

    /**
     * Only the first filename result is kept as the fallback for getFirstResult, but every
     * filename result is also added to the returned set.
     */
    synchronized void addFilenameResult(SearchResult res) {
        if (filenameResult == null) {
            filenameResult = res;
        }
        otherResults.add(res);
    }

    /**
     * The first result seen becomes firstResult even when it is held back as a not-pattern result.
     * In the parallel path, first means the first call to take the lock, not the first sub-part.
     */
    synchronized void addResult(SearchResult res) {
        if (firstResult == null) {
            firstResult = res;
        }
        boolean notresult = false;
        for (PatternMatchResult pm : res.getResults()) {
            String patName = pm.getName();
            if (notPatternResults.containsKey(patName)) {
                notPatternResults.get(patName).add(pm);
                notresult = true;
            }
        }
        if (!notresult) {
            otherResults.add(res);
        }
    }

    synchronized void incrementPartCount() {
        partsSearched++;
    }

    List<SearchResult> filterResults() {
        // When no result was added, the code below also returns an empty list, because
        // getFirstResult stays empty.
        if (isJustTruePattern) {
            Optional<SearchResult> sr = getFirstResult();
            if (sr.isPresent()) {
                return Collections.singletonList(sr.get());
            }
        }
        List<SearchResult> ret = new ArrayList<>(otherResults);
        for (String name : notPatternResults.keySet()) {
            List<PatternMatchResult> pms = notPatternResults.get(name);
            // A not-pattern counts as satisfied only when its hit count equals the number of parts
            // searched. With 3 parts searched, 3 hits add the first result and 2 hits do not.
            if (!pms.isEmpty() && partsSearched > 0 && partsSearched == pms.size()) {
                Optional<SearchResult> sr = getFirstResult();
                if (sr.isPresent()) {
                    ret.add(sr.get());
                }
            }
        }
        return ret;
    }

    /**
     * Prefers the first content result and falls back to the filename result; returns empty when
     * neither was added.
     */
    private Optional<SearchResult> getFirstResult() {
        if (firstResult == null) {
            if (filenameResult == null) {
                return Optional.empty();
            } else {
                return Optional.of(filenameResult);
            }
        } else {
            return Optional.of(firstResult);
        }
    }

}
