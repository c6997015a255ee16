/*
 * Gathers the filename-capable patterns from the job's pattern configs and tests a filename
 * against them. The constructor sorts each deserialised pattern into a plain or a compound list,
 * and matches returns true at the first pattern that accepts the name.
 */
package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.endpointcommon.domain.PatternConfig;
import com.zenrelix.ascema.patternmatching.PatternFactory;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.patterns.FilenamePattern;
import com.zenrelix.ascema.patternmatching.patterns.compound.CompoundPattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Contain all filename patterns and match them on filename.
 *
 */
public class FilenamePatternMatcher {

    private final List<FilenamePattern> allPats = new ArrayList<>();
    private final List<CompoundPattern> allCompPats = new ArrayList<>();

    public FilenamePatternMatcher(final Collection<PatternConfig> pats) {
        for (PatternConfig pc : pats) {
            // Configs that fail to deserialise, or that are not filename patterns, are skipped
            // without notice.
            Optional<IPatternCheck> pi = PatternFactory.deserialisePattern(pc.getName(), pc.getContextWords());
            if (pi.isPresent() && pi.get().isFilenamePattern()) {
                // Compound is tested first. A filename check that is neither a compound nor a
                // FilenamePattern is dropped.
                if (pi.get() instanceof CompoundPattern) {
                    CompoundPattern comp = (CompoundPattern) pi.get();
                    allCompPats.add(comp);
                } else if (pi.get() instanceof FilenamePattern) {
                    FilenamePattern fn = (FilenamePattern) pi.get();
                    allPats.add(fn);
                }
            }
        }
    }

    /**
     * Plain patterns are tried before compound ones. When both lists are empty, every name gives
     * false.
     */
    public boolean matches(final String filename) {
        for (FilenamePattern p : allPats) {
            if (p.reusableMatches(filename)) {
                return true;
            }
        }

        for (CompoundPattern p : allCompPats) {
            if (p.reusableMatches(filename)) {
                return true;
            }
        }

        return false;
    }
}
