/*
 * Parses an operator from its toString form by prefix, so fromString(op.toString()) rebuilds each
 * operator type; unrecognised text gives an empty Optional.
 */
package com.zenrelix.ascema.patternmatching.internal.operator;

import java.util.Optional;
import java.util.logging.Logger;

public class OperatorFactory {
	private static final Logger LOG = Logger.getLogger(OperatorFactory.class.getName());

	public static Optional<PatternOperator> fromString(String text) {	
		if(text.startsWith(OperatorType.NAND.toString())) {
			return Optional.of(new NandOperator());
		} 
		if(text.startsWith(OperatorType.AND.toString())) {
			return Optional.of(new AndOperator());
		}
		if(text.startsWith(OperatorType.OR.toString())) {
			return Optional.of(new OrOperator());
		} 
		if(text.startsWith(OperatorType.NOT.toString())) {
			return Optional.of(new NotOperator());
		} 
		if(text.startsWith(OperatorType.NEAR.toString())) {
			// NEAR text must split into exactly two colon-separated parts, e.g. "NEAR:5" gives
			// distance 5; a bare "NEAR" or a non-numeric distance yields empty, the latter after
			// logging a warning.
			String[] parts = text.split(":");
			if(parts.length==2) {
				try {
					int distance = Integer.parseInt(parts[1]);
					return Optional.of(new NearOperator(distance));
				}catch(NumberFormatException ex) {
					LOG.warning(ex.getLocalizedMessage());
				}
			}
		} 
		return Optional.empty();
	}
}
