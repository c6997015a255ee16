/*
 * Recognises UK National Insurance numbers, either whole in one token via checkToken or built from
 * pieces via maybePart. A whole match is two letters, six digits that may carry whitespace, and a
 * final letter from A to D; it scores MEDIUM. The constructor hands the chosen context words to
 * the base with an NIValidator, the value 5 and country code GB.
 */
package com.zenrelix.ascema.patternmatching.patterns.uk;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.NIValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NationalInsuranceNumber extends StatelessPatternBase {
	private static final long serialVersionUID = 1L;
	/**
	 * Each digit may have whitespace before and after it, so "AB 12 34 56 C" and "AB123456C" both
	 * match. A space between the two leading letters is not allowed.
	 */
	private static final Pattern pattern = Pattern.compile("^([a-zA-Z]{2}(?:\\s*\\d\\s*){6}[a-dA-D])$"); // (ignoring spaces) Two letters, followed by 6 numbers, followed by a A,B,C or D.

	private static final Set<String> contextWords = new HashSet<String>();
	private static final Set<String> classifications = new HashSet<String>();

	static {
		contextWords.add("NI");
		contextWords.add("NINO");
		contextWords.add("No");
		contextWords.add("National");
		contextWords.add("Insurance");
		contextWords.add("Number");

		classifications.add("PII");
		classifications.add("Social Security Number");
		classifications.add("GDPR");
	}

	public static NationalInsuranceNumber build(PatternContextWords cw) {
		Set<String> context = contextWords;
		// Caller words replace the defaults entirely.
		if (cw.isHasWords()) {
			context = cw.getWords();
		}
		return new NationalInsuranceNumber(context);
	}

	private NationalInsuranceNumber(Set<String> cw) {
		super(new ContextWords(cw), new NIValidator(), 5, "GB");
	}

	public Set<String> getDefaultContextWords() {
		return contextWords;
	}

	public Set<String> getTags() {
		return classifications;
	}

	protected Confidence checkToken(String term) {
		// Nine characters is the shortest match, as in "AB123456C".
		if (term.length() < 9) {
			return Confidence.NONE;
		}
		final Matcher matcher = pattern.matcher(term);
		if (matcher.matches()) {
			return Confidence.MEDIUM;
		}

		return Confidence.NONE;
	}

	/**
	 * && binds tighter than ||, so each return pairs a length test with a content test. With past
	 * empty, the token must be two letters. With one part held, it may be two or six digits, or
	 * six digits plus the suffix letter as in "123456C". After that, it must be two digits or the
	 * single suffix letter. This lets "AB 12 34 56 C" pass piece by piece.
	 */
	@Override
	protected boolean maybePart(String term, List<String> past) {
		if (past.isEmpty()) {
			return term.length() == 2 && RegexHelpers.allLetters.matcher(term).matches();
		}
		if (past.size() == 1) {
			return (term.length() == 2 || term.length() == 6) && RegexHelpers.allDigits.matcher(term).matches()
					|| term.length() == 7 && term.matches("(\\d){6}[a-dA-D]");
		}
		return term.length() == 2 && RegexHelpers.allDigits.matcher(term).matches()
				|| term.length() == 1 && term.matches("[A-Da-d]");
	}

	@Override
	public String getName() {
		return BuiltInPatternNames.UK_NI.toString();
	}

	@Override
	public String getDisplayName() {
		return "UK National Insurance Number";
	}

	@Override
	public String getDescription() {
		return "UK National Insurance Number (Two letters followed by 6 numbers followed by a A..D, pattern may include spaces).";
	}

	@Override
	public Confidence getDefaultConfidenceLevel() {
		return Confidence.HIGH;
	}

}
