package com.zenrelix.ascema.patternmatching.patterns.compound;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.ClassificationLabels;
import com.zenrelix.ascema.domainmodelpublic.pattern.IDisplayPattern;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.domainmodelpublic.pattern.SpecialPatternType;
import com.zenrelix.ascema.patternmatching.PatternFactory;
import com.zenrelix.ascema.patternmatching.internal.operator.OperatorFactory;
import com.zenrelix.ascema.patternmatching.internal.operator.OperatorType;
import com.zenrelix.ascema.patternmatching.internal.operator.PatternOperator;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Display version of (the executable) CompoundPattern class.
 */
public class DisplayCompoundPattern implements IDisplayPattern {

    private static final Logger LOG = Logger.getLogger(DisplayCompoundPattern.class.getName());
	private static final long serialVersionUID = 1L;

	// The name itself.
	private final String name;

	// A more user-friendly version of the name.
	private String displayName;
	
	// Description of the pattern
	private String description;
	
	// Keywords to help match pattern, e.g. "postcode" in "Find any postcode"
	private final Set<String> tags = new HashSet<>();
	
	// A rough confidence score for hits i.e. How likely that any matches against this pattern 
	// match the real thing.  E.g. "passport" would be high confidence, whereas "name" a lower one.
	private final Confidence confidence;
	
	// E.g. "UK/EU", "USA", ...
	private String countryCode;

	public static final String START_LABEL = "COMPOUND:";
    
    /**
     * Constructor.  Builds a complex name from the components left, right & operator
     * and annotates it with the given <tt>displayName</tt> and <tt>description</tt>.
     */
	public DisplayCompoundPattern(IDisplayPattern left, IDisplayPattern right, 
		PatternOperator operator, String displayName, String description,
		String countryCode) {
		this(left, right, operator);
		this.countryCode = countryCode;
		this.displayName = displayName;
		this.description = description;
	}	

	/**
	 * Constructor
	 */
	public DisplayCompoundPattern(IDisplayPattern left, IDisplayPattern right, 
		PatternOperator operator, String displayName, String description) {
		
		this(left, right, operator);
		this.displayName = displayName;
		this.description = description;
	}
	
	/**
	 * Plain constructor
	 */
	public DisplayCompoundPattern(IDisplayPattern left, IDisplayPattern right, PatternOperator operator) {
		
		// Generate a name based on the ingredients e.g. 
		// COMPOUND:<LEN><OP><LEN><NAME LHS><LEN><NAME RHS>
		StringBuilder builder = new StringBuilder("COMPOUND:");
		// Each part is written as its length followed by its text, so names containing digits or
		// the operator text still parse back exactly.
		String opStr = operator.toString();
		builder.append(opStr.length()).append(opStr);
		builder.append(left.getName().length()).append(left.getName());
		builder.append(right.getName().length()).append(right.getName());
		
		name = builder.toString();

		// A NOT display name shows only the right side; the left is dropped from the display text.
		if (operator.getType().equals(OperatorType.NOT)) {
			displayName = "Not " + right.getDisplayName();
		} else {
			displayName = "(" + left.getDisplayName() + " " 
					+ operator.getDisplayName() + " "
					+ right.getDisplayName() + ")";
		}
		
		// Defaults here are overwritten by the longer constructors after this one runs.
		description = "User Defined Complex Pattern";
		
		countryCode = "Compound";
		
		// Add any tags relevant to sub-patterns
		tags.addAll(left.getTags());
		tags.addAll(right.getTags());

		// Set the confidence level to the higher of the two sub-patterns' default levels.
		int lh = left.getDefaultConfidenceLevel().ordinal();
		int rh = right.getDefaultConfidenceLevel().ordinal();
		int max = Math.max(lh, rh);
		// Relies on Confidence constants being declared in rising order, so the higher ordinal is
		// the higher confidence.
		confidence = Confidence.values()[max];
	}

	/**
	 * Create a DisplayCompoundPattern for the given <tt>name</tt>.
	 * @param name A compound pattern name with the expected format of "COMPOUND:2&&6<name LHS>6<name RHS>"
	 */
	public static Optional<DisplayCompoundPattern> buildFromName(String name) throws NumberFormatException {
		
		// Same format and failure rules as CompoundPattern.fromName; all parse errors, including
		// NumberFormatException, are caught and give empty despite the throws clause.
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
			
			int strLen = Integer.parseInt(builder.toString());
			
			// Get the operator string e.g. AND, OR, or NOT
			String opStr = rest.substring(i, (i+strLen));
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
			strLen = Integer.parseInt(builder.toString());
			String rhsStr = rest.substring(i, (i+strLen));
			
			// Build LHS, RHS & the operator; if they're all present, return the DisplayCompoundPattern.
			Optional<IDisplayPattern> leftOpt = PatternFactory.displayPatternFromName(lhsStr, PatternContextWords.empty());
			Optional<IDisplayPattern> rightOpt = PatternFactory.displayPatternFromName(rhsStr, PatternContextWords.empty());
			Optional<PatternOperator> opOpt = OperatorFactory.fromString(opStr);
			if (leftOpt.isPresent() && rightOpt.isPresent() && opOpt.isPresent()) {
				// The rebuilt pattern gets the generated display name and description, not any
				// custom ones given when it was first made.
				return Optional.of(new DisplayCompoundPattern(leftOpt.get(), rightOpt.get(), opOpt.get()));
			}
				
		} catch(Throwable t) {
			LOG.warning(t.getMessage());
		}
		
		return Optional.empty();
		
	}

	/**
	 * This display pattern has no anciliary "context words" to help match, because
	 * it is effectively just a combination of more granular patterns, so
	 * returns an empty set.
	 */
	@Override
	public Set<String> getDefaultContextWords() {
		return new HashSet<>();
	}

	/**
	 * This is a display pattern, and the class is lightweight so it's got no labels to help classify
	 * the document itself.
	 */
	public ClassificationLabels getClassificationLabels() {
		return ClassificationLabels.empty();
	}

	/**
	 * This class has no extra tags (as most will come from the more granular "primitive" patterns,
	 * keywords from the <em>executable</em> compound pattern class will have them.
	 */
	@Override
	public Set<String> getTags() {
		// The tags collected from the sub-patterns in the constructor are not returned here; this
		// always gives a new empty set.
		return new HashSet<>();
	}

	@Override
	public Confidence getDefaultConfidenceLevel() {
		return confidence;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getDisplayName() {
		return this.displayName;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public String getCountryCode() {
		return countryCode;
	}

	@Override
	public SpecialPatternType getSpecialPatternType() {
		return SpecialPatternType.COMPLEX;
	}

}
