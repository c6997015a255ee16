/*
 * Combines two pattern match result lists as a logical AND: the output is non-empty only when both
 * sides matched, and then it holds every match from both sides, duplicates included.
 */
package com.zenrelix.ascema.patternmatching.internal.operator;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

import java.util.ArrayList;
import java.util.List;

public class AndOperator extends PatternOperator{
	private static final long serialVersionUID = 1L;

	public AndOperator() {
		super(OperatorType.AND);
	}

	@Override
	public String getDisplayName() {
		return "AND";
	}

	@Override
	public String toString() {
		return OperatorType.AND.toString();
	}
	
	
	/**
	 * And of resultsLhs and resultsRhs
	 */	
	@Override
	public List<PatternMatchResult> operate(List<PatternMatchResult> resultsLhs, List<PatternMatchResult> resultsRhs) {
		List<PatternMatchResult> ret = new ArrayList<PatternMatchResult>();
		// Either side being empty means that sub-pattern failed, so nothing from the other side
		// survives.
		if(resultsLhs.isEmpty() || resultsRhs.isEmpty()) {
			return ret;
		}
		ret.addAll(resultsLhs);
		ret.addAll(resultsRhs);
		return ret;
	}
}
