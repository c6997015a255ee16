/*
 * Recognises Indian passport numbers: one letter, then seven digits whose first and last must be 1
 * to 9. checkToken first strips whitespace from terms containing a space, then requires exactly
 * eight characters, then applies the regex, giving MEDIUM on a match and NONE otherwise. build
 * selects the caller's or the default context words. The private constructor passes them with a
 * DummyValidator, 0 and the India country code to StatelessPatternBase.
 */
package com.zenrelix.ascema.patternmatching.patterns.in;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.patterns.CountryCode;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IndiaPassportNumber extends StatelessPatternBase
	{
	private static final long serialVersionUID = 1L;
	/**
	 * Checked against the term after whitespace is removed: a letter, a digit 1 to 9, a digit,
	 * four digits, then a digit 1 to 9. "A1234567" matches, while "A0234567" and "A1234560" do
	 * not.
	 */
	private final static Pattern pattern = Pattern.compile("^[A-Za-z][1-9]\\d\\s?\\d{4}[1-9]$");
	private final static Set<String> contextWords;
	private final static Set<String> classifications;

	static
		{
		contextWords = new HashSet<String>();
		contextWords.add("India");
		contextWords.add("Passport");
		contextWords.add("Travel");

		classifications = new HashSet<String>();
		classifications.add("PII");
		classifications.add("Passport Number");
		}

	public static IndiaPassportNumber build(PatternContextWords cw)
		{
		Set<String> context = contextWords;
		if (cw.isHasWords())
			context = cw.getWords();
		
		return new IndiaPassportNumber(context);
		}

	private IndiaPassportNumber(Set<String> cw)
		{
		super(new ContextWords(cw), new DummyValidator(), 0, CountryCode.INDIA.getCode());
		}

	@Override
	public Set<String> getDefaultContextWords()
		{
		return contextWords;
		}

	@Override
	public Set<String> getTags()
		{
		return classifications;
		}

	@Override
	protected Confidence checkToken(String term)
		{
		// Stripping comes first, so "A12 34567" becomes "A1234567" and passes the length test.
		term = getTrimSpacesFromData(term);
	
		// Any length other than eight after stripping is rejected before the regex runs.
		if (term.length() != 8)
			{
			return Confidence.NONE;
			}
		Matcher matcher = pattern.matcher(term);
		if(matcher.matches())
			{
			return Confidence.MEDIUM;
			}

		return Confidence.NONE;
		}

	@Override
	protected boolean maybePart(final String term, final List<String> stateData)
		{
		return false;
		}

	/**
	 * Whitespace is removed only when the term contains a plain space; then every whitespace run
	 * goes, tabs included, so "A12\t 34567" becomes "A1234567". A term with only tabs is returned
	 * unchanged, and null is passed through.
	 */
	private String getTrimSpacesFromData(String term)
		{
		if(term != null && term.contains(" "))
			{
			term = term.replaceAll("\\s+", "");
			}
		return term;
		}

	@Override
	public String getName()
		{
		return BuiltInPatternNames.IN_PASSPORT.toString();
		}

	@Override
	public String getDisplayName()
		{
		return "India Passport Number";
		}

	@Override
	public String getDescription()
		{
		return "Matches India Passport Number.";
		}

	/**
	 * HIGH here differs from the MEDIUM that checkToken returns for a match.
	 */
	@Override
	public Confidence getDefaultConfidenceLevel()
		{
		return Confidence.HIGH;
		}
	}
