/*
 * Detects Belgian national numbers. checkToken matches 11 digits laid out 2-2-2-3-2 with optional
 * dots and an optional hyphen, and rates a punctuated match above a bare run of digits. maybePart
 * refuses every token, so no token is ever accepted as a part. BENatNumValidator is passed to the
 * base constructor for the checksum, together with 0. Context words come from the static set
 * unless build is given others.
 */
package com.zenrelix.ascema.patternmatching.patterns.be;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.BENatNumValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BENatNum extends StatelessPatternBase {

  private static final long serialVersionUID = 1L;

  // 11 digits, optionally formatted as dd.mm.yy-nnn.nn
  private static final Pattern pattern = Pattern.compile("^\\d{2}\\.?\\d{2}\\.?\\d{2}-?\\d{3}\\.?\\d{2}$");

  private static final Set<String> contextWords = new HashSet<>();

  private static final Set<String> classifications = new HashSet<>();


  static {
    contextWords.add("Identity");
    contextWords.add("Registration");
    contextWords.add("Identification");
    contextWords.add("ID");
    contextWords.add("Identiteitskaart");
    contextWords.add("Registratie nummer");
    contextWords.add("Identificatie nummer");
    contextWords.add("Identiteit");
    contextWords.add("Registratie");
    contextWords.add("Carte d’identité");
    contextWords.add("numéro d'immatriculation");
    contextWords.add("numéro d'identification");
    contextWords.add("identité");
    contextWords.add("inscription");
    contextWords.add("Identifikation");
    contextWords.add("Identifizierung");
    contextWords.add("Identifikationsnummer");
    contextWords.add("Personalausweis");
    contextWords.add("Registrierung");
    contextWords.add("Registrationsnummer");

    classifications.add("PII");
    classifications.add("National Identification Number");
    classifications.add("GDPR");
    classifications.add("Tax Identification Number");
  }

  public static BENatNum build(PatternContextWords pcw) {
    Set<String> cwset = contextWords;
    if(pcw.isHasWords()) {
      cwset = pcw.getWords();
    }
    return new BENatNum(cwset);
  }

  private BENatNum(Set<String> cw) {
    super(new ContextWords(cw), new BENatNumValidator(), 0, "BE");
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
    // Eleven is the bare digit count, so shorter tokens fail before the regex.
    if(str.length() < 11) {
      return Confidence.NONE;
    }

    Matcher matcher = pattern.matcher(str);
    if(matcher.matches()) {
      // Inside a regex match, all digits means no dot or hyphen was present. So 12345678901 gives
      // MEDIUM, while 12.34.56-789.01 or 123456-78901 gives HIGH.
      if (RegexHelpers.allDigits.matcher(str).matches()) {
				return Confidence.MEDIUM;
			} else
      return Confidence.HIGH;
    } else {
      return Confidence.NONE;
    }
  }

  @Override
  protected boolean maybePart(String str, List<String> pastParts) {
    // Returns false for every token, whatever pastParts holds.
    return false;
  }

  @Override
  public String getName() {
    return BuiltInPatternNames.BE_NAT_NUM.toString();
  }

  @Override
  public String getDisplayName() {
    return "Belgium National Number";
  }

  @Override
  public String getDescription() {
    return "Belgium National Number (format: dd.mm.yy-nnn.nn) also known as Numéro de Registre National or Numéro National (N.N.). Validated with checksum";
  }

  @Override
  public Confidence getDefaultConfidenceLevel() {
    return Confidence.MEDIUM;
  }
}
