/*
 * Gives a read and write view of one pattern match. The name comes from IPatternName. Offset,
 * matched text and surrounding text can only be read here, while the digest, status and both
 * reasons can also be set.
 */
package com.zenrelix.ascema.domainmodelpublic;

import com.zenrelix.ascema.domainmodelpublic.pattern.IPatternName;

import java.util.Date;

public interface IPatternMatchResult extends IPatternName {
    String getDisplayName();


    String getSurroundingText();

    Confidence getConfidence();

    /**
     * PatternMatchResult stores this ordinal and derives getConfidence from it.
     */
    int getConfidenceOrdinal();


    String getCustomStatusReason();

    void setCustomStatusReason(String customStatusReason);

    Date getLastStatusChange();

    int getLocation();

    String getMatchingText();

    HashDigest getMatchingTextDigest();

    ResultStatusReason getResultStatusReason();

    void setMatchingTextDigest(HashDigest matchingTextDigest);

    void setResultStatusReason(ResultStatusReason resultStatusReason);

    ResultStatus getStatus();

    void setStatus(ResultStatus status);

    /**
     * In PatternMatchResult this is true only for a non-null digest with a non-empty hash.
     */
    boolean hasMatchingTextDigest();
}
