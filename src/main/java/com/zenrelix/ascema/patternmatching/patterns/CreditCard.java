/*
 * Detects credit card numbers one token at a time: a term must be at least 12 characters and fit a
 * 13 to 16 digit layout with optional single separators, after which CCSpacings grades its
 * grouping into a confidence. Context words come from a built-in multilingual set unless the
 * caller supplies its own, and all-digit tokens are treated as possible pieces of a
 * space-separated number.
 */
package com.zenrelix.ascema.patternmatching.patterns;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.RegexHelpers;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.CCSpacings;
import com.zenrelix.ascema.patternmatching.validator.CCValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class CreditCard extends StatelessPatternBase {
	private static final long serialVersionUID = 1L;
	/**
	 * Three leading digits, an optional separator, then 10 to 13 digits each optionally followed
	 * by one space, hyphen or dash variant: "4111 1111 1111 1111" matches as 3 + 13 digits.
	 */
	private static final Pattern pattern = Pattern.compile("^\\d{3}[ \\-\\u2011\\u2212\\u2013\\u2014]?(?:\\d[ \\-\\u2011\\u2212\\u2013\\u2014]?){10,13}$");
	private static final Set<String> contextWords = new HashSet<>();
	private static final Set<String> classifications = new HashSet<>();
	static{

		contextWords.add("acct nbr");
		contextWords.add("acct num");
		contextWords.add("acct no");
		contextWords.add("account number");
		contextWords.add("card number");
		contextWords.add("card no");
		contextWords.add("card num");
		contextWords.add("security number");

		contextWords.add("cc");
		contextWords.add("credit card");
		contextWords.add("uatp");
		contextWords.add("maestro");
		contextWords.add("visa");
		contextWords.add("mastercard");
		contextWords.add("american express");
		contextWords.add("discover");
		contextWords.add("citi");
		contextWords.add("carte bancaire"); // french
		contextWords.add("carte de credit");
		contextWords.add("carte de crédit");
		contextWords.add("carte di credito");	//italian

		contextWords.add("kontonummer"); 		// german.
		contextWords.add("kartenummer");
		contextWords.add("kreditkarte");

		contextWords.add("tarjeta"); // spanish
		contextWords.add("crédito");
		contextWords.add("débito");

		classifications.add("PCI");
	}

	public static CreditCard build(PatternContextWords cw) {

		Set<String> context = contextWords;
		// Caller-supplied words replace the defaults entirely rather than extending them.
		if(cw.isHasWords()) {
			context = cw.getWords();
		}
		return new CreditCard(context);
	}

	private CreditCard(Set<String> contextWords) {
		super(new ContextWords(contextWords), new CCValidator(), 5, 3, "");
	}

	@Override
	public Set<String> getDefaultContextWords() {
		// Returns the shared static set itself, regardless of which words this instance was built
		// with.
		return contextWords;
	}

	@Override
	public Set<String> getTags(){
		return classifications;
	}

	@Override
	protected Confidence checkToken(String term) {
		// A cheap check before the regex; any matching term holds at least 13 digits anyway.
		if(term.length() < 12) {
			return Confidence.NONE;
		}
		if(pattern.matcher(term).matches()) {
			return CCSpacings.getInstance().checkTermLengths(term);
		}
		return Confidence.NONE;
	}

	@Override
	protected boolean decrementConfidenceForSpaceSeparatedMatches() {
		return true;
	}

	@Override
	protected boolean maybePart(String term, List<String> past) {
		// Any all-digit token may be one group of a number split by spaces.
		return RegexHelpers.allDigits.matcher(term).matches();
	}

	@Override
	public String getName() {
		return BuiltInPatternNames.CREDIT_CARD.toString();
	}

	@Override
	public String getDisplayName() {
		return "Credit Card";
	}

	@Override
	public String getDescription() {
		return "Matches credit card numbers, the numbers can be separated by spaces or hyphens. Validated with checksum";
	}
	
	@Override
	public Confidence getDefaultConfidenceLevel() {
		return Confidence.MEDIUM;
	}
}
