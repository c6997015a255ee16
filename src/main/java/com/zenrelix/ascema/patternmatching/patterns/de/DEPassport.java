/*
 * Flags a single token as a possible German passport number when it is exactly nine characters
 * drawn from the digits and the lowercase letters c, f–h, j–n, p, r, t and v–z, and rates a match
 * MEDIUM. The static build method chooses between caller-supplied context words and the built-in
 * set, wraps them in ContextWords and hands them to StatelessPatternBase with a DummyValidator.
 * Fragments are never joined, because maybePart always refuses.
 */
package com.zenrelix.ascema.patternmatching.patterns.de;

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

public class DEPassport extends StatelessPatternBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Only lowercase letters are listed, so 'c01x00t47' matches while the upper-case 'C01X00T47'
	 * does not.
	 */
	private static final Pattern pattern = Pattern.compile( "^[0-9cfghjklmnprtvwxyz]{9}$");
	
	/**
	 * Shared by every instance and returned as the same object from getDefaultContextWords.
	 */
	private static final Set<String> contextWords = new HashSet<>();
	
	private static final Set<String> classifications = new HashSet<>();
	
	static {
		contextWords.add( "GERMANY");
		contextWords.add( "REISEPASS");
		contextWords.add( "Passport");
		contextWords.add( "Europäische Union");
		contextWords.add( "Bundesrepublik");
		contextWords.add( "Deutschland");
		contextWords.add( "Deutsch");
		contextWords.add( "reisepassnummer");

		classifications.add( "PII");
		classifications.add( "Passport Number");
		classifications.add( "GDPR");
	}
	
	public static DEPassport build( PatternContextWords cw) {		
		Set<String> context = DEPassport.contextWords;
		
		// A caller list that has words replaces the defaults entirely rather than being merged
		// with them.
		if ( cw.isHasWords())
			context = cw.getWords();
		
		return new DEPassport( context);
	}
	
	private DEPassport( Set<String> cw) {		
		super( new ContextWords( cw), new DummyValidator(), 0, "DE");
	}
	
	@Override
	public  Set<String> getDefaultContextWords() {
		return DEPassport.contextWords;
	}
	
	@Override
	public Set<String> getTags() {
		return classifications;
	}
	
	@Override
	protected Confidence checkToken( String term) {
		// Cheap rejection before the regex; longer terms still fail there because the pattern
		// demands exactly nine characters.
		if ( term.length() < 9)
			return Confidence.NONE;
		
		Matcher matcher = pattern.matcher( term);
		
		if ( matcher.matches())
			return Confidence.MEDIUM;
		
		return Confidence.NONE;
	}
	
	@Override
	protected boolean maybePart( String term, List<String> past) {
		return false;
	}
	
	@Override
	public String getName() {
		return BuiltInPatternNames.DE_PASSPORT.toString();
	}

	@Override
	public String getDisplayName() {
		return "German Passport Number";
	}

	@Override
	public String getDescription() {
		return "German Passport Number.";
	}

	@Override
	public Confidence getDefaultConfidenceLevel() {
		return Confidence.HIGH;
	}


}
