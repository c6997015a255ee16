/*
 * Implements IPatternCheck as a check that matches unconditionally: hasResults answers true for
 * any context, and getResults returns one fixed result without reading the SurroundingTextSetter.
 * The other methods return empty or fixed metadata, leave text unredacted and ignore hashes, so
 * the class keeps no state of its own.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.ClassificationLabels;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.SurroundingTextSetter;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TruePattern implements IPatternCheck {
	private static final long serialVersionUID = 1L;

  @Override
  public Set<String> getDefaultContextWords() {
    // A new empty set is built on each call, so a caller that adds to it changes nothing shared.
    return new HashSet<>();
  }
  
  @Override
  public String getName() {
    return BuiltInPatternNames.TRUE_PATTERN.toString();
  }

  @Override
  public String getDisplayName() {
    return "True Pattern";
  }

  @Override
  public String getDescription() {
    return "Pattern that always returns true for a document. Only useful when searching by filter, or in a compound pattern";
  }

  @Override
  public String getCountryCode() {
    return "";
  }

  @Override
	public Set<String> getTags() {
	  return new HashSet<String>();
  }
  
  public ClassificationLabels getClassificationLabels() {
    return ClassificationLabels.empty();
  }

	@Override
	public List<PatternMatchResult> getResults(SurroundingTextSetter contextAccess) {
		// The singleton list is immutable. Its one result passes the built-in name, the display
		// text, 0, an empty string, and the ordinal of Confidence.HIGH as an int. This differs
		// from the LOW level that getDefaultConfidenceLevel reports.
		return Collections.singletonList(new PatternMatchResult(BuiltInPatternNames.TRUE_PATTERN.toString(), "True Pattern", 0, "", Confidence.HIGH.ordinal())); 
	}

  @Override
  public boolean hasResults(SurroundingTextSetter contextAccess) {
    return true;
  }

  @Override
  public void compareHash(String hashToCheck) {
    //noop
  }

  @Override
  public String redact(String fullString, char redactChar) {
    // Nothing is masked: the input comes back unchanged and redactChar is not used.
    return fullString;
  }

  @Override
  public int getCountTokensPassRegexFailValidation() {
    return 0;
  }

  @Override
  public Confidence getDefaultConfidenceLevel() {
    return Confidence.LOW;
  }

	@Override
	public boolean isByHashPattern() {
		return true;
	}
	

}
