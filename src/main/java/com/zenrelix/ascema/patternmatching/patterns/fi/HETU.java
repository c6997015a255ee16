/*
 * Recognises a Finnish personal identity code, either as one token or as a run of space-separated
 * tokens, and tags it with the classifications set. build picks the context words. The private
 * constructor passes them, a HETUValidator and the country code "FI" to StatelessPatternBase,
 * which calls the checkToken and maybePart overrides. The static sets are shared by every
 * instance.
 */
package com.zenrelix.ascema.patternmatching.patterns.fi;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.HETUValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HETU extends StatelessPatternBase {
	private static final long serialVersionUID = 1L;

	/**
	 * The pattern is six digits, optional whitespace, a '-', '+' or lowercase 'a', three digits,
	 * optional whitespace, and a digit or lowercase letter. It is case-sensitive, and its shortest
	 * match is 6+1+3+1 = 11 characters.
	 */
	private static final Pattern pattern = Pattern.compile("^\\d{6}\\s?[-+a]\\d{3}\\s?[0-9a-z]$");
	
	private static final Set<String> contextWords;
	private static final Set<String> classifications;

	static {
		contextWords = new HashSet<String>();
		contextWords.add("Sosiaaliturvatunnus");
		contextWords.add("HETU");
		contextWords.add("SOTU");
		
		contextWords.add("Personbeteckning");
		contextWords.add("Personnummer");
		
		classifications = new HashSet<String>();
		classifications.add("PII");
		classifications.add("National Identification Number");
		classifications.add("GDPR");
	}


	/**
	 * cw must not be null. When it carries words, they replace the default set entirely rather
	 * than adding to it.
	 */
	public static HETU build(PatternContextWords cw) {		
		Set<String> context = contextWords;
		if (cw.isHasWords()) {
			context = cw.getWords();
		}
		
		return new HETU(context);
	}
	
	// ensure its constructed through build()
	private HETU(Set<String> cw) {		
		super(new ContextWords(cw), new HETUValidator(), 3, "FI");
	}

	@Override
	public Set<String> getDefaultContextWords() {
		// Returns the shared static set itself, so a caller that modifies it changes the defaults
		// for every instance built afterwards.
		return contextWords;
	}
	
	@Override
	public Set<String> getTags() {
		return classifications;
	}
	
	@Override
	protected Confidence checkToken(String term) {
		// This quick length guard lets very short tokens skip the regex. A term that passes still
		// has to match the whole pattern.
		if(term.length() < 10) return Confidence.NONE;
		
		// ensure pattern matches
		Matcher matcher = pattern.matcher(term);
		if(matcher.matches()) {
			// A match yields HIGH, above the MEDIUM reported by getDefaultConfidenceLevel.
			return Confidence.HIGH;
		}
		else return Confidence.NONE;
	}

	@Override
	protected boolean maybePart(String term, List<String> past) {
		// Only the position in the run decides the rule. The first part must be six digits, the
		// second one sign character, and every later part exactly one digit or lowercase letter.
		if(past.isEmpty()) {
			// expecting 6 digits
			return RegexHelpers.allDigits.matcher(term).matches()
				&& term.length() == 6;
		}
		else if(past.size() == 1) {
			// expecting one of + - or a
			return term.matches("[-+a]");
		}
		else {
			// expecting a single digit or letter
			return term.matches("[a-z0-9]");
		}
	}
	
	@Override
	protected boolean decrementConfidenceForSpaceSeparatedMatches() {
		return true;
	}

	@Override
	public String getName() {
		return BuiltInPatternNames.FI_HETU.toString();
	}

	@Override
	public String getDisplayName() {
		return "Henkilötunnus";
	}

	@Override
	public String getDescription() {		
		return "Finland Personal Identity Code ( Henkilötunnus, Personbeteckning ). "
				   + "Validated with checksum";
	}

	@Override
	public Confidence getDefaultConfidenceLevel() { return Confidence.MEDIUM; }
}
