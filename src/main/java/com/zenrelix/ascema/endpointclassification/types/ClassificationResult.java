/*
 * Combined outcome of classifying one item: an internal classification name plus at most one
 * external classification per classifier. The tag set and hasClassifications both ignore an
 * internal name that is null or marked unknown. A result from the no-argument constructor
 * therefore has no tags until something is set or added.
 */
package com.zenrelix.ascema.endpointclassification.types;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ClassificationResult implements Serializable {

	private ClassificationName ascemaClassification;
	private final Map<ClassifierName, ExternalClassification> externalClassifications;

	/**
	 * Keys are each classifier's display string from toString, not the enum constant name, and
	 * values are the classifications' unique names.
	 */
	public Map<String, String> getExternalClassificationNames() {
		Map<String, String> ret = new HashMap<>();
		for (ClassifierName name : externalClassifications.keySet()) {
			ExternalClassification ex = externalClassifications.get(name);
			ret.put(name.toString(), ex.getUniqueName());
		}
		return ret;
	}

	/**
	 * Internal and external names share one set, so an external name equal to the internal one
	 * appears only once.
	 */
	public Set<String> getTags() {
		Set<String> ret = new HashSet<>();
		if (ascemaClassification != null && !ascemaClassification.isUnknown()) {
			ret.add(ascemaClassification.name);
		}
		for (ExternalClassification ex : externalClassifications.values()) {
			ret.add(ex.getUniqueName());
		}
		return ret;
	}

	public boolean hasClassifications() {
		return (ascemaClassification != null && !ascemaClassification.isUnknown()) || !externalClassifications.isEmpty();
	}

	public ClassificationResult() {
		ascemaClassification = ClassificationName.createUnknownName();
		externalClassifications = new HashMap<>();
	}

	public ClassificationName getAscemaClassification() {
		return ascemaClassification;
	}

	public void setAscemaClassification(ClassificationName ascemaClassification) {
		this.ascemaClassification = ascemaClassification;
	}

	public Map<ClassifierName, ExternalClassification> getExternalClassifications() {
		return externalClassifications;
	}

	/**
	 * Adding the same classifier again replaces its earlier classification.
	 */
	public void addExternalClassification(ClassifierName name, ExternalClassification found) {
		externalClassifications.put(name, found);
	}
}
