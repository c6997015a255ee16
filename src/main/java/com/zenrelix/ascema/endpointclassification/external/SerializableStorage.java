/*
 * Serializable root object written to the store file. It holds classification maps keyed first by
 * classifier and then by unique name, plus one enabled flag per classifier, and both maps start
 * empty rather than null.
 */
package com.zenrelix.ascema.endpointclassification.external;

import com.zenrelix.ascema.endpointclassification.types.ClassifierName;
import com.zenrelix.ascema.endpointclassification.types.ExternalClassification;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SerializableStorage implements Serializable {

	private static final long serialVersionUID = 42;
	public Map<ClassifierName, Map<String, ExternalClassification>> classifications = new HashMap<>();
	public Map<ClassifierName, Boolean> enabled = new HashMap<>();
}
