/*
 * Detects Australian Medicare numbers with the same StatelessPatternBase structure. checkToken
 * rejects short tokens and then applies a regex of 4, 5 and 1 digits with an optional trailing
 * digit. maybePart admits a 4-digit group, then a 5-digit group, then short tokens.
 * AUMedicareNumberValidator goes to the base constructor for the checksum, and build replaces the
 * static context words when the caller supplies some.
 */
package com.zenrelix.ascema.patternmatching.patterns.au;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.AUMedicareNumberValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AUMedicareNumber extends StatelessPatternBase {

  private static final long serialVersionUID = 1L;

  // 10 digits, optionally followed by one more digit
  private static final Pattern pattern = Pattern.compile("^\\d{4}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{5}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{1}[- /]?\\d?$");

  private static final Set<String> contextWords = new HashSet<>();

  private static final Set<String> classifications = new HashSet<>();


  static {
    contextWords.add("medicare");
    contextWords.add("irn");

    classifications.add("PII");
    classifications.add("Health Service Number");
  }

  public static AUMedicareNumber build(PatternContextWords pcw) {
    Set<String> cwset = contextWords;
    if(pcw.isHasWords()) {
      cwset = pcw.getWords();
    }
    return new AUMedicareNumber(cwset);
  }

  private AUMedicareNumber(Set<String> cw) {
    super(new ContextWords(cw), new AUMedicareNumberValidator(), 3, "AU");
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
    // The regex needs at least 10 digits, so this check only removes tokens of 8 characters or
    // fewer early. A 9-character token still reaches the regex and fails there.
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
    if(pastParts.isEmpty()) {
      return RegexHelpers.allDigits.matcher(str).matches() && str.length() == 4;
    } else if(pastParts.size()==1) {
      return RegexHelpers.allDigits.matcher(str).matches() && str.length() == 5;
    }
    // From the third part on, any token shorter than 4 characters is accepted, with no digit check
    // and no limit on how many parts came before.
    return str.length() < 4;
  }

  @Override
  public String getName() {
    return BuiltInPatternNames.AU_MEDICARE_NUMBER.toString();
  }

  @Override
  public String getDisplayName() {
    return "Australia Medicare Number";
  }

  @Override
  public String getDescription() {
    return "Australian Medicare Number. Validated with checksum";
  }

  @Override
  public Confidence getDefaultConfidenceLevel() {
    return Confidence.MEDIUM;
  }
}
