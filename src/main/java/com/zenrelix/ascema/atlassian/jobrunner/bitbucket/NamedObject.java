/*
 * Immutable type-and-name pair; record equality lets sets detect duplicates.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

public record NamedObject(NamedObjectType type, String name) {
}
