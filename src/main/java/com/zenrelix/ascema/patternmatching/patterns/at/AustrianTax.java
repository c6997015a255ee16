/*
 * Detects Austrian tax numbers as a StatelessPatternBase subclass. checkToken screens a single
 * token by length and then by regex, and maybePart accepts digit groups of 2, 3 and 4 in that
 * order. ATTinValidator is handed to the base constructor for the checksum. The static word and
 * tag sets are shared by every instance, and build swaps in caller-supplied context words when
 * there are any.
 */
package com.zenrelix.ascema.patternmatching.patterns.at;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.ATTinValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AustrianTax extends StatelessPatternBase {

  private static final long serialVersionUID = 1L;

  // 2 digits, optional space/dash, 3 digits, optional separator (space/backslash/forward slash), 4 digits
  private static final Pattern pattern = Pattern.compile("^\\d{2}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{3}[ \\\\/]?\\d{4}$");

  private static final Set<String> contextWords = new HashSet<>();

  private static final Set<String> classifications = new HashSet<>();


  static {
    contextWords.add("st nr");
    contextWords.add("stnr");
    contextWords.add("Steuernummer");
    classifications.add("PII");
    classifications.add("Tax Identification Number");
    classifications.add("GDPR");
  }

  public static AustrianTax build(PatternContextWords pcw) {
    // Falls back to the static defaults unless the supplied PatternContextWords reports words of
    // its own.
    Set<String> cwset = contextWords;
    if(pcw.isHasWords()) {
      cwset = pcw.getWords();
    }
    return new AustrianTax(cwset);
  }

  private AustrianTax(Set<String> cw) {
    super(new ContextWords(cw), new ATTinValidator(), 3, "AT");
  }

  @Override
  public Set<String> getTags() {
    return classifications;
  }

  @Override
  public Set<String> getDefaultContextWords() {
    return contextWords;
  }

  @Override
  protected Confidence checkToken(String str) {
    // Nine is the digit count with no separators, so a shorter token cannot match the regex and is
    // rejected before the regex runs.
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
    // The list size decides which group the token must be. An empty list expects the 2-digit head,
    // one part the 3-digit middle, and two parts the 4-digit tail. A fourth token is refused.
    if(pastParts.isEmpty()) {
      return RegexHelpers.allDigits.matcher(str).matches() && str.length() ==2;
    } else if(pastParts.size() == 1) {
      return RegexHelpers.allDigits.matcher(str).matches() && str.length() == 3;
    } else if(pastParts.size() == 2) {
      return RegexHelpers.allDigits.matcher(str).matches() && str.length() == 4;
    } else {
      return false;
    }
  }

  @Override
  public String getName() {
    return BuiltInPatternNames.AT_TIN.toString();
  }

  @Override
  public String getDisplayName() {
    return "Steuernummer";
  }

  @Override
  public Confidence getDefaultConfidenceLevel() {
    return Confidence.MEDIUM;
  }

  @Override
  public String getDescription() {
    return "Steuernummer, Austrian Tax Identification Number. Validated with checksum";
  }
}
