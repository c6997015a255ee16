/*
 * Detects email addresses by overriding the base class's token check: willCheckToken answers true
 * and checkTok inspects the whole token, punctuation included, while checkToken here always
 * returns NONE. A cheap test on the position of '@' filters candidates before EmailValidator
 * decides the confidence, and a hit comes back with its original text redacted with 'X'. An empty
 * country code is given to the base class, and fragments are never joined.
 */
package com.zenrelix.ascema.patternmatching.patterns.email;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.TokenWithConfidence;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;
import com.zenrelix.ascema.patternmatching.validator.email.EmailValidator;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class EmailAddress extends StatelessPatternBase {
	
	private static final long serialVersionUID = 1L;

	private static final Set<String> contextWords = new HashSet<>();
	
	private static final Set<String> classifications = new HashSet<>();
	
	static {
		contextWords.add( "email");
		contextWords.add( "emailadresse");
		
		classifications.add( "PII");
	}
	
	public static EmailAddress build( PatternContextWords cw) {		
		Set<String> context = EmailAddress.contextWords;
		
		if ( cw.isHasWords())
			context = cw.getWords();
		
		return new EmailAddress( context);
	}
	
	private EmailAddress( Set<String> contextWords) {		
		super( new ContextWords( contextWords), new DummyValidator(), 0, "");
	}
	
	@Override
	public  Set<String> getDefaultContextWords() {
		return EmailAddress.contextWords;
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
	public TokenWithConfidence checkTok( Token tok, LinkedList<Token> lastNWords) {
		String term = tok.termWithPunct;

		// The last '@' is used, so in 'a@b@cd' the part after it is 'cd'.
		int pos = term.lastIndexOf( "@");
		
		// Needs a non-empty local part and at least two characters after the '@'
		if ( pos > 0 && ( term.length() - pos > 2)) {
			// Worked through the filter: 'a@bc' gives pos 1 and 4 - 1 = 3, so it reaches the
			// validator, while 'a@b' leaves only 2 and '@bc' has pos 0, so both are rejected.
			Confidence conf = EmailValidator.validate( tok);

			if ( Confidence.NONE != conf)
				return new TokenWithConfidence( tok, conf, redact( tok.getOrigTermWithPunctuation(), 'X'));
		}

		// A null, not a NONE-rated token, tells the caller there is no match.
		return null;
	}
	
	@Override
	protected Confidence checkToken( String term) {
		return Confidence.NONE;
	}
	
	@Override
	protected boolean maybePart(String term, List<String> past) {
		return false;
	}

	@Override
	public String getName() {
		return BuiltInPatternNames.EMAIL_ADDR.toString();
	}

	@Override
	public String getDisplayName() {
		return "Email Addresses";
	}

	@Override
	public String getDescription() {
		return "Valid Email Addresses";
	}

	@Override
	public Confidence getDefaultConfidenceLevel() {
		return Confidence.HIGH;
	}
	
}
