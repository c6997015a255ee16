/*
 * Recognises Irish PPS numbers written as seven digits followed by one or two lowercase letters. A
 * term of that shape gets MEDIUM from checkToken and anything else gets NONE. The constructor
 * hands StatelessPatternBase a PPSValidator, where the neighbouring Irish patterns hand over a
 * DummyValidator, together with 0 and "IE". build picks the caller's context words when present,
 * otherwise the static defaults. getTags returns the shared static set of five classification
 * labels.
 */
package com.zenrelix.ascema.patternmatching.patterns.ie;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.PPSValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPSNumber extends StatelessPatternBase
	{
	private static final long serialVersionUID = 1L;
	/**
	 * The optional second letter allows eight or nine characters. "1234567t" and "1234567tw" both
	 * match. "1234567" is too short, and "12345678t" fails because its eighth character is a
	 * digit.
	 */
	private final static Pattern pattern=Pattern.compile("^\\d{7}[a-z][a-z]?$");
	private final static Set<String> contextWords;
	private final static Set<String> classifications;

	static
		{
		contextWords=new HashSet<String>();
		contextWords.add("Personal Public Service Number");
		contextWords.add("PPS");
		contextWords.add("PPSN");
		contextWords.add("Public Services Card");
		contextWords.add("Uimhir Phearsanta Seirbhíse Poiblí");
		contextWords.add("PSP");
		
		classifications = new HashSet<String>();
		classifications.add("PII");
		classifications.add("National Identification Number");
		classifications.add("GDPR");
		classifications.add("Social Security Number");
		classifications.add("Tax Identification Number");
		}

	/**
	 * Static factory and the only way to create instances. A PatternContextWords without words
	 * falls back to the static defaults.
	 */
	public static PPSNumber build(PatternContextWords cw)
		{
		Set<String> context = contextWords;
		if (cw.isHasWords())
			{
			context = cw.getWords();
			}
		return new PPSNumber(context);
		}

	private PPSNumber(Set<String> cw)
		{
		super(new ContextWords(cw), new PPSValidator(), 0, "IE");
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
		// Anything under eight characters cannot fit seven digits plus a letter, so it is rejected
		// before the regex runs.
		if (term.length() < 8)
			return Confidence.NONE;
		Matcher matcher = pattern.matcher(term);
		if (matcher.matches())
			{
			return Confidence.MEDIUM;
			}
		return Confidence.NONE;
		}

	/**
	 * Always false, regardless of term or stateData.
	 */
	@Override
	protected boolean maybePart(final String term, final List<String> stateData)
		{
		return false;
		}

	@Override
	public String getName()
		{
		return BuiltInPatternNames.IE_PPS.toString();
		}

	@Override
	public String getDisplayName()
		{
		return "Irish Personal Public Service Number";
		}

	@Override
	public String getDescription()
		{
		return "Irish Personal Public Service Number (PPS No). Validated with checksum";
		}

	@Override
	public Confidence getDefaultConfidenceLevel()
		{
		return Confidence.MEDIUM;
		}
	}
