/*
 * Recognises Irish driving licence numbers as single tokens of six digits followed by four
 * lowercase letters, rating a match MEDIUM and anything else NONE. The static build factory
 * chooses the context words: the caller's words when the PatternContextWords reports it has some,
 * otherwise the built-in defaults. The private constructor hands those words, a DummyValidator, 0
 * and "IE" to StatelessPatternBase. The pattern and both word sets are static, filled once by the
 * static initialiser and shared by every instance.
 */
package com.zenrelix.ascema.patternmatching.patterns.ie;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.DummyValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class IEDrivingLicence extends StatelessPatternBase
	{
	private static final long serialVersionUID = 1L;
	/**
	 * matches() must cover the whole term, so only ten-character terms can pass. "123456abcd"
	 * matches, but "123456ABCD" does not because the letter class is lowercase.
	 */
	private final static Pattern pattern = Pattern.compile("[0-9]{6}[a-z]{4}");
	private final static Set<String> contextWords;
	private final static Set<String> classifications;

	static
		{
		contextWords = new HashSet<String>();
		contextWords.add("Éire");
		contextWords.add("Ireland");
		contextWords.add("driving");
		contextWords.add("licence");
		contextWords.add("NDLS");
		contextWords.add("Cheadúnas");
		contextWords.add("Tiomána");

		classifications = new HashSet<String>();
		classifications.add("PII");
		classifications.add("Driving Licence Number");
		classifications.add("GDPR");
		}

	/**
	 * Instances can only be made here, because the constructor is private. Custom words replace
	 * the static defaults entirely rather than being added to them.
	 */
	public static IEDrivingLicence build(PatternContextWords cw)
		{
		Set<String> context = contextWords;
		if (cw.isHasWords())
			{
			context = cw.getWords();
			}
		return new IEDrivingLicence(context);
		}

	private IEDrivingLicence(Set<String> contextWords)
		{
		super(new ContextWords(contextWords), new DummyValidator(), 0, "IE");
		}
	
	/**
	 * Returns the static default set even when build was given custom words.
	 */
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
		// Cheap length guard before the regex runs; terms longer than ten characters still reach
		// matches() and fail there.
		if(term.length()<10)
			{
			return Confidence.NONE;
			}
		if (pattern.matcher(term).matches())
			{
			return Confidence.MEDIUM;
			}
		return Confidence.NONE;
		}

	/**
	 * Returns false for every term and never reads stateData.
	 */
	@Override
	protected boolean maybePart(String term, final List<String> stateData)
		{
		return false;
		}

	@Override
	public String getName()
		{
		return BuiltInPatternNames.IE_DRIVING_LICENCE.toString();
		}

	@Override
	public String getDisplayName()
		{
		return "Irish Driving Licence";
		}

	@Override
	public String getDescription()
		{
		return "Irish Driving Licence";
		}
	
	@Override
	public Confidence getDefaultConfidenceLevel()
		{
		return Confidence.MEDIUM;
		}
	}
