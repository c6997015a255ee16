/*
 * Recognises Aadhaar numbers written as twelve digits, either run together or split into three
 * groups of four. A match gets HIGH from checkToken. It differs from its neighbours in four ways:
 * it passes 3 rather than 0 to StatelessPatternBase, uses an AadharValidator, computes maybePart
 * from a regex instead of returning false, and overrides
 * decrementConfidenceForSpaceSeparatedMatches to return true. Context words come from the caller
 * when PatternContextWords has words, otherwise from the static defaults.
 */
package com.zenrelix.ascema.patternmatching.patterns.in;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.patterns.CountryCode;
import com.zenrelix.ascema.patternmatching.validator.AadharValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class AadharNumber extends StatelessPatternBase
	{
	private static final long serialVersionUID = 1L;
	/**
	 * The first digit must be 2 to 9. Each of the two gaps may independently hold nothing, a
	 * space, a hyphen or one of four Unicode dash or minus signs. "2345 6789 0123", "234567890123"
	 * and "2345-6789 0123" all match, while "1234 5678 9012" fails on its first digit.
	 */
	private final static Pattern pattern = Pattern.compile("^[2-9]{1}\\d{3}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{4}[ \\-\\u2011\\u2212\\u2013\\u2014]?\\d{4}$");
	private final static Set<String> contextWords;
	private final static Set<String> classifications;

	static
		{
		contextWords = new HashSet<String>();
		contextWords.add("aadhar");
		contextWords.add("number");
		contextWords.add("india");
		contextWords.add("nation");
		contextWords.add("national");
		contextWords.add("identity");
		contextWords.add("identification");
		contextWords.add("unique");
		contextWords.add("uidai");

		classifications = new HashSet<String>();
		classifications.add("PII");
		classifications.add("Social Security Number");
		classifications.add("National Identification Number");
		}

	/**
	 * Custom context words replace the static set rather than adding to it.
	 */
	public static AadharNumber build(PatternContextWords cw)
		{
		Set<String> context = contextWords;
		if (cw.isHasWords())
			{
			context = cw.getWords();
			}
		return new AadharNumber(context);
		}

	private AadharNumber(Set<String> cw)
		{
		super(new ContextWords(cw), new AadharValidator(), 3, CountryCode.INDIA.getCode());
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

	/**
	 * No length guard here, so every term goes through the regex; the anchors alone limit a match
	 * to twelve to fourteen characters.
	 */
	@Override
	protected Confidence checkToken(String term)
		{
		if (pattern.matcher(term).matches())
			{
			return Confidence.HIGH;
			}
		return Confidence.NONE;
		}

	/**
	 * Returns the result of matching the term against RegexHelpers.allDigits instead of a fixed
	 * false.
	 */
	@Override
	protected boolean maybePart(final String term, final List<String> stateData)
		{
		return RegexHelpers.allDigits.matcher(term).matches();
		}

	/**
	 * Overrides the base hook with a constant true.
	 */
	@Override
	protected boolean decrementConfidenceForSpaceSeparatedMatches()
		{
		return true;
		}
	
	@Override
	public String getName()
		{
		return BuiltInPatternNames.IN_AADHAR.toString();
		}

	@Override
	public String getDisplayName()
		{
		return "Aadhaar number";
		}

	@Override
	public Confidence getDefaultConfidenceLevel()
		{
		return Confidence.HIGH;
		}

	@Override
	public String getDescription()
		{
		return "India's Aadhaar Identification Number. Validated with checksum";
		}
	}
