/*
 * Flags tokens shaped like a DEA registration number, meaning two letters, seven digits and an
 * optional suffix, and returns MEDIUM from checkToken. build keeps the lowercase defaults "dea"
 * and "drug" unless the caller supplies words. The public constructor passes them with a
 * DEAValidator, 0 and "US" to StatelessPatternBase. maybePart always returns false.
 */
package com.zenrelix.ascema.patternmatching.patterns.us;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DEAValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class USDEANumber extends StatelessPatternBase {
  private static final long serialVersionUID = 1L;

  /**
   * Two ASCII letters, seven digits, an optional hyphen, then any run of word characters, possibly
   * none. "AB1234563", "AB1234563X" and "AB1234563-X1" all match, while "A12345678" fails for lack
   * of a second letter.
   */
  private static final Pattern pattern = Pattern.compile("^[a-zA-Z]{2}\\d{7}[-]?\\w*$");
  private static final Set<String> contextWords = new HashSet<>();
  private static final Set<String> classifications = new HashSet<>();
  static {
    contextWords.add("dea");
    contextWords.add("drug");

    classifications.add("PII");
    classifications.add("Health Service Number");
    classifications.add("HIPAA");
  }

  public static USDEANumber build(PatternContextWords cw) {
    Set<String> context = contextWords;
    if (cw.isHasWords()) {
      context = cw.getWords();
    }
    return new USDEANumber(context);
  }

  /**
   * Public, so callers may also bypass build and supply a set directly.
   */
  public USDEANumber(Set<String> contextWords) {
    super(new ContextWords(contextWords), new DEAValidator(), 0, "US");
  }

  @Override
  public Set<String> getDefaultContextWords() {
    return contextWords;
  }

  @Override
  public Set<String> getTags() {
    return classifications;
  }

  @Override
  protected Confidence checkToken(String term) {
    // The regex needs at least nine characters, so shorter tokens stop here.
    if (term.length()<9) return Confidence.NONE;
    if (pattern.matcher(term).matches()) {
      return Confidence.MEDIUM;
    }
    return Confidence.NONE;
  }

  @Override
  protected boolean maybePart(String term, List<String> past) {
    return false;
  }

  @Override
  public String getName() {
    return BuiltInPatternNames.US_DEA_NUMBER.toString();
  }
  @Override public String getDisplayName() {
    return "DEA Number";
  }
  @Override public String getDescription() {
    return "Drug Administration Enforcement (DEA) Number. Uses Checksum";
  }

  @Override public Confidence getDefaultConfidenceLevel() {
    return Confidence.MEDIUM;
  }
}
