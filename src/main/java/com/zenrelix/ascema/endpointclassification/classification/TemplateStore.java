/*
 * Holds templates keyed by name in a serialisable map. Put, get and remove are package-private,
 * while outside callers see only the list of templates that are not unknown.
 */
package com.zenrelix.ascema.endpointclassification.classification;

import com.zenrelix.ascema.endpointclassification.types.TemplateDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The templates (named classifications with their example files and owner) of a working store.
 */
public class TemplateStore implements Serializable {

	private static final long serialVersionUID = 42L;

	/**
	 * Insertion order is kept, so listings follow the order in which names were first added.
	 * Putting a template with an existing name replaces it in its old position.
	 */
	private final Map<String, TemplateDetails> templates = new LinkedHashMap<>();

	public List<TemplateDetails> getAllTemplatesExceptUnknown() {
		List<TemplateDetails> ret = new ArrayList<>();
		for (TemplateDetails td : templates.values()) {
			if (!td.isUnknown()) {
				ret.add(td);
			}
		}
		return ret;
	}

	TemplateDetails get(String name) {
		return templates.get(name);
	}

	void put(TemplateDetails td) {
		templates.put(td.name, td);
	}

	boolean remove(String name) {
		return templates.remove(name) != null;
	}
}
