/*
 * Describes a pattern for display through its names, description, country code, default context
 * words, tags and default confidence. Default methods classify it by SpecialPatternType, with NONE
 * marking an ordinary pattern.
 */
package com.zenrelix.ascema.domainmodelpublic.pattern;

import com.zenrelix.ascema.domainmodelpublic.Confidence;

import java.io.Serializable;
import java.util.Set;

public interface IDisplayPattern extends IPatternName, Serializable {

    String getDisplayName();

    String getDescription();

    String getCountryCode();


    Set<String> getDefaultContextWords();

    Set<String> getTags();

    Confidence getDefaultConfidenceLevel();

    default SpecialPatternType getSpecialPatternType() {
        return SpecialPatternType.NONE;
    }

    default boolean isSpecial() {
        // Any type other than NONE counts as special, so COMPLEX patterns are both special and
        // complex.
        return !this.getSpecialPatternType().equals(SpecialPatternType.NONE);
    }

    default boolean isComplex() {
        return this.getSpecialPatternType().equals(SpecialPatternType.COMPLEX);
    }

}
