/*
 * Wraps a classification name in the IPatternCheck interface: it never produces matches, tags
 * itself with the name, and reports special type CLASSIFICATION.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.SurroundingTextSetter;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DummyClassificationPattern implements IPatternCheck {

	private final String name;

	public DummyClassificationPattern(String name) {
		this.name = name;
	}

	@Override
	public boolean isClassificationPattern() {
		return true;
	}
	@Override
	public Set<String> getDefaultContextWords() {
		return new HashSet<>();
	}

	@Override
	public Set<String> getTags() {
		// used for classification patterns
		return Collections.singleton(name);
	}

	@Override
	public SpecialPatternType getSpecialPatternType() {
		return SpecialPatternType.CLASSIFICATION;
	}

	@Override
	public String getName() {
		// The name is appended with no separator, e.g. "Invoice" gives the CLASSIFICATION string
		// followed directly by Invoice.
		return BuiltInPatternNames.CLASSIFICATION.toString()+this.name;
	}

	@Override
	public String getDisplayName() {
		return "Classified as "+this.name;
	}

	@Override
	public String getDescription() {
		return "Dummy wrapper around classification result - should never appear in the UI!";
	}

	@Override
	public String getCountryCode() {
		return "";
	}

	@Override
	public List<PatternMatchResult> getResults(SurroundingTextSetter examine) {
		// Always empty whatever text is examined, consistent with hasResults returning false.
		return Collections.emptyList();
	}

	@Override
	public boolean hasResults(SurroundingTextSetter examine) {
		return false;
	}

	@Override
	public String redact(String match, char redactChar) {
		// Nothing is redacted; the match comes back unchanged and redactChar is ignored.
		return match;
	}

	@Override
	public int getCountTokensPassRegexFailValidation() {
		// No tokens are ever examined, so this count stays 0.
		return 0;
	}

	@Override
	public Confidence getDefaultConfidenceLevel() {
		return Confidence.HIGH;
	}
}
