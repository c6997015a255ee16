/*
 * Flags a token of exactly ten ASCII digits as a candidate National Provider Identifier, returning
 * MEDIUM from checkToken and NONE for anything else. build uses the caller's context words when
 * isHasWords is true, and otherwise the single default word "Health". The private constructor
 * passes the words with an NPIValidator, 0 and "US" to StatelessPatternBase. maybePart always
 * returns false.
 */
package com.zenrelix.ascema.patternmatching.patterns.us;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.NPIValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class NPI extends StatelessPatternBase {
  private static final long serialVersionUID = 1L;

  /**
   * Anchored, with no separators allowed: "1234567893" matches, while "123456789" and
   * "12345-67893" do not.
   */
  private static final Pattern pattern = Pattern.compile("^\\d{10}$");

  private static final Set<String> contextWords = new HashSet<>();
  private static final Set<String> classifications = new HashSet<>();
  static {
    contextWords.add("Health");

    classifications.add("PII");
    classifications.add("Health Service Number");
  }

  /**
   * cw must not be null. Instances built without custom words all share the same static default
   * set by reference.
   */
  public static NPI build(PatternContextWords cw) {
    Set<String> context = contextWords;
    if (cw.isHasWords()) {
      context = cw.getWords();
    }
    return new NPI(context);
  }
  private NPI(Set<String> cw) {
    super(new ContextWords(cw), new NPIValidator(), 0, "US");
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
    // Any token under ten characters is rejected without running the regex.
    if (term.length()<10) return Confidence.NONE;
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
    return BuiltInPatternNames.US_HEALTHCARE_NPI.toString();
  }
  @Override public String getDisplayName() {
    return "National Provider Identifier (NPI)";
  }
  @Override public String getDescription() {
    return "National Provider Identifier (NPI) is a unique 10-digit identification number issued to health care providers in the United States. Uses Checksum to improve confidence";
  }
  @Override public Confidence getDefaultConfidenceLevel() {
    return Confidence.MEDIUM;
  }
}
