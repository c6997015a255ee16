/*
 * Kinds of special pattern; IDisplayPattern treats NONE as ordinary and tests COMPLEX separately.
 */
package com.zenrelix.ascema.domainmodelpublic.pattern;

public enum SpecialPatternType {

    NONE, COMPLEX,
    LISTKEYWORD,
    KEYWORD,
    SIMILAR_FILE,
    REGEX,
    DICTIONARY,
    FILENAME,
    METADATA,
    MIPS_LABEL,
    CLASSIFICATION

}
