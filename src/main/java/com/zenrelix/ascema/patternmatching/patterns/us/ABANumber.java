/*
 * Flags a token as a candidate ABA routing number when it fits a nine-digit layout with optional
 * hyphens, and returns MEDIUM from checkToken. build chooses the caller's context words or the
 * shared defaults, and the constructor passes them with an ABAValidator, 0 and "US" to
 * StatelessPatternBase. maybePart always returns false.
 */
package com.zenrelix.ascema.patternmatching.patterns.us;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.ABAValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class ABANumber extends StatelessPatternBase {
  private static final long serialVersionUID = 1L;

  /**
   * First digit from 0-3 or 6-8, then three digits, an optional hyphen, four digits, an optional
   * hyphen and one digit. For example, "021000021" and "0210-0002-1" match, but "421000021" fails
   * on its first digit. Matching tokens are 9 to 11 characters long.
   */
  private static final Pattern pattern = Pattern.compile("^[0123678]\\d{3}[-]?\\d{4}[-]?\\d{1}$");
  private static final Set<String> contextWords = new HashSet<>();
  private static final Set<String> classifications = new HashSet<>();
  static {
    contextWords.add("ABA");
    contextWords.add("routing");
    contextWords.add("transit");
    contextWords.add("bank");
    contextWords.add("banking");

    classifications.add("Banking Number");
  }

  /**
   * Uses the caller's words only when isHasWords is true; otherwise every instance shares the same
   * static default set.
   */
  public static ABANumber build(PatternContextWords cw) {
    Set<String> context = contextWords;
    if (cw.isHasWords()) {
      context = cw.getWords();
    }
    return new ABANumber(context);
  }

  /**
   * Public, unlike the constructors of Cusip or NPI, so callers can skip build and pass any set
   * directly.
   */
  public ABANumber(Set<String> contextWords) {
    super(new ContextWords(contextWords), new ABAValidator(), 0, "US");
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
    // Rejects tokens under eight characters before running the regex. An eight-character token
    // still reaches the regex and fails there, because the regex needs at least nine.
    if (term.length()<8) return Confidence.NONE;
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
    return BuiltInPatternNames.US_BANK_ROUTING_MICR.toString();
  }
  @Override public String getDisplayName() {
    return "ABA Routing Number";
  }
  @Override public String getDescription() {
    return "American Bankers Association (ABA) Routing Number. Validated with checksum";
  }
  @Override public Confidence getDefaultConfidenceLevel() {
    return Confidence.MEDIUM;
  }
}
