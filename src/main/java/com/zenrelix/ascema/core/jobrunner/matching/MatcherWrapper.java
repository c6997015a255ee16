/*
 * Runs the job's configured patterns and classifications over one file and turns the hits into
 * search or retrieval results. The constructor works out per-job state once: whether the job is a
 * retrieval, whether the encrypted-file and metadata patterns are configured, whether
 * classification should run, and which device name goes on results. getMatches first matches the
 * file name and then, unless asked for names only, passes each sub-part through processOneSubPart,
 * which runs body, metadata and classification checks. Every hit list goes through
 * getMatchingForPart for min-match and confidence filtering, and createSearchResultFromMatches
 * builds the result. A MatchesCollator created for that call decides which results are returned.
 */
package com.zenrelix.ascema.core.jobrunner.matching;

import com.zenrelix.ascema.core.fileinfo.FileInfoBase;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.ClassificationLookup;
import com.zenrelix.ascema.core.jobrunner.ICreateRetrievalResultCallback;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.core.settings.deviceinfo.DeviceInfo;
import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.endpointclassification.types.ClassificationResult;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.IMatchTextEncryptor;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.MatchingTextEncryptor;
import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.PatternConfig;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.patternmatching.Matcher;
import com.zenrelix.ascema.patternmatching.MatchesRedactor;
import com.zenrelix.ascema.patternmatching.PatternFactory;
import com.zenrelix.ascema.patternmatching.internal.PatternCheckCollection;
import com.zenrelix.ascema.patternmatching.patterns.DummyClassificationPattern;
import com.zenrelix.ascema.patternmatching.patterns.compound.CompoundPattern;
import com.zenrelix.ascema.patternmatching.patterns.encrypted.EncryptedFilePattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MatcherWrapper {

    private final static Logger LOG = Logger.getLogger(MatcherWrapper.class.getName());

    /**
     * Set once from the job's command type; when true, results come from the retrieval callback
     * instead of being built here.
     */
    private final boolean isRunningRetrievalJob;
    /**
     * Set in the constructor when any configured pattern has the built-in encrypted-file name;
     * processOneSubPart flags encrypted sub-parts only when this is true.
     */
    private boolean hasEncryptedFilesPattern = false;
    /**
     * When false, the metadata strings of sub-parts are never matched.
     */
    private boolean hasMetadataPattern = false;

    private final IMatchTextEncryptor enc;
    private final Collection<PatternConfig> patternConfigs;
    /**
     * True when all classifications are requested, or when the classification set is non-null and
     * non-empty; an empty set on its own turns classification off.
     */
    private final boolean runClassification;
    private final boolean allClassifications;
    private final Set<String> classifications;
    private final WorkPackage workpack;
    private String deviceNameInResults;
    /**
     * When true, sub-parts go through a parallel stream, so MatchesCollator may be called from
     * several threads at once; its add and count methods are synchronized.
     */
    private final boolean runSubPartsInParallel;

    public MatcherWrapper(WorkPackage wp, SearchFilterCommon filterCommon, boolean runSubPartsInParallel) {
        this.workpack = wp;
        this.runSubPartsInParallel = runSubPartsInParallel;
        isRunningRetrievalJob = wp.job().command().getCommandType().equals(BaseCommand.CommandType.RETRIEVAL);
        patternConfigs = filterCommon.getPatterns();
        classifications = filterCommon.getClassifications();
        allClassifications = filterCommon.isAllClassifications();
        runClassification = filterCommon.isAllClassifications()
                || (filterCommon.getClassifications() != null && !filterCommon.getClassifications().isEmpty());
        // Keyed on the job's device id and passed to every result's addResults.
        enc = new MatchingTextEncryptor(this.workpack.job().getDeviceId());
        for (PatternConfig pc : patternConfigs) {
            if (pc.getName().equals(BuiltInPatternNames.ENCRYPTED_FILE.toString())) {
                hasEncryptedFilesPattern = true;
            }
        }
        PatternCheckCollection pc = new PatternCheckCollection(patternConfigs, false);
        hasMetadataPattern = !pc.getMetadataPatterns().isEmpty();
        SettingsFile settings = SettingsFile.getInstance();
        DeviceType type = settings.getDeviceType();
        deviceNameInResults = "";
        Optional<CloudCredentials> opt = settings.getCloudCredentials();
        if (opt.isPresent()) {
            CloudCredentials cc = opt.get();
            if (cc.getType().equals(type)) {
                String host = cc.getHost();
                if (!host.equalsIgnoreCase("localhost") && !host.startsWith("127.")) {
                    deviceNameInResults = host;
                }
            }
        }
        if (deviceNameInResults.isEmpty()) {
            deviceNameInResults = DeviceInfo.getDeviceDescription();
        }
    }

    public boolean isHasEncryptedFilesPattern() {
        return hasEncryptedFilesPattern;
    }

    public String getDeviceNameInResults() {
        return deviceNameInResults;
    }

    /**
     * Replaces the constructor's choice for every result built after this call.
     */
    public void setDeviceNameInResults(String deviceNameInResults) {
        this.deviceNameInResults = deviceNameInResults;
    }

    /**
     * Returns the collated results for one file. The filename pass always runs with an empty part
     * name and value. A hit is attached to the first sub-part, and one is created from the file
     * itself when the file has none. The collator is new on each call, so its part count and
     * first-result tracking cover only this file.
     */
    public List<SearchResult> getMatches(ICreateRetrievalResultCallback retCreator,
            FileInfoBase fi, NamedArea area, String email, boolean onlySearchFileNamePatterns, BaseResult.ResultType resultType) {
        PatternCheckCollection pcc = new PatternCheckCollection(patternConfigs, false);
        MatchesCollator collator = new MatchesCollator(pcc);
        List<PatternMatchResult> filenameMatches = getMatchingForPart(fi.getFileName(), "", "", true);
        if (!filenameMatches.isEmpty()) {
            if (fi.getSubParts().isEmpty()) {
                populateSubPartsForFilename(fi);
            }
            FileInfoSubPart fisp = fi.getSubParts().get(0);
            SearchResult fnres = createSearchResultFromMatches(retCreator, fi, area, email, fisp, fi.getFileName(), filenameMatches, resultType);
            collator.addFilenameResult(fnres);
        }
        if (!onlySearchFileNamePatterns) {
            if (this.runSubPartsInParallel) {
                // In the parallel path, an exception from one sub-part is logged with the file
                // path and the other sub-parts still run. The sequential path lets the exception
                // propagate out of getMatches.
                fi.getSubParts().stream().parallel().forEach((subPart) -> {
                    try {
                        processOneSubPart(collator, subPart, retCreator, fi, area, email, resultType);
                    } catch (Exception e) {
                        LOG.log(Level.WARNING, "{0} for {1}", new Object[] {e.getMessage(), fi.getPath()});
                    }
                });
            } else {
                fi.getSubParts().stream().forEach((subPart) -> processOneSubPart(collator, subPart, retCreator, fi, area, email, resultType));
            }
        }
        return collator.filterResults();
    }

    /**
     * Runs three independent checks on one sub-part: either the encrypted flag or body matching,
     * then metadata matching, then classification. Each resulting hit is added to the collator.
     * The part count rises once for an encrypted part, once for a non-blank body and once for each
     * non-blank metadata value; MatchesCollator compares this count with the not-pattern hits.
     */
    private void processOneSubPart(MatchesCollator collator, FileInfoSubPart subPart,
            ICreateRetrievalResultCallback retCreator,
            FileInfoBase fi, NamedArea area, String email, BaseResult.ResultType resultType) {
        // An encrypted part is reported with a synthetic encrypted-file hit at position 0 with
        // high confidence, and its body is not matched.
        if (subPart.isIsEncrypted() && hasEncryptedFilesPattern) { // subpart is encrypted, flag it as such
            EncryptedFilePattern pat = new EncryptedFilePattern();
            PatternMatchResult pm = new PatternMatchResult(pat.getName(), pat.getDisplayName(),
                    0, "", Confidence.HIGH.ordinal());
            SearchResult sr = createSearchResultFromMatches(retCreator, fi, area, email, subPart,
                    fi.getFileName(), Collections.singletonList(pm), resultType);
            if (sr != null) {
                collator.addResult(sr);
            }
            collator.incrementPartCount();
        } else { // run the regular pattern matching
            String partName = subPart.getSubPath();
            String partValue = subPart.getBodyText();
            List<PatternMatchResult> matches = getMatchingForPart(fi.getFileName(), "", partValue, false);
            if (!matches.isEmpty()) {
                SearchResult res = createSearchResultFromMatches(retCreator,
                        fi, area, email, subPart, partName, matches, resultType);
                if (res != null) {
                    collator.addResult(res);
                }
            }
            // Blank bodies are not counted, and getMatchingForPart returns no hits for them.
            if (partValue != null && !partValue.isBlank()) {
                collator.incrementPartCount();
            }
        }
        // now run the metdata patterns against any defined metadata for the current subpart of this file
        if (hasMetadataPattern) {
            // The metadata key is the part name given to the matcher, but the result is labelled
            // with the file name.
            for (Map.Entry<String, String> entry : subPart.getMetadataStrings().entrySet()) {
                String partName = entry.getKey();
                String partValue = entry.getValue();
                if (partValue != null && !partValue.isBlank()) {
                    collator.incrementPartCount();
                }
                List<PatternMatchResult> matches = getMatchingForPart(fi.getFileName(), partName, partValue, false);
                if (!matches.isEmpty()) {
                    SearchResult res = createSearchResultFromMatches(retCreator,
                            fi, area, email, subPart, fi.getFileName(), matches, resultType);
                    if (res != null) {
                        collator.addResult(res);
                    }
                }
            }
        }
        // check the classification
        if (runClassification) {
            // Runs on every sub-part when enabled, encrypted ones included. Only the top
            // classification name is checked against the requested set.
            ParseResult parts = new ParseResult(subPart.getBodyText(), subPart.getXml(),
                    subPart.getMetadata());
            ClassificationResult cres = ClassificationLookup.getInstance().classify(subPart.getSubPath(), parts);
            if (cres.hasClassifications()) {
                String classification = cres.getAscemaClassification().getName();
                if (allClassifications || this.classifications.contains(classification)) {
                    // A matching classification is reported as a synthetic high-confidence hit
                    // named after the classification.
                    DummyClassificationPattern pat = new DummyClassificationPattern(classification);
                    PatternMatchResult pm = new PatternMatchResult(pat.getName(), pat.getDisplayName(),
                            0, "", Confidence.HIGH.ordinal());
                    SearchResult res = createSearchResultFromMatches(retCreator,
                            fi, area, email, subPart, fi.getFileName(), Collections.singletonList(pm), resultType);
                    if (res != null) {
                        collator.addResult(res);
                    }
                }
            }
        }
    }

    /**
     * A retrieval job with a callback gets its result from the callback, which may produce none;
     * null is then returned, and every caller skips null. Otherwise a SearchResult is built with
     * the sub-part's info redacted around the matched hits. Either way, a non-null result receives
     * the matches through enc, plus the file's owner, version, link and alerting details.
     */
    private SearchResult createSearchResultFromMatches(ICreateRetrievalResultCallback retCreator,
            FileInfoBase fi, NamedArea area, String email, FileInfoSubPart subPart,
            String partName, List<PatternMatchResult> matches, BaseResult.ResultType resultType) {
        SearchResult res = null;
        if (isIsRunningRetrievalJob() && retCreator != null) {
            Optional<RetrievalResult> opt = retCreator.createRetrievalResultCallback(subPart, partName);
            if (opt.isPresent()) {
                res = opt.get();
            }
        } else {
            String redactedInfo = MatchesRedactor.redactString(subPart.getInfo(), matches,
                    new PatternCheckCollection(patternConfigs, false));
            res = new SearchResult(workpack.job(), deviceNameInResults, fi.getPath(),
                    fi.getFileDates(), partName, redactedInfo, area, fi.getPermissions(), resultType);
        }
        if (res != null) {
            res.addResults(matches, enc);
            res.setLastModifiedBy(fi.getLastModifiedBy(subPart));
            res.setOwner(fi.getOwner());
            res.setUser(email);
            res.setLink(subPart.getLink());
            res.setVersion(fi.getVersion());
            res.setIsCurrentVersion(fi.isCurrentVersion());
            res.setConfirmPath(fi.getConfirmPath());
            res.setTopLevelAlertingEmail(fi.getTopLevelEmailAddress());
        }
        return res;
    }

    /**
     * Returns the configured-pattern hits for one part, dropping those that fail their pattern's
     * minimum match count or minimum confidence. With onlyFileNames false, a null or blank value
     * returns no hits and the matcher is not called. With onlyFileNames true the value is not
     * checked, because the filename pass supplies an empty value.
     */
    private List<PatternMatchResult> getMatchingForPart(
            String filename, String partName, String partValue,
            boolean onlyFileNames) {
        if (!onlyFileNames) {
            if (partValue == null || partValue.isBlank()) {
                return Collections.emptyList();
            }
        }
        List<PatternMatchResult> raw = Matcher.getResult(filename, partName, partValue,
                new PatternCheckCollection(patternConfigs, onlyFileNames));
        // first filter out the matches whose pattern's min num matches or min confidence
        // has not been met.
        // the customer could have set a min num matches of 5 ssn for example, but the actual result matcher
        // detects 2 ssn's and 3 dates. We want to disregard this match result and not include it
        // in the results to the customer.
        if (raw != null && !raw.isEmpty()) {
            // Counts are taken over the unfiltered list. A pattern with 3 raw hits and minMatches
            // 2 keeps each hit whose own confidence is high enough, while a pattern with 1 hit and
            // minMatches 2 loses it.
            Map<String, Integer> matchTotals = getNumMatchesPerPattern(raw);
            List<PatternMatchResult> filtered = new ArrayList<>();
            for (PatternMatchResult pmr : raw) {
                PatternConfig patConfig = getPatternConfigFromName(pmr.getName());
                int minMatches = patConfig.getMinMatches();
                // Confidence is compared by enum ordinal, so a hit is kept only when its level is
                // declared at or after the configured level.
                if (matchTotals.get(pmr.getName()) < minMatches
                        || pmr.getConfidence().ordinal() < patConfig.getConfidence().ordinal()) {
                    continue;
                }
                setPatternDisplayName(pmr, patConfig);
                truncatePatternName(pmr);
                filtered.add(pmr);
            }
            return filtered;
        }
        return Collections.emptyList();
    }

    /**
     * Caps the name at 1700 characters; a 2000-character name keeps only its first 1700.
     */
    private void truncatePatternName(PatternMatchResult pm) {
        if (pm.getName().length() > 1700) {
            pm.setName(pm.getName().substring(0, 1700));
        }
    }

    /**
     * Applies the configured display name only when one is set. For a compound pattern that is not
     * a not-pattern, the matching part of the current display name is kept after the joiner. In
     * every other case the display name is replaced outright.
     */
    private void setPatternDisplayName(PatternMatchResult pmr, PatternConfig patConfig) {
        if (patConfig.getPatternDisplayName() != null && !patConfig.getPatternDisplayName().isEmpty()) {
            if (PatternFactory.isCompound(pmr.getName())) {
                Optional<CompoundPattern> opt = PatternFactory.deserialiseCompoundPattern(pmr.getName());
                if (opt.isPresent() && !opt.get().isNotPattern()) {
                    String matchingPatternName = CompoundPattern.getJustMatchingPart(pmr.getDisplayName());
                    pmr.setDisplayName(patConfig.getPatternDisplayName() + CompoundPattern.getJoiner()
                            + matchingPatternName);
                } else {
                    pmr.setDisplayName(patConfig.getPatternDisplayName());
                }
            } else {
                pmr.setDisplayName(patConfig.getPatternDisplayName());
            }
        }
    }

    /**
     * Maps each pattern name to its hit count; for names [a, b, a] it returns a=2 and b=1.
     */
    private Map<String, Integer> getNumMatchesPerPattern(List<PatternMatchResult> pats) {
        Map<String, Integer> ret = new HashMap<>();
        for (PatternMatchResult res : pats) {
            Integer i = ret.getOrDefault(res.getName(), 0);
            i++;
            ret.put(res.getName(), i);
        }
        return ret;
    }

    /**
     * Gives a file with no sub-parts a single sub-part built from the file, so that a filename hit
     * has a part to attach to.
     */
    private void populateSubPartsForFilename(FileInfoBase fi) {
        FileInfoSubPart fisp = new FileInfoSubPart(fi);
        fi.setSubParts(Collections.singleton(fisp));
    }

    /**
     * Linear search by exact name that returns the first matching config, or null when none
     * matches.
     */
    protected PatternConfig getPatternConfigFromName(String patternName) {
        for (PatternConfig pc : patternConfigs) {
            if (pc.getName().equals(patternName)) {
                return pc;
            }
        }
        return null;
    }

    private boolean isIsRunningRetrievalJob() {
        return isRunningRetrievalJob;
    }

    public IMatchTextEncryptor getEnc() {
        return enc;
    }

}
