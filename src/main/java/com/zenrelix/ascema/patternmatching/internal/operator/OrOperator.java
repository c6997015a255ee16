package com.zenrelix.ascema.patternmatching.internal.operator;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

import java.util.ArrayList;
import java.util.List;

public class OrOperator extends PatternOperator{
	private static final long serialVersionUID = 1L;

	public OrOperator() {
		super(OperatorType.OR);
	}
	
	@Override
	public String getDisplayName() {
		return "OR";
	}

	@Override
	public String toString() {
		return OperatorType.OR.toString();
	}

	/**
	 *     AND but the left hand side and/or right hand side can be empty - i.e. not a match
	 */
	@Override
	public List<PatternMatchResult> operate(List<PatternMatchResult> resultsLhs, List<PatternMatchResult> resultsRhs) {
		// Unlike AND, either side may be empty; both lists are concatenated with duplicates kept.
		List<PatternMatchResult> ret = new ArrayList<PatternMatchResult>();
		ret.addAll(resultsLhs);
		ret.addAll(resultsRhs);
		return ret;
	}
}
