/*
 * Classification name extended with example files and an owner principal name. Identity depends on
 * the name alone: equals and hashCode ignore the examples and the owner, so two templates with the
 * same name count as equal in sets and maps. The copy constructor shares the examples list rather
 * than copying it.
 */
package com.zenrelix.ascema.endpointclassification.types;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class TemplateDetails extends ClassificationName implements Serializable {

	private static final long serialVersionUID = 42L;

	public List<? extends FileHolder> examples;
	public String ownerPrincipleName;

	/**
	 * Starts with an empty name and with null examples and owner.
	 */
	public TemplateDetails() {
		super("");
	}

	public TemplateDetails(String name, List<? extends FileHolder> examples, String ownerPrincipleName) {
		super(name);
		this.examples = examples;
		this.ownerPrincipleName = ownerPrincipleName;
	}

	public TemplateDetails(TemplateDetails td) {
		super(td.name);
		this.examples = td.examples;
		this.ownerPrincipleName = td.ownerPrincipleName;
	}

	/**
	 * Builds a template named "Not Classified" with no examples and no owner.
	 */
	public static TemplateDetails createUnknownTemplateDetails() {
		return new TemplateDetails(getUnknownTemplateName(), null, null);
	}

	public static String getUnknownTemplateName() {
		return "Not Classified";
	}

	public String getOwnerPrincipleName() {
		return ownerPrincipleName;
	}

	@Override
	public int hashCode() {
		int hash = 3;
		hash = 59 * hash + Objects.hashCode(this.name);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final TemplateDetails other = (TemplateDetails) obj;
		if (!Objects.equals(this.name, other.name)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "TemplateDetails{" + "name=" + name + ", examples=" + examples + ", ownerPrincipleName=" + ownerPrincipleName + '}';
	}
}
