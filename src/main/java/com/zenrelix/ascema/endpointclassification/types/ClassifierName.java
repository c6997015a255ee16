/*
 * Lists the external classifiers, each carrying a display string that toString returns and
 * fromName matches.
 */
package com.zenrelix.ascema.endpointclassification.types;

public enum ClassifierName {

	BOLDEN_JAMES("Bolden James");

	private final String name;

	private ClassifierName(String n) {
		name = n;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Matching is exact and case-sensitive, and any string that matches no display name, including
	 * null, gives null.
	 */
	public static ClassifierName fromName(String n) {
		for (ClassifierName cn : ClassifierName.values()) {
			if (cn.toString().equals(n)) {
				return cn;
			}
		}
		return null;
	}
}
