package com.zenrelix.ascema.endpointclassification.types;

import java.io.Serializable;

/**
 * The name of a classification (a trained template); the unknown name stands for "not
 * classified".
 */
public class ClassificationName implements Serializable {

	private static final long serialVersionUID = 42L;

	public String name;

	public ClassificationName(String name) {
		this.name = name;
	}

	public static ClassificationName createUnknownName() {
		return new ClassificationName(TemplateDetails.getUnknownTemplateName());
	}

	public String getName() {
		return name;
	}

	public boolean isUnknown() {
		// Compares by name, so any instance holding the unknown name counts, not only those made
		// by createUnknownName.
		return TemplateDetails.getUnknownTemplateName().equals(name);
	}
}
