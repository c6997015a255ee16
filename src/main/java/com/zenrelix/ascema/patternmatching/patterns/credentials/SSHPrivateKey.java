/*
 * Detects PEM-style private key blocks by tracking state across successive tokens. A token
 * starting with "-----BEGIN" opens a block; inside it, tokens of 40 or more base-64 characters are
 * concatenated and the other tokens are checked against the context words. When a token starting
 * with "-----END" closes an open block, the block is reported at HIGH confidence if
 * SSHKeyValidator accepts the collected body or any context word matched. Because fields carry
 * state between calls, isStateless returns false and tokens must reach checkTok in document order.
 */
package com.zenrelix.ascema.patternmatching.patterns.credentials;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternGroupNames;
import com.zenrelix.ascema.patternmatching.internal.StatelessPatternBase;
import com.zenrelix.ascema.patternmatching.internal.TokenMatchPosition;
import com.zenrelix.ascema.patternmatching.internal.TokenWithConfidence;
import com.zenrelix.ascema.patternmatching.internal.contextwords.ContextWords;
import com.zenrelix.ascema.patternmatching.validator.SSHKeyValidator;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SSHPrivateKey extends StatelessPatternBase {
	private static final long serialVersionUID = 1L;

	private static final String fiveHyphensBegin = "-----BEGIN";

	private static final String fiveHyphensEnd = "-----END";

	private static final Pattern pattern = Pattern.compile("^[A-Za-z0-9/+=]{40,}$");

	/**
	 * True between a BEGIN token and the next END token. hash64Text is non-null only once a BEGIN
	 * has been seen, and the END check reads it only while this flag is true.
	 */
	private boolean inBeginBlock;

	private StringBuilder hash64Text;

	/**
	 * History list handed to contextWords.isMatch on every context check; it lives as long as the
	 * instance.
	 */
	private final LinkedList<Token> lastNContextWords = new LinkedList<Token>();
	/**
	 * Cleared at each BEGIN, so a context word matched in one block does not count for later
	 * blocks.
	 */
	private final NavigableSet<TokenMatchPosition> contextWordMatches = new TreeSet<TokenMatchPosition>();

	/**
	 * A second ContextWords built from the same set as the base class's one, used directly by
	 * checkContextWord.
	 */
	private final ContextWords contextWords;

	private static final Set<String> words = new HashSet<String>();

	private static final Set<String> classifications = new HashSet<String>();

	static {
		words.add("RSA PRIVATE KEY-----");
		words.add("PRIVATE KEY-----");
		words.add("ENCRYPTED PRIVATE KEY-----");
		words.add("OPENSSH PRIVATE KEY-----");
		classifications.add("Credential");
	}

	public static SSHPrivateKey build(PatternContextWords cw) {
		Set<String> context = words;
		if (cw.isHasWords()) {
			context = cw.getWords();
		}
		return new SSHPrivateKey(context);
	}

	private SSHPrivateKey(Set<String> cw) {
		super(new ContextWords(cw), new SSHKeyValidator(), 0, SpecialPatternGroupNames.CREDENTIALS);
		this.contextWords = new ContextWords(cw);
	}

	@Override
	public Set<String> getDefaultContextWords() {
		return words;
	}

	@Override
	public Set<String> getTags() {
		return classifications;
	}

	@Override
	public boolean willCheckToken() {
		return true;
	}

	@Override
	public boolean isStateless() {
		return false;
	}

	@Override
	public TokenWithConfidence checkTok(Token tok, LinkedList<Token> lastNWords) {
		String term = tok.termWithOriginalCaseAndPunct;

		// The BEGIN test runs first so that the opening token itself falls into the block branch
		// below. A second BEGIN before any END discards the partial body and the earlier matches.
		if (term.startsWith(fiveHyphensBegin)) {
			inBeginBlock = true;
			hash64Text = new StringBuilder();
			contextWordMatches.clear();
		}

		if (inBeginBlock) {

			Matcher matcher = pattern.matcher(term);
			if (matcher.matches()) {
				hash64Text.append(term);
			} else {
				checkContextWord(tok);
			}
		}

		// This is checked after the block branch, so the END token's own text can still count as a
		// context word before the decision; an END with no open block is ignored.
		if (term.startsWith(fiveHyphensEnd) && inBeginBlock) {
			inBeginBlock = false;
			
			// A block is reported if the collected body validates or any context word has matched
			// in this block.
			if (getValidator().validate(hash64Text.toString()) || !contextWordMatches.isEmpty()) {

				// The reported text is the END token redacted, not the key body.
				return new TokenWithConfidence(tok, Confidence.HIGH, redact(term, 'X'));
			}
		}
		return null;
	}

	private void checkContextWord(Token tok) {
		Token cwTok = contextWords.isMatch(tok, lastNContextWords);

		if (cwTok != null) {
			TokenMatchPosition match = new TokenMatchPosition();
			match.setEnd(cwTok.end);
			match.setStart(cwTok.start);
			contextWordMatches.add(match);
		}
	}

	@Override
	protected Confidence checkToken(String term) {
		throw new UnsupportedOperationException("SSHPrivateKey called with lowercase token");
	}

	@Override
	protected boolean maybePart(String term, List<String> past) {
		return true;
	}

	@Override
	public String getName() {
		return BuiltInPatternNames.SSH_PRIVATE_KEY.toString();
	}

	@Override
	public String getDisplayName() {
		return "SSH Private Key";
	}

	@Override
	public String getDescription() {
		return "SSH Private Key,  base-64 encoded, found between -----BEGIN -----END blocks";
	}

	@Override
	public Confidence getDefaultConfidenceLevel() {
		return Confidence.HIGH;
	}

}
