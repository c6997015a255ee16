/*
 * Supplies the pattern name shared by match results and display patterns.
 */
package com.zenrelix.ascema.domainmodelpublic.pattern;

public interface IPatternName {

    String getName();
}
