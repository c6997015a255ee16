/*
 * Flags a token as a candidate UK passport number when it is exactly nine ASCII digits, and scores
 * such a token LOW in checkToken. The static build factory chooses the context words, either the
 * caller's own set or the shared defaults, and the private constructor passes them with a
 * DummyValidator, 0 and "GB" to StatelessPatternBase. The two static sets are shared by every
 * instance and are also what getDefaultContextWords and getTags return.
 */
package com.zenrelix.ascema.patternmatching.patterns.uk;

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

public class UKPassport extends StatelessPatternBase {
  private static final long serialVersionUID = 1L;

  /**
   * Anchored at both ends, so the whole token must be nine digits: "123456789" matches, while
   * "12345678A" and "1234567890" do not.
   */
  private static final Pattern pattern = Pattern.compile("^\\d{9}$");

  private static final Set<String> contextWords = new HashSet<>();
  private static final Set<String> classifications = new HashSet<>();
  static {
    contextWords.add("Passport");
    contextWords.add("Travel Document");

    classifications.add("PII");
    classifications.add("Passport Number");
    classifications.add("GDPR");
  }

  /**
   * cw must not be null. When its isHasWords is true, its words replace the defaults completely
   * rather than being merged with them.
   */
  public static UKPassport build(PatternContextWords cw) {
    Set<String> context = contextWords;
    if (cw.isHasWords()) {
      context = cw.getWords();
    }
    return new UKPassport(context);
  }
  private UKPassport(Set<String> cw) {
    super(new ContextWords(cw), new DummyValidator(), 0, "GB");
  }

  @Override
  public Set<String> getDefaultContextWords() {
    // Returns the shared static set itself, so any change made through it reaches every later
    // build that falls back to the defaults.
    return contextWords;
  }

  @Override
  public Set<String> getTags() {
    return classifications;
  }

  @Override
  protected Confidence checkToken(String term) {
    // Quick exit before the regex, since nothing shorter than nine characters can match it.
    if (term.length()<9) return Confidence.NONE;
    Matcher matcher = pattern.matcher(term);
    if (matcher.matches()) {
      return Confidence.LOW;
    }
    return Confidence.NONE;
  }

  @Override
  protected boolean maybePart(String term, List<String> past) {
    return false;
  }

  @Override
  public String getName() {
    return BuiltInPatternNames.UK_PASSPORT.toString();
  }
  @Override public String getDisplayName() {
    return "UK Passport Number";
  }
  @Override public String getDescription() {
    return "Matches UK Passport Number.";
  }
  @Override public Confidence getDefaultConfidenceLevel() {
    return Confidence.HIGH;
  }
}
