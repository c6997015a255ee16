/*
 * Flags US Social Security numbers in two ways. checkToken scores a whole token of 3, 2 and 4
 * digits, optionally separated, as MEDIUM. maybePart accepts the digit groups one token at a time
 * when the number has been split, checking each group by how many earlier tokens it follows. The
 * private constructor passes the context words with an SSNValidator, 3 and "US" to
 * StatelessPatternBase. It also overrides decrementConfidenceForSpaceSeparatedMatches to return
 * true.
 */
package com.zenrelix.ascema.patternmatching.patterns.us;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.SSNValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class USSocialSecurityNumber extends StatelessPatternBase {
  private static final long serialVersionUID = 1L;

  /**
   * Three digits, an optional separator, two digits, another optional separator and four digits.
   * Separators may be a space, a hyphen or one of the Unicode hyphen, minus or dash characters.
   * "123-45-6789", "123 45 6789" and "123456789" all match.
   */
  private static final Pattern pattern =
      Pattern.compile("^\\d{3}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{2}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{4}$");
  private static final Set<String> contextWords = new HashSet<>();
  private static final Set<String> classifications = new HashSet<>();
  static {
    contextWords.add("SSN");
    contextWords.add("Social");
    contextWords.add("Social Security");
    contextWords.add("Taxpayer");

    classifications.add("PII");
    classifications.add("Social Security Number");
    classifications.add("HIPAA");
  }

  /**
   * cw must not be null. When its isHasWords is true, its words replace the four defaults
   * entirely.
   */
  public static USSocialSecurityNumber build(PatternContextWords cw) {
    Set<String> context = contextWords;
    if (cw.isHasWords()) {
      context = cw.getWords();
    }
    return new USSocialSecurityNumber(context);
  }
  private USSocialSecurityNumber(Set<String> cw) {
    // Passes 3 where every other pattern in these files passes 0.
    super(new ContextWords(cw), new SSNValidator(), 3, "US");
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
    // Matches run from 9 to 11 characters, so anything under eight is rejected without the regex.
    if (term.length()<8) return Confidence.NONE;
    Matcher matcher = pattern.matcher(term);
    if (matcher.matches()) {
        return Confidence.MEDIUM;
    }
    return Confidence.NONE;
  }

  @Override
  protected boolean maybePart(String term, List<String> past) {
    // The size of past selects which group is expected. With "123 45 6789", "123" passes when past
    // is empty, "45" passes after one token, and "6789" passes after two. Any third or later token
    // must be four digits.
    if (past.isEmpty()) {
      return term.length()==3 && RegexHelpers.allDigits.matcher(term).matches();
    } else if (past.size() == 1) {
      return term.length()==2 && RegexHelpers.allDigits.matcher(term).matches();
    } else {
      return term.length()==4 && RegexHelpers.allDigits.matcher(term).matches();
    }
  }

  @Override
  protected boolean decrementConfidenceForSpaceSeparatedMatches() {
    return true;
  }

  @Override
  public String getName() {
    return BuiltInPatternNames.US_SSN.toString();
  }
  @Override public String getDisplayName() {
    return "US Social Security number";
  }
  @Override public String getDescription() {
    return "US Social Security number (3 digits  2 digits  4 digits with or without hyphens or spaces)";
  }
  @Override public Confidence getDefaultConfidenceLevel() {
    return Confidence.HIGH;
  }
}
