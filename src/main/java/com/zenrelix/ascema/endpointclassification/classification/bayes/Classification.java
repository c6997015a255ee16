/*
 * Value holder, with no setters, that pairs a collection of features with the category they were
 * assigned and a probability for that assignment. It is Serializable, and the two-argument
 * constructor fills the probability in.
 */
package com.zenrelix.ascema.endpointclassification.classification.bayes;

import java.io.Serializable;
import java.util.Collection;

public class Classification<T, K> implements Serializable {
	private static final long serialVersionUID = 42L;

	private Collection<T> featureset;
	private K category;
	private float probability;

	public Classification() {
	}

	/**
	 * Defaults the probability to 1.0f, so a classification built without one reads as certain.
	 */
	public Classification(Collection<T> featureset, K category) {
		this(featureset, category, 1.0f);
	}

	public Classification(Collection<T> featureset, K category, float probability) {
		this.featureset = featureset;
		this.category = category;
		this.probability = probability;
	}

	public Collection<T> getFeatureset() {
		return featureset;
	}

	public float getProbability() {
		return probability;
	}

	public K getCategory() {
		return category;
	}

	@Override
	public String toString() {
		return "Classification [category=" + category + ", probability=" + probability + ", featureset=" + featureset + "]";
	}
}
