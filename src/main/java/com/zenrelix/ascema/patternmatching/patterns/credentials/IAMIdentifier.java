/*
 * Flags tokens shaped like AWS IAM unique identifiers: one of twelve fixed four-letter prefixes
 * followed by 16 to 18 uppercase letters or digits. checkTok reads the token's original-case text,
 * so lowercase variants never match. It returns a HIGH-confidence TokenWithConfidence with the
 * term redacted, or null. build chooses the caller's words or the default set, the base class gets
 * a DummyValidator, and no state is kept between calls.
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

public class IAMIdentifier extends StatelessPatternBase {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The prefix is four characters and the tail is 16 to 18, so a whole match is 20 to 22 long;
	 * for example, AKIA plus 16 characters is 20.
	 */
	private static final Pattern pattern = Pattern.compile("^((?:AKIA|ABIA|ACCA|ASIA|AGPA|AIDA|APKA|ASCA|AROA|AIPA|ANPA|ANVA)[0-9A-Z]{16,18})$"); 
	
	private static final Set<String> contextWords = new HashSet<String>();
	
	private static final Set<String> classifications = new HashSet<String>();
	
	static {
		contextWords.add("aws");
		contextWords.add("arn");
		contextWords.add("iam");
		contextWords.add("userid");
		classifications.add("Credential");
	}

	public static IAMIdentifier build(PatternContextWords cw) {
		Set<String> context = contextWords;
		if (cw.isHasWords()) {
			context = cw.getWords();
		}
		return new IAMIdentifier(context);
	}

	private IAMIdentifier(Set<String> cw) {
		super(new ContextWords(cw), new DummyValidator(), 0, SpecialPatternGroupNames.CREDENTIALS);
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
	public boolean willCheckToken() {
		return true;
	}
	
	@Override
	public TokenWithConfidence checkTok(Token tok, LinkedList<Token> lastNWords) {
		String term = tok.termWithOriginalCaseAndPunct;
		// The length bounds mirror the regex's 20-to-22 total, so shorter or longer tokens skip
		// the regex entirely.
		if (term.length() >= 20 && term.length() <= 22) {
			Matcher matcher = pattern.matcher(term);
			if (matcher.matches()) {
				// This reports HIGH even though getDefaultConfidenceLevel returns MEDIUM; the
				// fixed prefix narrows the match compared with the plain 20-character access key
				// pattern.
				return new TokenWithConfidence(tok, Confidence.HIGH, redact(term, 'X'));
			}
		}
		return null;
	}

	@Override
	protected Confidence checkToken(String term) {
		// Only checkTok matches for this pattern; this hook raises an exception if it is reached.
		throw new UnsupportedOperationException("IAMIdentifier called with lowercase token");
	}

	@Override
	protected boolean maybePart(String term, List<String> past) {
		return false;
	}
	
	@Override
	public String getName() {
		return BuiltInPatternNames.IAM_ID.toString();
	}

	@Override
	public String getDisplayName() {
		return "AWS IAM Identifier";
	}

	@Override
	public String getDescription() {
		return "AWS IAM Identifier, 20-22 uppercase characters with known prefix.";
	}
	
	@Override
	public Confidence getDefaultConfidenceLevel() {
		return Confidence.MEDIUM;
	}
	
}
