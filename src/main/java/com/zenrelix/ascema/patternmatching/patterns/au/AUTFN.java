/*
 * Detects Australian tax file numbers. checkToken gives MEDIUM to a 9-digit token in three 3-digit
 * groups, with optional dash or space separators. maybePart accepts any all-digit 3-character
 * token in any position, and AUTFNValidator reaches the base class as the checksum validator.
 * Context words default to the static set unless build receives its own.
 */
package com.zenrelix.ascema.patternmatching.patterns.au;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.AUTFNValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AUTFN extends StatelessPatternBase {

  private static final long serialVersionUID = 1L;

  // 9 digits, space/dash/dash(for better confidence)
  private static final Pattern pattern = Pattern.compile("^\\d{3}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{3}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{3}$");

  private static final Set<String> contextWords = new HashSet<>();

  private static final Set<String> classifications = new HashSet<>();


  static {
    contextWords.add("tfn");
    contextWords.add("Tax File Number");
    contextWords.add("Australian Tax Office");
    classifications.add("PII");
    classifications.add("Tax Identification Number");
  }

  public static AUTFN build(PatternContextWords pcw) {
    Set<String> cwset = contextWords;
    if(pcw.isHasWords()) {
      cwset = pcw.getWords();
    }
    return new AUTFN(cwset);
  }

  private AUTFN(Set<String> cw) {
    super(new ContextWords(cw), new AUTFNValidator(), 3, "AU");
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
  protected Confidence checkToken(String str) {
    // Nine is the bare digit count, so shorter tokens cannot match and skip the regex.
    if(str.length() < 9) {
      return Confidence.NONE;
    }

    Matcher matcher = pattern.matcher(str);
    if(matcher.matches()) {
      return Confidence.MEDIUM;
    } else {
      return Confidence.NONE;
    }
  }

  @Override
  protected boolean maybePart(String str, List<String> pastParts) {
    // pastParts is ignored, so every part, first or later, must be exactly three digits.
    return RegexHelpers.allDigits.matcher(str).matches() && str.length() ==3;
  }

  @Override
  public String getName() {
    return BuiltInPatternNames.AU_TFN.toString();
  }

  @Override
  public String getDisplayName() {
    return "Australia Tax File Number";
  }

  @Override
  public String getDescription() {
    return "Australian Tax File Number. Validated with checksum";
  }

  @Override
  public Confidence getDefaultConfidenceLevel() {
    return Confidence.MEDIUM;
  }
}
