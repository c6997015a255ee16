/*
 * Detects Belgian identity card numbers. checkToken returns HIGH for a 12-digit token grouped 3, 7
 * and 2 with optional dash or space separators, and maybePart accepts digit groups of those
 * lengths in order. BEIdCardValidator is handed to the base constructor for the checksum, and
 * decrementConfidenceForSpaceSeparatedMatches is switched on by returning true. The multilingual
 * context words and tags sit in static sets shared by all instances, and build replaces the words
 * when the caller supplies some.
 */
package com.zenrelix.ascema.patternmatching.patterns.be;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.BEIdCardValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BEIDCard extends StatelessPatternBase {

  private static final long serialVersionUID = 1L;

  // 12 digits, space/dash/dash(for better confidence)
  private static final Pattern pattern = Pattern.compile("^\\d{3}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{7}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{2}$");

  private static final Set<String> contextWords = new HashSet<>();

  private static final Set<String> classifications = new HashSet<>();


  static {
    // Dutch, French and German terms sit alongside the English ones, and BENatNum declares the
    // same twenty words.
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
    classifications.add("Social Security Number");
    classifications.add("GDPR");
  }

  public static BEIDCard build(PatternContextWords pcw) {
    Set<String> cwset = contextWords;
    if(pcw.isHasWords()) {
      cwset = pcw.getWords();
    }
    return new BEIDCard(cwset);
  }

  private BEIDCard(Set<String> cw) {
    super(new ContextWords(cw), new BEIdCardValidator(), 3, "BE");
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
    // Twelve is the bare digit count, so shorter tokens are turned away before the regex. Both
    // 123-4567890-12 and 123456789012 pass it.
    if(str.length() < 12) {
      return Confidence.NONE;
    }

    Matcher matcher = pattern.matcher(str);
    if(matcher.matches()) {
      // A regex hit is rated HIGH here, one step above the MEDIUM default that
      // getDefaultConfidenceLevel reports.
      return Confidence.HIGH;
    } else {
      return Confidence.NONE;
    }
  }

  @Override
  protected boolean decrementConfidenceForSpaceSeparatedMatches() {
    return true;
  }

  @Override
  protected boolean maybePart(String str, List<String> pastParts) {
    // An empty list expects the 3-digit head and one part the 7-digit middle. Every later
    // position, not only the third, accepts a 2-digit group.
    if(pastParts.isEmpty()) {
      return RegexHelpers.allDigits.matcher(str).matches() && str.length() ==3;
    } else if(pastParts.size() ==1) {
      return RegexHelpers.allDigits.matcher(str).matches() && str.length() ==7;
    } else {
      return RegexHelpers.allDigits.matcher(str).matches() && str.length() ==2;
    }
  }

  @Override
  public String getName() {
    return BuiltInPatternNames.BE_ID_CARD.toString();
  }

  @Override
  public String getDisplayName() {
    return "Belgium National Identity Card";
  }

  @Override
  public String getDescription() {
    return "Belgian National Identity Card Number( Identiteitskaart, Carte d’identité,  Personalausweis). Validated with checksum";
  }

  @Override
  public Confidence getDefaultConfidenceLevel() {
    return Confidence.MEDIUM;
  }
}
