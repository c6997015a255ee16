/*
 * Recognises Irish passport numbers as tokens of two lowercase letters followed by seven digits,
 * answering MEDIUM on a match and NONE otherwise. build uses the caller's context words when
 * isHasWords() is true and the static defaults otherwise. The private constructor passes the
 * chosen words, a DummyValidator, 0 and "IE" to StatelessPatternBase. The pattern and both sets
 * are static and shared by all instances.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ireland Passport
 */
public class IEPassport extends StatelessPatternBase
	{
	private static final long serialVersionUID = 1L;
	/**
	 * Anchored at both ends. "ab1234567" (nine characters) matches, while "AB1234567" fails
	 * because the letter class is lowercase.
	 */
	private final static Pattern pattern = Pattern.compile("^[a-z]{2}[0-9]{7}$");
	private final static Set<String> contextWords;
	private final static Set<String> classifications;

	static
		{
		contextWords = new HashSet<String>();
		contextWords.add("Ireland");
		contextWords.add("Irland");
		contextWords.add("Passport");
		contextWords.add("An tAontas Eorpach");
		contextWords.add("Pas");
		contextWords.add("Éire");
		contextWords.add("IRL");
		contextWords.add("Éireannach");
		contextWords.add("Irish");

		classifications=new HashSet<>();
		classifications.add("PII");
		classifications.add("Passport Number");
		classifications.add("GDPR");
		}

	/**
	 * Custom context words replace the defaults rather than extending them, and
	 * getDefaultContextWords still reports the static set.
	 */
	public static IEPassport build(PatternContextWords cw)
		{
		Set<String> context = contextWords;
		if (cw.isHasWords())
			{
			context = cw.getWords();
			}
		return new IEPassport(context);
		}

	private IEPassport(Set<String> cw)
		{
		super(new ContextWords(cw), new DummyValidator(), 0, "IE");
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
		// Terms under nine characters are rejected without running the regex; longer ones fail on
		// the anchors.
		if(term.length()<9)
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
	protected boolean maybePart(String term, final List<String> stateData)
	{
	return false;
	}
	
	@Override
	public String getName()
		{
		return BuiltInPatternNames.IE_PASSPORT.toString();
		}

	@Override
	public String getDisplayName()
		{
		return "Irish Passport Number";
		}

	@Override
	public String getDescription()
		{
		return "Irish Passport Number.";
		}

	/**
	 * HIGH here differs from the MEDIUM that checkToken returns for a matching term.
	 */
	@Override
	public Confidence getDefaultConfidenceLevel()
		{
		return Confidence.HIGH;
		}
	}
