/*
 * Finds UK bank account details in two forms. One is a single token holding both sort code and
 * account number. The other is a sort-code token followed, within twenty tokens, by an
 * account-number token. check is overridden, so each instance keeps state across tokens: the
 * pending sort code and a count of tokens seen since it. Validated matches go both to the
 * SurroundingTextSetter and to a StatefulPatternWrapper, which answers getResults and hasResults;
 * a lone sort code goes only to the setter.
 */
package com.zenrelix.ascema.patternmatching.patterns.uk;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.StatefulPatternWrapper;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.SurroundingTextSetter;
import com.zenrelix.ascema.patternmatching.internal.TokenWithConfidence;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.UKBankAccountValidator;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.NotImplementedException;

public class UKBankAccount extends StatelessPatternBase implements IPatternCheck {
	private static final long serialVersionUID = 1L;

	private static final int MAX_WORDS_BETWEEN_SORT_AND_ACCNUM = 20;
	/**
	 * Combined form: six sort-code digits with optional hyphens, an optional hyphen or space, then
	 * six to ten digits or hyphens, as in "12-34-56 12345678".
	 */
	private static final Pattern pattern = Pattern.compile("^\\d{2}[-]?\\d{2}[-]?\\d{2}[- ]?[-0-9]{6,10}$");
	private static final Pattern sortcodePattern = Pattern.compile("\\d{2}[-]?\\d{2}[-]?\\d{2}");
	private static final Pattern accNumPattern = Pattern.compile("[-0-9]{6,10}");

	/**
	 * Most recent sort-code token still waiting for an account number; null when none is pending.
	 */
	private Token sort = null;
	private int tokensSinceSortSeen = 0;
	private final StatefulPatternWrapper wrapper = new StatefulPatternWrapper(this);
	/**
	 * Counts tokens that fit the combined regex but fail the validator;
	 * getCountTokensPassRegexFailValidation reports this count.
	 */
	private int numMatchesFailingVaidation;

	private static final Set<String> contextWords = new HashSet<String>();
	private static final Set<String> classifications = new HashSet<String>();

	static {
		contextWords.add("account");
		contextWords.add("sort");
		contextWords.add("bank");

		classifications.add("PII");
		classifications.add("Banking Number");

	}

	public static UKBankAccount build(PatternContextWords cw) {
		Set<String> context = contextWords;
		if (cw.isHasWords()) {
			context = cw.getWords();
		}
		return new UKBankAccount(context);
	}

	private UKBankAccount(Set<String> cw) {
		super(new ContextWords(cw), new UKBankAccountValidator(), MAX_WORDS_BETWEEN_SORT_AND_ACCNUM, "GB");
	}

	public Set<String> getDefaultContextWords() {
		return contextWords;
	}

	public Set<String> getTags() {
		return classifications;
	}

	/**
	 * False because check keeps sort and its counter between calls.
	 */
	@Override
	public boolean isStateless() {
		return false;
	}

	@Override
	public void check(Token tok, SurroundingTextSetter ts) {

		// No form here is shorter than six characters, so such a token only advances the counter.
		// Expiry of the pending sort code is tested later, on the next longer token.
		if (tok.term.length() < 6) {
			tokensSinceSortSeen++;
			ts.addUnmatchedToken(tok);
			wrapper.checkContextWord(tok);
			return;
		}

		Matcher matcher = pattern.matcher(tok.term);
		if (matcher.matches()) {
			if (validator.validate(tok.term)) {
				final TokenWithConfidence twc = new TokenWithConfidence(tok, Confidence.HIGH,
						redact(tok.termWithOriginalCaseAndPunct, 'X'));
				wrapper.addMatch(twc);
				ts.addMatch(twc);
				return;
			}
			// A token that fails validation falls through and is tried as a sort code and then as
			// an account number.
			numMatchesFailingVaidation++;
		}

		matcher = sortcodePattern.matcher(tok.term);
		// A bare six-digit token is caught here before the account test. So "123456" becomes the
		// new pending sort code, replacing any earlier one, and is never taken as an account
		// number.
		if (matcher.matches()) {
			sort = tok;
			tokensSinceSortSeen = 0;
			ts.addMatch(new TokenWithConfidence(tok, Confidence.HIGH, redact(tok.termWithOriginalCaseAndPunct, 'X')));
			return;
		}

		matcher = accNumPattern.matcher(tok.term);
		// The validator receives the sort code and account joined by a space. If validation fails,
		// the sort code stays pending for a later token.
		if (matcher.matches() && sort != null) {
			final String sortAndAcc = sort.term + " " + tok.term;
			if (validator.validate(sortAndAcc)) {
				// The match token is rebuilt from the original-case text over the same span.
				// Clearing sort pairs each sort code with at most one account number.
				final TokenWithConfidence twc = new TokenWithConfidence(new Token(tok.termWithOriginalCaseAndPunct,
						tok.start, tok.end), Confidence.HIGH, redact(tok.termWithOriginalCaseAndPunct, 'X'));
				wrapper.addMatch(twc);
				ts.addMatch(twc);
				sort = null;
			}
		}

		// Every token after the sort code adds one to the count. Once the count passes 20, the
		// pending sort code is dropped.
		if (sort != null) {
			tokensSinceSortSeen++;
			if (tokensSinceSortSeen > MAX_WORDS_BETWEEN_SORT_AND_ACCNUM) {
				sort = null;
			}
		}
		wrapper.checkContextWord(tok);
	}

	@Override
	protected Confidence checkToken(String term) {
		throw new NotImplementedException("blah");
	}

	@Override
	protected boolean maybePart(String term, List<String> past) {
		throw new NotImplementedException("blah");
	}

	@Override
	public String getName() {
		return BuiltInPatternNames.UK_BANK_ACCOUNT.toString();
	}

	@Override
	public String getDisplayName() {
		return "UK Bank Account number";
	}

	@Override
	public String getDescription() {
		return "UK Bank account number with sort code. Validated with checksum";
	}

	@Override
	public List<PatternMatchResult> getResults(SurroundingTextSetter ts) {
		return wrapper.getResults(ts);
	}

	@Override
	public boolean hasResults(SurroundingTextSetter ts) {
		return wrapper.hasResults(ts);
	}

	@Override
	public int getCountTokensPassRegexFailValidation() {
		return numMatchesFailingVaidation;
	}

	@Override
	public Confidence getDefaultConfidenceLevel() {
		return Confidence.MEDIUM;
	}

	@Override
	public void checkFullText(String text, SurroundingTextSetter ts) {
		throw new NotImplementedException("blah");
	}

	@Override
	public void compareHash(String otherHash) {
		throw new NotImplementedException("blah");

	}

	@Override
	public boolean isByTokenPattern() {
		return true;
	}
}
