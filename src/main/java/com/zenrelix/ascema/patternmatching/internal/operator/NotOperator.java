/*
 * Filters the left-hand matches: they pass through only when the right-hand pattern found nothing.
 */
package com.zenrelix.ascema.patternmatching.internal.operator;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

import java.util.Collections;
import java.util.List;

public class NotOperator extends PatternOperator{
	private static final long serialVersionUID = 1L;

	public NotOperator() {
		super(OperatorType.NOT);
	}

	@Override
	public String getDisplayName() {
		return "not";
	}

	@Override
	public String toString() {
		return OperatorType.NOT.toString();
	}

	/**
	 * not - if resultRhs contains matches the output is empty.
	 */
	@Override
	public List<PatternMatchResult> operate(List<PatternMatchResult> resultsLhs, List<PatternMatchResult> resultsRhs) {
		// The left list itself is returned, not a copy; a non-empty right side yields an immutable
		// empty list.
		if(resultsRhs.isEmpty()) {
			return resultsLhs;
		}
		return Collections.emptyList();
	}
}
