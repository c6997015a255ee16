/*
 * Callback that gives the float probability of one feature within one category.
 */
package com.zenrelix.ascema.endpointclassification.classification.bayes;

public interface IFeatureProbability<T, K> {
	float featureProbability(T word, K category);
}
