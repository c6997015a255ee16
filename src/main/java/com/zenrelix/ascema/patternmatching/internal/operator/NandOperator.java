package com.zenrelix.ascema.patternmatching.internal.operator;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

import java.util.Collections;
import java.util.List;

public class NandOperator extends PatternOperator{
	private static final long serialVersionUID = 1L;

	public NandOperator() {
		super(OperatorType.NAND);
	}

	@Override
	public String getDisplayName() {
		return "and not";
	}

	@Override
	public String toString() {
		return OperatorType.NAND.toString();
	}

	/**
	 *  and not - if resultRhs contains matches the output is empty.
	 *  Semantics 'Definitely not the RHS'
	 */
	@Override
	public List<PatternMatchResult> operate(List<PatternMatchResult> resultsLhs, List<PatternMatchResult> resultsRhs) {
		// The left results are returned as they are, not copied; with any right-hand match the
		// result is an empty, immutable list.
		if(resultsRhs.isEmpty()) {
			return resultsLhs;
		}
		return Collections.emptyList();
	}
}
