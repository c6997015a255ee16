/*
 * Recognises a twelve-digit French national identity card number and tags it with the
 * classifications set. build picks the context words. The private constructor passes them, a
 * DummyValidator, 0 and the country code "FR" to StatelessPatternBase, which calls checkToken.
 * maybePart accepts no part, so a number split by spaces is never assembled here.
 */
package com.zenrelix.ascema.patternmatching.patterns.fr;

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

public class CNI extends StatelessPatternBase {
	private static final long serialVersionUID = 1L;

		
	/**
	 * Exactly twelve digits and nothing else.
	 */
	private static final Pattern pattern = Pattern.compile("^\\d{12}$");
	
	private static final Set<String> contextWords;
	private static final Set<String> classifications;

	static {
		contextWords = new HashSet<String>();
		contextWords.add("CNI");
		contextWords.add("CNIS");
		contextWords.add("carte nationale d'identité securisée");
		contextWords.add("identité");
		contextWords.add("identite");
		
		classifications = new HashSet<String>();
		classifications.add("PII");
		classifications.add("National Identification Number");
		classifications.add("GDPR");
	}

	public static CNI build(PatternContextWords cw) {
		// cw must not be null. Its words, when present, replace the defaults instead of merging
		// with them.
		Set<String> context = contextWords;
		if (cw.isHasWords()) {
			context = cw.getWords();
		}

		return new CNI(context);
	}

	private CNI(Set<String> cw) {
		super(new ContextWords(cw), new DummyValidator(), 0, "FR");
	}

	@Override
	public Set<String> getDefaultContextWords() {
		// Returns the static set itself, which every instance shares, so callers must not modify
		// it.
		return contextWords;
	}

	@Override
	public Set<String> getTags() {
		return classifications;
	}

	@Override
	protected Confidence checkToken(String term) {
		// Twelve is the only length the pattern accepts, so shorter terms are rejected without the
		// regex and longer ones fail the match.
		if (term.length() < 12)
			return Confidence.NONE;

		Matcher matcher = pattern.matcher(term);
		if (matcher.matches()) {
			// Yields MEDIUM, although getDefaultConfidenceLevel reports HIGH.
			return Confidence.MEDIUM;
		} else
			return Confidence.NONE;
	}

	// token contains no spaces



	@Override
	protected boolean maybePart(String term, List<String> past) {
		// Always false, whatever the term or the earlier parts, so every match must be a single
		// token.
		return false;
	}
	
	
	@Override
	public String getName() {
		return BuiltInPatternNames.FR_CNI.toString();
	}

	@Override
	public String getDisplayName() {
		return "Carte Nationale d'Identité Sécurisée";
	}

	@Override
	public String getDescription() {
		return "Carte Nationale d'Identité Sécurisée (CNI or CNIS) is the French national identity "
				   + "card.";
	}

	@Override
	public Confidence getDefaultConfidenceLevel() { return Confidence.HIGH; }

}
