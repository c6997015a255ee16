/*
 * Scores a term as a possible AWS secret access key: 40 characters from the base-64 alphabet
 * (letters, digits, '/', '+', '=') give MEDIUM, and anything else gives NONE. Unlike the other
 * credential patterns here, it does not override checkTok. It supplies the base class's
 * checkToken(String) hook, together with a DummyValidator and the chosen context words. build uses
 * caller-supplied words in place of the defaults whenever any are given.
 */
package com.zenrelix.ascema.patternmatching.patterns.credentials;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternGroupNames;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AWSSecretKey extends StatelessPatternBase {
	private static final long serialVersionUID = 1L;

	private static final Pattern pattern = Pattern.compile("^[A-Za-z0-9/+=]{40}$");
	
	// plain lowercase hex strings of the same length are not reported
	private static final Pattern notMatch = Pattern.compile("^[a-f0-9]{40}$");

	private static final Set<String> contextWords = new HashSet<String>();

	private static final Set<String> classifications = new HashSet<String>();

	static {
		contextWords.add("aws");
		contextWords.add("access");
		contextWords.add("secret");
		contextWords.add("key");
		classifications.add("Credential");
	}

	public static AWSSecretKey build(PatternContextWords cw) {
		Set<String> context = contextWords;
		if (cw.isHasWords()) {
			context = cw.getWords();
		}
		return new AWSSecretKey(context);
	}

	private AWSSecretKey(Set<String> cw) {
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
	protected Confidence checkToken(String term) {
		// The length guard skips both regex runs for most terms; for example, a 39-character term
		// returns NONE at once.
		if (term.length() != 40) {
			return Confidence.NONE;
		}
		Matcher matcher = pattern.matcher(term);
		if (matcher.matches()) {
			// This is reached only after the alphabet check passes. A 40-character term made only
			// of digits and a to f matches both patterns and so falls back to NONE, while a single
			// uppercase letter or '/' in it makes it MEDIUM.
			Matcher notmatcher = notMatch.matcher(term);
			if (notmatcher.matches()) {
				return Confidence.NONE;
			}
			return Confidence.MEDIUM;
		}
		return Confidence.NONE;
	}

	@Override
	protected boolean maybePart(String term, List<String> past) {
		return false;
	}

	@Override
	public String getName() {
		return BuiltInPatternNames.AWS_SECRET_ACCESS_KEY.toString();
	}

	@Override
	public String getDisplayName() {
		return "AWS Secret Access Key";
	}

	@Override
	public String getDescription() {
		return "AWS Secret Key, 40-character base-64.";
	}

	@Override
	public Confidence getDefaultConfidenceLevel() {
		return Confidence.MEDIUM;
	}

}
