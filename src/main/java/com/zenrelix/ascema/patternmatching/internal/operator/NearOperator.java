/*
 * Combines two match lists by proximity, keeping each left and right match that forms a pair whose
 * gap in the text is within the configured distance. A pair where either side has empty matching
 * text is kept without the distance test.
 */
package com.zenrelix.ascema.patternmatching.internal.operator;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NearOperator extends PatternOperator{
	private static final long serialVersionUID = 1L;

	private final int distance;

	public NearOperator(int distance) {
		super(OperatorType.NEAR);
		this.distance = distance;
	}

	public int getDistance() {
		return distance;
	}

	@Override
	public String getDisplayName() {
		return "NEAR("+distance+")";
	}

	@Override
	public String toString() {
		return OperatorType.NEAR.toString() + ":" +distance;
	}

	@Override
	public List<PatternMatchResult> operate(List<PatternMatchResult> resultsLhs, List<PatternMatchResult> resultsRhs) {
		// A set keeps a match once even when it pairs with several matches on the other side; this
		// relies on PatternMatchResult equality.
		Set<PatternMatchResult> ret = new HashSet<PatternMatchResult>();
		if(resultsLhs.isEmpty() || resultsRhs.isEmpty()) {
			return Collections.emptyList();
		}

		for(PatternMatchResult l : resultsLhs) {
			for(PatternMatchResult r : resultsRhs) {			
				// A pair with empty match text on either side is accepted without measuring any
				// gap.
				if(l.getMatchingText().isEmpty() || r.getMatchingText().isEmpty()) {
					ret.add(r);
					ret.add(l);
					continue;
				}
				// Distance runs from the end of the earlier match to the start of the later one: left
				// ending at 10 and right starting at 14 gives 4, within NEAR(5).
				int distanceBetween = Math.max(0, Math.max(r.getLocation() - l.getLocationEnd(), l.getLocation() - r.getLocationEnd()));
				// The bound is inclusive, so a gap equal to distance still counts as near;
				// overlapping matches give negative gaps that clamp to 0.
				if(distanceBetween <= distance) {				
					ret.add(r);
					ret.add(l);
				}
			}
		}
		// The returned order follows the set's iteration, not the input order.
		return new ArrayList<PatternMatchResult>(ret);
	}
}
