package com.zenrelix.ascema.domainmodelpublic;

/**
 * How sure a pattern match is. The order matters: results store the ordinal, and the
 * adjusters step up and down by one ordinal.
 */
public enum Confidence {
    NONE,
    LOW,
    MEDIUM,
    HIGH;

    /**
     * This is strict, so equal confidences give false.
     */
    public boolean isHigherConfidence(Confidence other) {
        return this.ordinal() > other.ordinal();
    }
}
