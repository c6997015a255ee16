/*
 * User-defined classification identified by a unique name. It holds a set of search terms, each
 * either a METADATA value compared whole or a CONTENT substring, plus its owner's principal name.
 * Helper methods split the terms by type for the classifier. Equality and hashing cover name,
 * terms and owner, so changing the terms changes the hash.
 */
package com.zenrelix.ascema.endpointclassification.types;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class ExternalClassification implements Serializable {
	private static final long serialVersionUID = 42L;
	//note this cannot be changed
	private String uniqueName;

	/**
	 * Typed search term whose equals and hashCode use both type and value, so the same text can
	 * sit once as METADATA and once as CONTENT in one set.
	 */
	public static class SearchTerm implements Serializable {
		private static final long serialVersionUID = 42L;
		public enum Type {
			METADATA, CONTENT
		}
		public Type type;
		public String value;

		public SearchTerm(Type type, String value) {
			this.type = type;
			this.value = value;
		}

		public Type getType() {
			return type;
		}

		public String getValue() {
			return value;
		}

		@Override
		public int hashCode() {
			int hash = 3;
			hash = 53 * hash + Objects.hashCode(this.type);
			hash = 53 * hash + Objects.hashCode(this.value);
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
			final SearchTerm other = (SearchTerm) obj;
			if (this.type != other.type) {
				return false;
			}
			if (!Objects.equals(this.value, other.value)) {
				return false;
			}
			return true;
		}
	}
	/**
	 * Set by the constructor or setSearchTerms; the term helpers iterate it and so need it to be
	 * non-null.
	 */
	private Set<SearchTerm> searchterms;
	private String ownerPrincipleName;

	public ExternalClassification() {
	}
	
	public ExternalClassification(String uniqueName, Set<SearchTerm> searchStrings, String ownerPrincipleName) {
		this.uniqueName = uniqueName;
		this.searchterms = searchStrings;
		this.ownerPrincipleName = ownerPrincipleName;
	}
	
	/**
	 * Exact, case-sensitive comparison against METADATA terms only; a CONTENT term with the same
	 * text does not count.
	 */
	public boolean containsMetadataSearchTerm(String in){
		for(SearchTerm st : searchterms){
			if(st.type.equals(SearchTerm.Type.METADATA) && st.value.equals(in)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds a new set of CONTENT values on each call, so duplicates collapse and changes to the
	 * result never reach the stored terms.
	 */
	public Set<String> getContentSearchStrings(){
		Set<String> ret = new HashSet<>();
		for(SearchTerm st : searchterms){
			if(st.type.equals(SearchTerm.Type.CONTENT)){
				ret.add(st.value);
			}
		}
		return ret;
	}
	
	public String getUniqueName() {
		return uniqueName;
	}

	public Set<SearchTerm> getSearchTerms() {
		return searchterms;
	}

	/**
	 * Changes the held set in place, which also changes this object's hashCode.
	 */
	public void addSearchTerm(SearchTerm t) {
		searchterms.add(t);
	}

	public void removeSearchTerm(SearchTerm t) {
		searchterms.remove(t);
	}
	
	public void setSearchTerms(Set<SearchTerm> searchString) {
		this.searchterms = searchString;
	}

	public String getOwnerPrincipleName() {
		return ownerPrincipleName;
	}

	public void setOwnerPrincipleName(String ownerPrincipleName) {
		this.ownerPrincipleName = ownerPrincipleName;
	}

	@Override
	public int hashCode() {
		int hash = 3;
		hash = 29 * hash + Objects.hashCode(this.uniqueName);
		hash = 29 * hash + Objects.hashCode(this.searchterms);
		hash = 29 * hash + Objects.hashCode(this.ownerPrincipleName);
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
		final ExternalClassification other = (ExternalClassification) obj;
		if (!Objects.equals(this.uniqueName, other.uniqueName)) {
			return false;
		}
		if (!Objects.equals(this.searchterms, other.searchterms)) {
			return false;
		}
		if (!Objects.equals(this.ownerPrincipleName, other.ownerPrincipleName)) {
			return false;
		}
		return true;
	}
}
