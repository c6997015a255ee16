/*
 * Builds the set of pattern checks for one scan and sorts each into per-kind lists, so callers can
 * fetch only the checks that apply to tokens, hashes, full text, file names or metadata. Each
 * constructor turns names into checks through PatternFactory.deserialisePattern, skips any name
 * for which the factory returns an empty Optional, and sends every resolved check through
 * addToList. One check can land in several lists at once, while allPats holds every check in the
 * order added. The getters return the internal lists themselves, so a caller that changes one
 * changes the collection.
 */
package com.zenrelix.ascema.patternmatching.internal;

import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.IDisplayPattern;
import com.zenrelix.ascema.domainmodelpublic.pattern.IPatternName;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.endpointcommon.domain.PatternConfig;
import com.zenrelix.ascema.patternmatching.PatternFactory;
import com.zenrelix.ascema.patternmatching.patterns.compound.CompoundPattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Wrapper for all the patterns that will be checked.
 */
public class PatternCheckCollection {

    /**
     * Buckets filled by addToList; a check goes into each bucket whose flag it reports, so the
     * lists can overlap.
     */
    private final List<IPatternCheck> byTok;
    private final List<IPatternCheck> byHash;
    private final List<IPatternCheck> byFullText;
    private final List<IPatternCheck> byFileName;
    private final List<IPatternCheck> byMetadata;
    /**
     * Every accepted check, in insertion order; getPatternFromName and getAll read this list.
     */
    private final List<IPatternCheck> allPats;
    private final List<IPatternCheck> classification;
    /**
     * Holds only CompoundPattern instances whose isNotPattern reports true.
     */
    private final List<IPatternCheck> notCompound;

    /**
     * Recomputed on every add, so it is true only while the collection holds exactly one check and
     * that check has the built-in true pattern's name.
     */
    private boolean isJustTruePattern = false;

    /**
     * With onlyMatchPatternNames true only file-name checks are kept; otherwise file-name checks
     * are dropped, so the two modes keep disjoint sets. Each config's context words are passed to
     * the factory.
     */
    public PatternCheckCollection(Collection<PatternConfig> pats, boolean onlyMatchPatternNames) {
        byTok = new ArrayList<>();
        byHash = new ArrayList<>();
        byFullText = new ArrayList<>();
        byFileName = new ArrayList<>();
        byMetadata = new ArrayList<>();
        allPats = new ArrayList<>();
        classification = new ArrayList<>();
        notCompound = new ArrayList<>();

        for (PatternConfig pc : pats) {
            Optional<IPatternCheck> pi = PatternFactory.deserialisePattern(pc.getName(), pc.getContextWords());
            if (pi.isPresent()) {
                if (onlyMatchPatternNames) {
                    if (pi.get().isFilenamePattern()) {
                        addToList(pi.get());
                    }
                    continue;
                }

                if (!pi.get().isFilenamePattern()) { // only match by file name if search options includes it
                    addToList(pi.get());
                }
            }
        }
    }

    /**
     * Builds fresh checks from the names of the given checks with empty context words, so the
     * passed-in instances themselves are not stored. Unlike the config constructor, file-name
     * checks are kept.
     */
    public PatternCheckCollection(Collection<IPatternCheck> pms) {
        byTok = new ArrayList<>();
        byHash = new ArrayList<>();
        byFullText = new ArrayList<>();
        byFileName = new ArrayList<>();
        byMetadata = new ArrayList<>();
        allPats = new ArrayList<>();
        classification = new ArrayList<>();
        notCompound = new ArrayList<>();

        for (IPatternCheck pm : pms) {
            Optional<IPatternCheck> pi = PatternFactory.deserialisePattern(pm.getName(), PatternContextWords.empty());
            if (pi.isPresent()) {
                addToList(pi.get());
            }
        }
    }

    /**
     * Single-name form; the collection stays empty if the factory returns an empty Optional for
     * the name.
     */
    public <T extends IPatternName> PatternCheckCollection(T pm) {
        byTok = new ArrayList<>();
        byHash = new ArrayList<>();
        byFullText = new ArrayList<>();
        byFileName = new ArrayList<>();
        byMetadata = new ArrayList<>();
        allPats = new ArrayList<>();
        classification = new ArrayList<>();
        notCompound = new ArrayList<>();

        Optional<IPatternCheck> pi = PatternFactory.deserialisePattern(pm.getName(), PatternContextWords.empty());
        if (pi.isPresent()) {
            addToList(pi.get());
        }
    }

    /**
     * Each flag is tested on its own, so for example a check that is both by-token and
     * classification goes into byTok, classification and allPats.
     */
    private void addToList(IPatternCheck p) {
        allPats.add(p);

        if (p.isClassificationPattern()) {
            classification.add(p);
        }

        if (p.isByFullTextPattern()) {
            byFullText.add(p);
        }

        if (p.isByHashPattern()) {
            byHash.add(p);
        }

        if (p.isByTokenPattern()) {
            byTok.add(p);
        }

        if (p.isFilenamePattern()) {
            byFileName.add(p);
        }

        if (p.isMetadataPattern()) {
            byMetadata.add(p);
        }

        if (p instanceof CompoundPattern) {
            CompoundPattern cp = (CompoundPattern) p;
            if (cp.isNotPattern()) {
                notCompound.add(p);
            }
        }

        // After a second add the size is 2, so the flag turns false even if the first check was
        // the true pattern.
        isJustTruePattern = (allPats.size() == 1) && p.getName().equals(BuiltInPatternNames.TRUE_PATTERN.toString());
    }

    /**
     * Linear scan by exact, case-sensitive name; with duplicate names the earliest added check is
     * returned.
     */
    public Optional<IDisplayPattern> getPatternFromName(String name) {
        for (IDisplayPattern p : allPats) {
            if (p.getName().equals(name)) {
                return Optional.of(p);
            }
        }

        return Optional.empty();
    }

    public Stream<IPatternCheck> getAll() {
        return allPats.stream();
    }

    public List<IPatternCheck> getByTokenPatterns() {
        return byTok;
    }

    public List<IPatternCheck> getByHashPatterns() {
        return byHash;
    }

    public List<IPatternCheck> getByFullTextPatterns() {
        return byFullText;
    }

    public List<IPatternCheck> getFilenamePatterns() {
        return byFileName;
    }

    public List<IPatternCheck> getMetadataPatterns() {
        return byMetadata;
    }

    public List<IPatternCheck> getClassificationPattens() {
        return classification;
    }

    public List<IPatternCheck> getNotPattens() {
        return notCompound;
    }

    public boolean isIsJustTruePattern() {
        return isJustTruePattern;
    }
}
