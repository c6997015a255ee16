/*
 * Flags single tokens that look like AWS access key IDs: exactly 20 characters, each an uppercase
 * ASCII letter or a digit, tested on the token's original-case text. checkTok does the matching
 * and returns either a MEDIUM-confidence TokenWithConfidence carrying the redacted term or null.
 * build picks the context word set, which is the caller's words or the built-in defaults, and
 * passes it to the base class with a DummyValidator. No state is kept between calls.
 */
package com.zenrelix.ascema.patternmatching.patterns.credentials;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternGroupNames;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.TokenWithConfidence;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AWSAccessKeyID extends StatelessPatternBase {
	private static final long serialVersionUID = 1L;

	private static final Pattern pattern = Pattern.compile("^[A-Z0-9]{20}$");

	private static final Set<String> contextWords = new HashSet<String>();

	private static final Set<String> classifications = new HashSet<String>();

	static {
		contextWords.add("aws");
		contextWords.add("access");
		contextWords.add("key");
		contextWords.add("akid");
		classifications.add("Credential");
	}

	public static AWSAccessKeyID build(PatternContextWords cw) {
		Set<String> context = contextWords;
		// Caller-supplied words replace the defaults entirely rather than being added to them;
		// getDefaultContextWords still reports the built-in set.
		if (cw.isHasWords()) {
			context = cw.getWords();
		}
		return new AWSAccessKeyID(context);
	}

	private AWSAccessKeyID(Set<String> cw) {
		super(new ContextWords(cw), new DummyValidator(), 0, SpecialPatternGroupNames.CREDENTIALS);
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
	public boolean willCheckToken() {
		return true;
	}

	@Override
	public TokenWithConfidence checkTok(Token tok, LinkedList<Token> lastNWords) {
		String term = tok.termWithOriginalCaseAndPunct;
		// Cheap length test before running the regex; the regex anchors also require 20
		// characters, so a 19- or 21-character token is rejected either way.
		if (term.length() == 20) {
			Matcher matcher = pattern.matcher(term);
			if (matcher.matches()) {
				return new TokenWithConfidence(tok, Confidence.MEDIUM, redact(term, 'X'));
			}
		}
		return null;
	}

	@Override
	protected Confidence checkToken(String term) {
		// Matching for this pattern is done only in checkTok; reaching this hook raises an
		// exception.
		throw new UnsupportedOperationException("AWSAccessKeyID called with lowercase token");
	}

	@Override
	protected boolean maybePart(String term, List<String> past) {
		return false;
	}

	@Override
	public String getName() {
		return BuiltInPatternNames.AWS_ACCESS_KEY_ID.toString();
	}

	@Override
	public String getDisplayName() {
		return "AWS Access Key ID";
	}

	@Override
	public String getDescription() {
		return "AWS Access Key ID, 20 Uppercase characters.";
	}

	@Override
	public Confidence getDefaultConfidenceLevel() {
		return Confidence.MEDIUM;
	}

}
