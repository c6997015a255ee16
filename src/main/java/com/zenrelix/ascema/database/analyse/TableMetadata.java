package com.zenrelix.ascema.database.analyse;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A table found through the driver's metadata: its catalog, schema and name. Catalog and schema
 * are empty where the database has none.
 */
public class TableMetadata {

	private final String catalog;
	private final String schema;
	private final String name;

	public TableMetadata(String catalog, String schema, String name) {
		// Nulls from the driver become empty strings, so the joins below can drop them.
		this.catalog = catalog == null ? "" : catalog;
		this.schema = schema == null ? "" : schema;
		this.name = name == null ? "" : name;
	}

	/**
	 * The plain tables of the connection's current catalog (views and system tables are left
	 * out).
	 */
	public static List<TableMetadata> listTables(DatabaseMetaData md, String catalog) throws SQLException {
		List<TableMetadata> ret = new ArrayList<>();
		// A null schema pattern does not filter by schema, and "%" matches every table name.
		try (ResultSet rs = md.getTables(catalog, null, "%", new String[]{"TABLE"})) {
			while (rs.next()) {
				ret.add(new TableMetadata(rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME")));
			}
		}
		return ret;
	}

	/**
	 * A SELECT of the whole table, named by schema (or catalog where there is no schema) and name,
	 * each quoted with the driver's identifier quote.
	 */
	public String toSelectAll(DatabaseMetaData md) throws SQLException {
		// Drivers return a space when they do not support quoting, which trim turns into an empty
		// quote.
		String quote = md.getIdentifierQuoteString().trim();
		// With a schema the catalog is left out: catalog C, schema S, table T gives "S"."T"; with
		// no schema, "C"."T".
		String qualifier = schema.isEmpty() ? catalog : schema;
		// A quote inside a name is doubled, so a"b becomes "a""b".
		return "SELECT * FROM " + Stream.of(qualifier, name)
				.filter(s -> !s.isEmpty())
				.map(s -> quote.isEmpty() ? s : quote + s.replace(quote, quote + quote) + quote)
				.collect(Collectors.joining("."));
	}

	/**
	 * Catalog, schema and name joined with dots, leaving out the empty ones.
	 */
	public String getFullName() {
		// Also the rowset key in the search job; for example ("", "APP", "USERS") gives APP.USERS.
		return Stream.of(catalog, schema, name).filter(s -> !s.isEmpty()).collect(Collectors.joining("."));
	}

	public String getCatalog() {
		return catalog;
	}

	public String getSchema() {
		return schema;
	}

	public String getName() {
		return name;
	}
}
