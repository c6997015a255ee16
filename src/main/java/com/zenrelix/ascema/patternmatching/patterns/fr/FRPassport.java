/*
 * Recognises a French passport number written as one token and tags it with the classifications
 * set. build picks the context words, defaulting to the static set. The private constructor passes
 * them, a DummyValidator, 0 and "FR" to StatelessPatternBase. The base then calls checkToken,
 * while maybePart refuses every part, so numbers split across tokens are never assembled here.
 */
package com.zenrelix.ascema.patternmatching.patterns.fr;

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

public class FRPassport extends StatelessPatternBase {
	private static final long serialVersionUID = 1L;

	/**
	 * The pattern is two digits, two letters of either case and five digits, nine characters in
	 * all, for example "12AB34567".
	 */
	private static final Pattern pattern = Pattern.compile("^\\d{2}[a-zA-Z]{2}\\d{5}$");

	private static final Set<String> contextWords;
	private static final Set<String> classifications;
	
	static {
		contextWords = new HashSet<String>();
		contextWords.add("France");
		contextWords.add("Passeport");
		contextWords.add("Passport");
		contextWords.add("REPUBLIC FRANCAIS");
		contextWords.add("Numéro de passeport");

		classifications = new HashSet<String>();
		classifications.add("PII");
		classifications.add("Passport Number");
		classifications.add("GDPR");
	}

	public static FRPassport build(PatternContextWords cw) {
		Set<String> context = contextWords;
		// cw must not be null. If it has words, only those words are used and the defaults are
		// dropped.
		if (cw.isHasWords()) {
			context = cw.getWords();
		}

		return new FRPassport(context);
	}

	// ensure its constructed through build()
	private FRPassport(Set<String> cw) {
		super(new ContextWords(cw), new DummyValidator(), 0, "FR");
	}

	@Override
	public Set<String> getDefaultContextWords() {
		// Hands out the shared static set unchanged, so modifying it affects every instance.
		return contextWords;
	}

	@Override
	public Set<String> getTags() {
		return classifications;
	}

	@Override
	protected Confidence checkToken(String term) {
		// Nine is the exact length the pattern needs, so this only spares the regex for shorter
		// terms.
		if (term.length() < 9)
			return Confidence.NONE;

		// ensure pattern matches
		Matcher matcher = pattern.matcher(term);
		if (matcher.matches()) {
			// Yields MEDIUM, while getDefaultConfidenceLevel reports HIGH.
			return Confidence.MEDIUM;
		} else
			return Confidence.NONE;
	}

	// token contains no spaces

	@Override
	protected boolean maybePart(String term, List<String> past) {
		// Always false, so each passport number has to arrive as a single token.
		return false;
	}

	@Override
	public String getName() {
		return BuiltInPatternNames.FR_PASSPORT.toString();
	}

	@Override
	public String getDisplayName() {
		return "French Passport Number";
	}

	@Override
	public String getDescription() {
		return "French Passport Number.";
	}

	@Override
	public Confidence getDefaultConfidenceLevel() { return Confidence.HIGH; }

}
