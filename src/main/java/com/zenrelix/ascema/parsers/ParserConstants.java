package com.zenrelix.ascema.parsers;

/**
 * Settings used by tika logic extracted for easy reuse and testing
 */
public class ParserConstants {
    // maximum byte array size allowed for Apache POI
    public static int MAX_BYTE_ARRAY_POI = 100000000;
}
