package com.zenrelix.ascema.patternmatching.internal.operator;

/**
 * Names are also the serialized form read back by OperatorFactory, so renaming breaks parsing.
 */
public enum OperatorType{
	NEAR, // i.e. if both patterns return a match and they are close
	AND,
	NAND, // and not
	OR,
	NOT,
}
