/*
 * Holds pairs of pattern display name and count. The list is only given capacity for the number of
 * columns and starts empty.
 */
package com.zenrelix.ascema.database;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.endpointcommon.database.DBCol;

import java.util.ArrayList;
import java.util.List;

public class DBConfidenceAdjuster {

	private record PerColumn (String patternDisplayName, long count) {}
	private final List<PerColumn> columnCounts;
	
	public DBConfidenceAdjuster(List<DBCol> cols) {
		columnCounts = new ArrayList<>(cols.size());
	}
	public void incForColumn(List<PatternMatchResult> res, int colNum, long rowNum) {
		
	}
}
