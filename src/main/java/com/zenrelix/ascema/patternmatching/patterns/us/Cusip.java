/*
 * Flags tokens shaped like a CUSIP code and scores any regex match MEDIUM in checkToken. build
 * takes the caller's context words when isHasWords is true, and otherwise the single default word
 * "CUSIP". The private constructor, reachable only through build, hands them with a
 * CusipValidator, 0 and "US" to StatelessPatternBase. maybePart always returns false.
 */
package com.zenrelix.ascema.patternmatching.patterns.us;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.CusipValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cusip extends StatelessPatternBase {

  private static final long serialVersionUID = 1L;
  /**
   * Three digits, two letters or digits, three letters, digits or one of * @ #, then an optional
   * final digit, so matches are 8 or 9 characters long. "037833100" and "03783310" both match,
   * while "A37833100" fails on its first character.
   */
  private static final Pattern pattern =
      Pattern.compile("^[0-9]{3}[a-zA-Z0-9]{2}[a-zA-Z0-9*@#]{3}[0-9]?$");

  private static final Set<String> contextWords = new HashSet<>();
  private static final Set<String> classifications = new HashSet<>();

  static {
    contextWords.add("CUSIP");

    classifications.add("Banking Number");
  }

  public static Cusip build(PatternContextWords cw) {
    Set<String> context = contextWords;
    if (cw.isHasWords()) {
      context = cw.getWords();
    }
    return new Cusip(context);
  }

  private Cusip(Set<String> cw) {
    super(new ContextWords(cw), new CusipValidator(), 0, "US");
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
    // Shorter tokens cannot satisfy the regex, whose minimum length is eight characters.
    if (term.length()<8) return Confidence.NONE;
    Matcher matcher = pattern.matcher(term);
    if (matcher.matches()) {
      // The nine-character and eight-character cases both yield MEDIUM, so length does not change
      // the result here.
      if (term.length()==9) {
        return Confidence.MEDIUM;
      } else {
        return Confidence.MEDIUM;
      }
    }
    return Confidence.NONE;
  }

  @Override
  protected boolean maybePart(String token, List<String> past) {
    return false;
  }

  @Override
  public String getName() {
    return BuiltInPatternNames.US_CUSIP.toString();
  }
  @Override public String getDisplayName() {
    return "CUSIP";
  }
  @Override public String getDescription() {
    return "A CUSIP is a nine-character alphanumeric code that identifies a North American financial security for the purposes of facilitating clearing and settlement of trades. Validated with checksum where available";
  }
  @Override public Confidence getDefaultConfidenceLevel() {
    return Confidence.HIGH;
  }
}
