/*
 * Turns the text of one parse result into features and asks the store's Bayes model for a
 * classification name, logging the file name with the outcome; the inputs are fixed at
 * construction.
 */
package com.zenrelix.ascema.endpointclassification.classification;

import com.zenrelix.ascema.endpointclassification.types.ClassificationName;
import com.zenrelix.ascema.parsers.ParseResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Classifies the text of one parsed file with the Bayes model of a store.
 */
public class Classifier {

	private static final Logger LOG = LogManager.getLogger();

	private final ClassificationStore store;
	private final String filename;
	private final ParseResult parts;

	public Classifier(ClassificationStore store, String filename, ParseResult parts) {
		this.store = store;
		this.filename = filename;
		this.parts = parts;
	}

	public ClassificationName classifyLookup() {
		// The model is fetched from the store on every call, so a model replaced in the store is
		// used by the next call.
		ClassificationName ret = store.getBayes().classify(BayesModel.features(parts.getText()));
		LOG.debug("{} classified as {}", filename, ret.name);
		return ret;
	}
}
