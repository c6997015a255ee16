package com.zenrelix.ascema.patternmatching.patterns.compound;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.ClassificationLabels;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.patternmatching.PatternFactory;
import com.zenrelix.ascema.patternmatching.internal.IPatternCheck;
import com.zenrelix.ascema.patternmatching.internal.SurroundingTextSetter;
import com.zenrelix.ascema.patternmatching.internal.operator.OperatorFactory;
import com.zenrelix.ascema.patternmatching.internal.operator.OperatorType;
import com.zenrelix.ascema.patternmatching.internal.operator.PatternOperator;
import com.zenrelix.ascema.tokeniser.Token;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Pattern that combines two (leaf) patterns together, such as (name and email address).
 */
public class CompoundPattern extends DisplayCompoundPattern implements IPatternCheck {
	
    private static final Logger LOG = Logger.getLogger(CompoundPattern.class.getName());
	private static final long serialVersionUID = 1L;

	// LHS pattern
	private final IPatternCheck left;
	
	// RHS pattern
    private final IPatternCheck right;
    
    // The logical operator used to combine LHS and RHS. e.g. And, Or, Not
    private final PatternOperator operator;

    /**
	 * Constructor
	 */
	private CompoundPattern(IPatternCheck left, IPatternCheck right, PatternOperator operator) {
		// The superclass builds the serialised name, display name, tags and confidence from the
		// same sub-patterns, so the fields here must stay the ones passed up.
		super(left, right, operator);
		
		this.left = left;
		this.right = right;
		this.operator = operator;
	}
	
	/**
	 * Exposes the private constructor so tests can build a pattern from any operator and
	 * sub-patterns without a serialised name.
	 */
	public static CompoundPattern createForUnitTest(IPatternCheck left, IPatternCheck right, PatternOperator operator) {
		return new CompoundPattern(left, right, operator);
	}	

	/**
	 * Attempt to construct a CompoundPattern from an input String.
	 */
	public static Optional<CompoundPattern> fromName(String name) {
		
		// Any malformed name (missing prefix, no digits, a length running past the end) throws
		// inside this block and ends as an empty result with a warning, never an exception to the
		// caller.
		try {

			// Save us repeating it several times below
			String rest = name.substring("COMPOUND:".length());
			StringBuilder builder = new StringBuilder();
			int i;
			
			// Get the length of the operator string (e.g. AND)
			for(i = 0;i<rest.length();i++) {
				Character c = rest.charAt(i);
				if (Character.isDigit(c)) {
					builder.append(c);
				} else {
					break;
				}
			}
			
			// An empty digit run makes parseInt throw, so a name with no length before the
			// operator yields empty.
			int strLen = Integer.parseInt(builder.toString());
			
			// Get the operator string e.g. AND, OR, or NOT
			String opStr = rest.substring(i, (i+strLen));
			// The operator's length field is trusted as is; a length longer than the remaining
			// text makes substring throw.
			i += strLen;

			builder = new StringBuilder();
			
			// Get the length of the string of the pattern below the LHS of operator
			// e.g. in "name And email_address", name would be the point below the LHS of the operator.
			for(;i<rest.length();i++) {
				Character c = rest.charAt(i);
				if (Character.isDigit(c)) {
					builder.append(c);
				} else {
					break;
				}
			}
			// Each length is read only after the previous field is consumed, so the fields must
			// stay in the order operator, LHS, RHS written by the superclass constructor.
			strLen = Integer.parseInt(builder.toString());
			
			// Get the string itself
			String lhsStr = rest.substring(i, (i+strLen));
			
			i += strLen;
			builder = new StringBuilder();
			
			// Similar logic as above to get the string representation of the pattern under the RHS of operator
			for(;i<rest.length();i++) {
				Character c = rest.charAt(i);
				if (Character.isDigit(c)) {
					builder.append(c);
				} else {
					break;
				}
			}
			// Any text after the RHS field is ignored.
			strLen = Integer.parseInt(builder.toString());
			String rhsStr = rest.substring(i, (i+strLen));
			
			// Sub-patterns are rebuilt with empty context words, so context words given to the
			// original sub-patterns are not carried over.
			Optional<IPatternCheck> leftOpt = PatternFactory.deserialisePattern(lhsStr, PatternContextWords.empty());
			Optional<IPatternCheck> rightOpt = PatternFactory.deserialisePattern(rhsStr, PatternContextWords.empty());
			Optional<PatternOperator> opOpt = OperatorFactory.fromString(opStr);
			// If any of the three parts fails to rebuild, the whole compound pattern is rejected.
			if (leftOpt.isPresent() && rightOpt.isPresent() && opOpt.isPresent()) {
				return Optional.of(new CompoundPattern(leftOpt.get(), rightOpt.get(), opOpt.get()));
			}
				
		} catch(Throwable t) {
			// getMessage can be null, in which case the warning records no text.
			LOG.warning(t.getMessage());
		}
		
		return Optional.empty();
		
	}

    @Override
	public Set<String> getDefaultContextWords() {
		
		// Copied into a new set so adding the right side's words never changes the left pattern's
		// own set.
		Set<String> ret = new HashSet<>(left.getDefaultContextWords());
		ret.addAll(right.getDefaultContextWords());
		return ret;
	}
	
	/**
	 * @return any relevant labels to help classify the document to which this pattern will be applied.
	 */
	@Override
	public ClassificationLabels getClassificationLabels() {
		return ClassificationLabels.empty();
	}

	@Override
	public Set<String> getTags() {
		// Unlike the display class, this returns the union of both sub-patterns' tags.
		Set<String> ret = new HashSet<>(left.getTags());
		ret.addAll(right.getTags());
		return ret;
	}

	@Override
	public void checkMetadata(String name, String value) {
		
		// Call the left and/or right patterns for checking, where applicable 
		
		if (left.isMetadataPattern()) {
			left.checkMetadata(name, value);
		}

		if (right.isMetadataPattern()) {
			right.checkMetadata(name, value);
		}

	}

	/**
	 * Compare the token <tt>tok</tt> against both sub-patterns
	 */
	@Override
	public void check(Token tok, SurroundingTextSetter ts) {
		
		
		// Call the left and/or right patterns for checking, where applicable 
		
		if (left.isByTokenPattern()) {
			left.check(tok, ts);
		}
		
		if (right.isByTokenPattern()) {
			right.check(tok, ts);
		}
	}
	
	@Override
	public void compareHash(String otherHash) {
		
		// Call the left and/or right patterns for checking, where applicable 
		
		if (left.isByHashPattern()) {
			left.compareHash(otherHash);
		}
		
		if (right.isByHashPattern()) {
			right.compareHash(otherHash);
		}
	}

	/** 
     * Compare this pattern against the full-text of the document; if this means either a
     * hit or miss for the component patterns, record the result.
     *
     */
	@Override
	public void checkFullText(String text, SurroundingTextSetter ts) {
				
		// Call the left and/or right patterns for checking, where applicable 

		// Call LHS pattern if necessary
		if (left.isByFullTextPattern()) {
			left.checkFullText(text, ts);
		}
		
		// Call the RHS pattern only if either: the operator will take the result even
		// if the LHS returns false, or the LHS actually returned true.
		if (operator.getType().equals(OperatorType.OR) || left.hasResults(ts)) {
			if (right.isByFullTextPattern()) {
				right.checkFullText(text, ts);
			}	
		}
	}

	@Override
	public void checkFilename(String filename) {
		
		// Call the left and/or right patterns for checking, where applicable 

		// Call LHS pattern if necessary
		if (left.isFilenamePattern()) {
			left.checkFilename(filename);
		}
		
		// Call the RHS pattern only if either: the operator will take the result even
		// if the LHS returns false, or the LHS actually returned true.
		if (operator.getType().equals(OperatorType.OR) || left.hasResults(null)) {
			if (right.isFilenamePattern()) {
				right.checkFilename(filename);
			}
		}
	}
	
	@Override
	public boolean reusableMatches(String filename) {
		
		boolean ret = false;
		
		if (left.isFilenamePattern()) {
			ret = left.reusableMatches(filename);
		}
		
		// With OR, a true from the left stops the right being consulted; otherwise the right's
		// answer replaces the left's whenever the right is a filename pattern, so the result is
		// never a conjunction.
		if ((!operator.getType().equals(OperatorType.OR)) || (!ret)) {
			if (right.isFilenamePattern()) {
				ret = right.reusableMatches(filename);
			}	
		}
		
		return ret;
	}
	
	/**
	 * The joiner is also the split marker in the name-parsing helpers below, so changing it
	 * changes how existing display names are read.
	 */
	public static String getJoiner() {
		return " - ";
	}
	
	/**
	 * Join the compound pattern's display name and the matching pattern's name with the joiner,
	 * e.g. "(name + email_address)" and "dob" give "(name + email_address) - dob".
	 */
	public static String getCompoundDisplayName(String compoundPatternDisplayName, String matchingPatternName) {
		return compoundPatternDisplayName + getJoiner() + matchingPatternName;
	}
	
	/**
	 * Drop the part after the last joiner and split the rest on the joiner; if there is no
	 * joiner after the first character, return the input alone.
	 */
	public static List<String> getCompoundPatternNamesWithoutMatchingPart(String in) {
		int i = in.lastIndexOf(getJoiner());
		// A joiner at index 0 is treated as no joiner. Example: "(a + b) - c - dob" gives ["(a +
		// b)", "c"].
		if (i > 0) {
			return Arrays.asList(in.substring(0,i).split(getJoiner()));
		}
		return Collections.singletonList(in);
	}
	
	/**
	 * Return just the part after the last joiner, so that a long chained string can be cut
	 * down to the actual matching part; otherwise return the input unchanged.
	 */
	public static String getJustMatchingPart(String in) {
		String joiner = getJoiner();
		int len = joiner.length();
		int i = in.lastIndexOf(joiner);
		// Requires text after the joiner; "abc - " is returned unchanged rather than as an empty
		// string.
		if ((i > 0) && (in.length() > i + len)) {
			return in.substring(i + len);
		}
		return in;
	}
	/**
	 * Return "true" if either sub-pattern returned a result. 
	 * NB with "OR" the right pattern is not consulted once the left has results.
	 */
	@Override
	public boolean hasResults(SurroundingTextSetter ts) {
		// The left side is always queried; with OR and left results, the right is skipped,
		// otherwise the right is queried only when the left is false.
		boolean leftres = left.hasResults(ts);
		if (leftres) {
			if (operator.getType().equals(OperatorType.OR)) {
				return true;
			}
		}
		return leftres || right.hasResults(ts);
	}

    /**
	 * Get the results from the underlying pattern(s), <em>and</em> from the logical 
	 * operation e.g. AND, OR, NOT
	 */
	@Override
	public List<PatternMatchResult> getResults(SurroundingTextSetter ts) {
		
		// Carry out the logical operation e.g. AND, OR, and combine underlying pattern(s)'
		// matches
		List<PatternMatchResult> ret = operator.operate(left.getResults(ts), right.getResults(ts));
		Confidence maxConf = Confidence.NONE;
		
		// Give each result this pattern's name and, unless the operator is NOT, a display name
		// prefixed with this pattern's display name; also find the highest confidence.
		for(PatternMatchResult pm:ret) {
			pm.setName(this.getName());
			// NOT results keep their own display name, since the compound display name already
			// reads "Not ...".
			if (!operator.getType().equals(OperatorType.NOT)) {
				pm.setDisplayName(getCompoundDisplayName(this.getDisplayName(), pm.getDisplayName()));
			}
			if (pm.getConfidence().isHigherConfidence(maxConf)) {
				maxConf = pm.getConfidence();
			}
		}

		// Set confidence in all matches to the highest found.
		for(PatternMatchResult pm:ret) {
			pm.setConfidence(maxConf);
		}
				
		return ret;
	}

	/**
	 * Redact the input text.  For a compound pattern e.g. "any postcode" and "any location link",
	 * we try to redact the text using the appropriate pattern, if the text appears in one of them.
	 * 
	 * @param match The text to search for
	 * @param redactChar e.g. 'x'
	 * @return the redacted text
	 */
	@Override
	public String redact(String match, char redactChar) {

		// If the match is one of the left-hand pattern's results, redact it in
		// that pattern's way
		for(PatternMatchResult pm:left.getResults(new SurroundingTextSetter())) {
			if (match.equals(pm.getMatchingText())) {
				return left.redact(match, redactChar);
			}
		}
		
		// Similarly try right hand pattern
		for(PatternMatchResult pm:right.getResults(new SurroundingTextSetter())) {
			if (match.equals(pm.getMatchingText())) {
				return right.redact(match, redactChar);
			}
		}
		
		// Default to a basic redaction
		if (match.length() < 8) {
			char mask[] = new char[match.length()];
			Arrays.fill(mask, redactChar);
			return new String(mask);
		}
		char mask[] = new char[match.length() - 4];
		Arrays.fill(mask, redactChar);
		return new String(mask) + match.substring(match.length() - 4);

	}

	@Override
	public int getCountTokensPassRegexFailValidation() {
		return left.getCountTokensPassRegexFailValidation() + right.getCountTokensPassRegexFailValidation();
	}

	@Override
	public boolean isMetadataPattern() {
		return left.isMetadataPattern() || right.isMetadataPattern();
	}

	@Override
	public boolean isByTokenPattern() {
		return left.isByTokenPattern() || right.isByTokenPattern();
	}

	@Override
	public boolean isByFullTextPattern() {
		return left.isByFullTextPattern() || right.isByFullTextPattern();
	}

	@Override
	public boolean isByHashPattern() {
		return left.isByHashPattern() || right.isByHashPattern();
	}

	@Override
	public boolean isFilenamePattern() {
		return left.isFilenamePattern() || right.isFilenamePattern();
	}
	
	public boolean isNotPattern() {
		return operator.getType().equals(OperatorType.NOT);
	}
}
