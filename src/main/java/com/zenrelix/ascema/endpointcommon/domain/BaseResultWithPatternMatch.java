/*
 * Extends the base result with a set of pattern matches. addResults can pass each match through
 * the given encryptor before adding it, and a static helper writes status, reason and custom
 * reason onto any match.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.domainmodelpublic.IPatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.IMatchTextEncryptor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A result that carries the pattern matches found in its file part.
 */
public class BaseResultWithPatternMatch extends BaseResult {

    private static final long serialVersionUID = 1L;

    /**
     * Being a HashSet, it does not add a match equal to one already held. Equality is whatever
     * PatternMatchResult defines.
     */
    protected final Set<PatternMatchResult> results = new HashSet<>();

    protected BaseResultWithPatternMatch() {
        super();
    }

    protected BaseResultWithPatternMatch(ResultType type, Job job, String deviceName, String filePath, String subPath, String info) {
        super(type, job, deviceName, filePath, subPath, info);
    }

    public Set<PatternMatchResult> getResults() {
        return results;
    }

    /**
     * With an encryptor, each match is digested and its text encrypted before it is kept.
     */
    public void addResults(List<PatternMatchResult> matches, IMatchTextEncryptor encryptor) {
        for (PatternMatchResult pm : matches) {
            // A null encryptor keeps the matched text as it is. With an encryptor, each match is
            // changed in place before it joins the set.
            if (encryptor != null) {
                encryptor.setDigestAndEncryptMatchingText(pm);
            }
            results.add(pm);
        }
    }

    public static void setStatusOnPatternMatch(IPatternMatchResult pm, ResultStatus status, ResultStatusReason reason, String customReason) {
        pm.setStatus(status);
        pm.setResultStatusReason(reason);
        pm.setCustomStatusReason(customReason);
    }
}
