/*
 * Recognises a fifteen-digit French social security number, whole or split into space-separated
 * digit groups, and tags it with the classifications set. build picks the context words. The
 * constructor passes them, an NIRValidator, 7 and "FR" to StatelessPatternBase, which calls
 * checkToken and maybePart. The 7 equals the longest run of parts maybePart accepts.
 */
package com.zenrelix.ascema.patternmatching.patterns.fr;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.NIRValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NIR extends StatelessPatternBase {
	private static final long serialVersionUID = 1L;

	/**
	 * The digit groups have lengths 1, 2, 2, 2, 3, 3 and 2, for a total of 15, and each group may
	 * be followed by one optional whitespace character.
	 */
	private static final Pattern pattern = Pattern.compile("^\\d{1}\\s?\\d{2}\\s?\\d{2}\\s?\\d{2}\\s?\\d{3}\\s?\\d{3}\\s?\\d{2}$");

	private static final Set<String> contextWords;
	private static final Set<String> classifications;

	static {
		contextWords = new HashSet<String>();
		contextWords.add("insee");
		contextWords.add("securité sociale");
		contextWords.add("securite sociale");
		contextWords.add("national id");
		contextWords.add("national identification");
		contextWords.add("d'identité nationale");
		contextWords.add("no d'identite");

		classifications = new HashSet<String>();
		classifications.add("PII");
		classifications.add("Social Security Number");
		classifications.add("GDPR");
		classifications.add("National Identification Number");
	}

	public static NIR build(PatternContextWords cw) {
		// cw must not be null. When it has words, they replace the defaults rather than extending
		// them.
		Set<String> context = contextWords;
		if (cw.isHasWords()) {
			context = cw.getWords();
		}

		return new NIR(context);
	}

	private NIR(Set<String> cw) {
		super(new ContextWords(cw), new NIRValidator(), 7, "FR");
	}

	@Override
	public Set<String> getDefaultContextWords() {
		// Returns the shared static set directly, so modifying it changes the defaults for every
		// instance.
		return contextWords;
	}

	@Override
	public Set<String> getTags() {
		return classifications;
	}

	@Override
	protected Confidence checkToken(String term) {

		// Fifteen is the digit count with no separators. With all six optional spaces, a match can
		// be 21 characters long.
		if (term.length() < 15)
			return Confidence.NONE;

		// ensure pattern matches
		Matcher matcher = pattern.matcher(term);
		if (matcher.matches()) {
			return Confidence.MEDIUM;
		} else
			return Confidence.NONE;
	}

	@Override
	protected boolean maybePart(String term, List<String> past) {

		boolean allDigits = RegexHelpers.allDigits.matcher(term).matches();
		// Non-digit parts are refused before any length check.
		if (!allDigits)
			return false;

		int len = term.length();
		
		// A first part of 13 digits equals the first six groups joined (1+2+2+2+3+3). The only
		// valid next part is then the final two-digit group.
		if (past.isEmpty() && (len == 1 || len == 13)) return true;
		if (past.size() == 1) return len == 2;
		if (past.size() == 2) return len == 2;
		// Length 5 covers groups four and five written together (2+3), which gives the run
		// 1|2|2|5|3|2.
		if (past.size() == 3) return len == 2 || len == 5;
		if (past.size() == 4) return len == 3;
		// Length 2 here ends the shorter run 1|2|2|5|3|2, and length 3 continues the full
		// 1|2|2|2|3|3|2. Only the position is checked, not which lengths came before.
		if (past.size() == 5) return len == 3 || len == 2;
		if (past.size() == 6) return len == 2;
		
		// Anything past the seventh part is refused.
		return false;
	}

	@Override
	public String getName() {
		return BuiltInPatternNames.FR_NIR_INSEE.toString();
	}

	@Override
	public String getDisplayName() {
		return "Numéro d'Inscription au Répertoire (NIR) or INSEE Code";
	}

	@Override
	public String getDescription() {
		return "French national identification number, present on each person's social security card (Carte Vitale). "
				+ "Validated with checksum";
	}

	@Override
	public Confidence getDefaultConfidenceLevel() {
		// MEDIUM is also the level checkToken returns on a match.
		return Confidence.MEDIUM;
	}
}
