/*
 * Flags tokens shaped like a US ITIN, meaning a leading 9 and a fourth digit of 7 or 8, and
 * returns MEDIUM from checkToken. build uses the caller's context words when isHasWords is true,
 * and otherwise the six defaults. The private constructor passes them with a DummyValidator, 0 and
 * "US" to StatelessPatternBase. maybePart always returns false.
 */
package com.zenrelix.ascema.patternmatching.patterns.us;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class USItin extends StatelessPatternBase {
  private static final long serialVersionUID = 1L;

  /**
   * A 9 and two digits, an optional separator, a 7 or 8 and one digit, another optional separator,
   * then four digits. Separators may be a space, a hyphen, a non-breaking hyphen, a minus sign, an
   * en dash or an em dash. "912-78-1234" and "912781234" match, while "912-68-1234" fails on its
   * fourth digit.
   */
  private static final Pattern pattern =
      Pattern.compile("^9\\d{2}[ \\-\\u2011\\u2212\\u2013\\u2014]?[78]{1}\\d{1}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{4}$");

  private static final Set<String> contextWords = new HashSet<>();
  private static final Set<String> classifications = new HashSet<>();
  static {
    contextWords.add("taxpayer");
    contextWords.add("ssn");
    contextWords.add("tax identification");
    contextWords.add("itin");
    contextWords.add("taxid");
    contextWords.add("tax id");

    classifications.add("PII");
    classifications.add("Tax Identification Number");
  }

  public static USItin build(PatternContextWords cw) {
    Set<String> context = contextWords;
    if (cw.isHasWords()) {
      context = cw.getWords();
    }
    return new USItin(context);
  }
  private USItin(Set<String> cw) {
    super(new ContextWords(cw), new DummyValidator(), 0, "US");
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
    // Matches are 9 to 11 characters long, so this cut skips only tokens that could never match.
    if (term.length()<8) return Confidence.NONE;
    Matcher matcher = pattern.matcher(term);
    if (matcher.matches()) {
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
    return BuiltInPatternNames.US_ITIN.toString();
  }
  @Override public String getDisplayName() {
    return "US Individual Taxpayer Identification Number";
  }
  @Override public String getDescription() {
    return "United States Individual Taxpayer Identification Number (ITIN).";
  }
  @Override public Confidence getDefaultConfidenceLevel() {
    return Confidence.HIGH;
  }
}
