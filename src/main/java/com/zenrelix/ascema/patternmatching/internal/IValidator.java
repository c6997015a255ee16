/*
 * Single-method predicate deciding whether an identifier string is valid.
 */
package com.zenrelix.ascema.patternmatching.internal;

@FunctionalInterface
public interface IValidator {
    boolean validate(String id);
    
}
