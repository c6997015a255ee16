/*
 * Base for binary operators that merge the match lists of two sub-patterns; each subclass supplies
 * operate and a display name, and stores its OperatorType for getType.
 */
package com.zenrelix.ascema.patternmatching.internal.operator;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

import java.io.Serializable;
import java.util.List;

public abstract class PatternOperator implements Serializable{
	private static final long serialVersionUID = 1L;

	private final OperatorType type;

	public PatternOperator(OperatorType operator) {
		this.type = operator;
	}

	public OperatorType getType() {
		return type;
	}

	abstract public String getDisplayName();

	public abstract List<PatternMatchResult> operate(List<PatternMatchResult> resultsLhs, List<PatternMatchResult> resultsRhs);
}
