/*
 * Recognises a thirteen-digit French tax number, written whole or as space-separated digit groups,
 * and tags it with the classifications set. build picks the context words. The constructor passes
 * them, an FRTinValidator, 5 and "FR" to StatelessPatternBase, which calls checkToken for whole
 * tokens and maybePart for each piece of a split run. The 5 equals the number of groups maybePart
 * accepts.
 */
package com.zenrelix.ascema.patternmatching.patterns.fr;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.FRTinValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FRTin extends StatelessPatternBase {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The digit groups have lengths 2, 2, 3, 3 and 3, and each may be followed by one optional
	 * whitespace character.
	 */
	private static final Pattern pattern = Pattern.compile("^\\d{2}\\s?\\d{2}\\s?\\d{3}\\s?\\d{3}\\s?\\d{3}$");
	
	private static final Set<String> contextWords;
	private static final Set<String> classifications;
	
	static {
		contextWords = new HashSet<String>();
		contextWords.add("SPI");
		contextWords.add("Simplification");
		contextWords.add("fiscal");
		contextWords.add("tin");
		
		classifications = new HashSet<String>();
		classifications.add("PII");
		classifications.add("Tax Identification Number");
		classifications.add("GDPR");
	}
	
	public static FRTin build(PatternContextWords cw) {
		Set<String> context = contextWords;
		// cw must not be null. Its words, when present, replace the default set completely.
		if (cw.isHasWords()) {
			context = cw.getWords();
		}
		
		return new FRTin(context);
	}
	
	// ensure its constructed through build()
	private FRTin(Set<String> cw) {
		// a single space may separate the digit groups of the token
		super(new ContextWords(cw), new FRTinValidator(), 5, "FR");
	}

	@Override
	public Set<String> getDefaultContextWords() {
		// Returns the static set itself, shared by all instances, so it must not be modified by
		// callers.
		return contextWords;
	}

	@Override
	public Set<String> getTags() {
		return classifications;
	}
	
	@Override
	protected Confidence checkToken(String term) {
		
		// Thirteen is the digit count with no separators. With all four optional spaces, a match
		// can be 17 characters long.
		if(term.length() < 13) return Confidence.NONE;
		
		// ensure pattern matches
		Matcher matcher = pattern.matcher(term);
		if(matcher.matches()) {
			return Confidence.MEDIUM;
		}
		else return Confidence.NONE;
	}

	@Override
	protected boolean maybePart(String term, List<String> past) {
		
		boolean allDigits = RegexHelpers.allDigits.matcher(term).matches();
		// Any part that RegexHelpers.allDigits does not match is refused before its length is
		// checked.
		if(!allDigits) return false;
		
		int len = term.length();
		// Lengths by position mirror the regex groups 2, 2, 3, 3 and 3. A first part of any other
		// length falls through the checks below to false.
		if( past.isEmpty() && len == 2) return true;
		if( past.size() == 1) return len == 2;
		if( past.size() == 2) return len == 3;
		
		if( past.size() == 3) return len == 3;
		if( past.size() == 4) return len == 3;
		
		// A sixth or later part is never accepted, because five groups complete the number.
		return false;
	}

	@Override
	public String getName() {
		return BuiltInPatternNames.FR_TIN.toString();
	}

	@Override
	public String getDisplayName() {
		return "Numero fiscal de reference";
	}

	@Override
	public String getDescription() {		
		return "French Tax number Numero fiscal de reference or Simplification  des  Procédures  d'Imposition. "
				   + "Validated with checksum";
	}

	@Override
	public Confidence getDefaultConfidenceLevel() { return Confidence.MEDIUM; }
}
