/*
 * Recognises Indian PAN numbers as ten-character tokens made of five letters, four digits and a
 * final letter, where the fourth letter must come from a fixed set. A match is rated MEDIUM and
 * anything else NONE. build chooses the caller's context words when present and the static
 * defaults otherwise. The constructor passes them with a DummyValidator, 0 and the India country
 * code to StatelessPatternBase.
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

public class PANNumber extends StatelessPatternBase
	{
	private static final long serialVersionUID = 1L;
	/**
	 * Letters are accepted in either case. The fourth letter must be one of A, B, C, F, G, H, L,
	 * J, P or T, so "ABCPE1234F" and "abcpe1234f" match while "ABCDE1234F" fails on the D.
	 */
	private final static Pattern pattern = Pattern.compile("^[A-Za-z]{3}[AaBbCcFfGgHhLlJjPpTt]{1}[A-Za-z]{1}[0-9]{4}[A-Za-z]{1}$");
	private final static Set<String> contextWords;
	private final static Set<String> classifications;

	static
		{
		contextWords = new HashSet<String>();
		contextWords.add("pan");
		contextWords.add("number");
		contextWords.add("india");
		contextWords.add("identity");
		contextWords.add("tax");

		classifications = new HashSet<>();
		classifications.add("PII");
		classifications.add("Tax Identification Number");
		}

	/**
	 * Static factory and the only way to build an instance; custom words replace the defaults
	 * entirely.
	 */
	public static PANNumber build(PatternContextWords cw)
		{
		Set<String> context = contextWords;
		if (cw.isHasWords())
			{
			context = cw.getWords();
			}
		return new PANNumber(context);
		}

	private PANNumber(Set<String> cw)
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
		// Exact-length guard that skips the regex for most terms; the regex itself would also only
		// admit ten characters.
		if (term.length() != 10)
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

	/**
	 * Returns false for every term and ignores stateData.
	 */
	@Override
	protected boolean maybePart(final String term, final List<String> stateData)
		{
		return false;
		}

	@Override
	public String getName()
		{
		return BuiltInPatternNames.IN_PAN.toString();
		}

	@Override
	public String getDisplayName()
		{
		return "PAN number";
		}

	@Override
	public Confidence getDefaultConfidenceLevel()
		{
		return Confidence.MEDIUM;
		}

	@Override
	public String getDescription()
		{
		return "India's PAN(Personal Account Number). ";
		}
	}
