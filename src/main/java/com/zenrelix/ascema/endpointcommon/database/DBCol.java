package com.zenrelix.ascema.endpointcommon.database;

/**
 * Metadata about a column in a ResultSet (SQL-generated table of data).
 * 
 */
public record DBCol(
        String catalogName,
        String tableName,
        String schemaName,
        String className,
        String label,
        String name,
        String typeName) {

}
