/*
 * Flags a nine-character token as a candidate US passport number when it is either all digits or a
 * C followed by eight digits, returning MEDIUM from checkToken. build keeps the four default
 * context words unless the caller supplies words. The private constructor passes them with a
 * DummyValidator, 0 and "US" to StatelessPatternBase. maybePart always returns false.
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

public class USPassport extends StatelessPatternBase {
  private static final long serialVersionUID = 1L;

  /**
   * The first character may be a digit or an upper- or lowercase C, followed by exactly eight
   * digits. "C12345678", "c12345678" and "123456789" match, while "D12345678" does not.
   */
  private static final Pattern pattern = Pattern.compile("^[0-9Cc]\\d{8}$");

  private static final Set<String> contextWords = new HashSet<>();
  private static final Set<String> classifications = new HashSet<>();
  static {
    contextWords.add("United States");
    contextWords.add("USA");
    contextWords.add("Passport");
    contextWords.add("Travel Document");

    classifications.add("PII");
    classifications.add("Passport Number");
  }

  /**
   * cw must not be null. Caller words fully replace the defaults rather than adding to them.
   */
  public static USPassport build(PatternContextWords cw) {
    Set<String> context = contextWords;
    if (cw.isHasWords()) {
      context = cw.getWords();
    }
    return new USPassport(context);
  }
  private USPassport(Set<String> cw) {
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
    // Every match is nine characters, so tokens under eight cannot match, and eight-character
    // tokens fail in the regex.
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
    return BuiltInPatternNames.US_PASSPORT.toString();
  }
  @Override public String getDisplayName() {
    return "US Passport Number";
  }
  @Override public String getDescription() {
    return "United States Passport Number.";
  }
  @Override public Confidence getDefaultConfidenceLevel() {
    return Confidence.HIGH;
  }
}
