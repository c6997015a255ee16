/*
 * Serializable wrapper for a match-text digest; PatternMatchResult treats an empty hash as having
 * no digest.
 */
package com.zenrelix.ascema.domainmodelpublic;

import java.io.Serializable;

public record HashDigest(String hash) implements Serializable {

}
