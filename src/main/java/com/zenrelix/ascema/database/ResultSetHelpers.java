/*
 * Turns JDBC result metadata into DBCol descriptions and single cell values into text. Binary,
 * large-object, XML and array columns get type-specific conversion; every other type goes through
 * getObject. XML cells are parsed and flattened into attribute names, attribute values and text.
 */
package com.zenrelix.ascema.database;

import com.zenrelix.ascema.database.analyse.TableMetadata;
import com.zenrelix.ascema.endpointcommon.database.DBCol;
import com.google.common.io.CharStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ResultSetHelpers {
	private static final Logger LOG = Logger.getLogger(ResultSetHelpers.class.getName());
	
	/**
	 * Every column gets the catalog, name and schema of the given table instead of the per-column
	 * values in the metadata.
	 */
	public static List<DBCol> extractColumns(ResultSetMetaData metadata, TableMetadata table) throws SQLException {
		int columnCount = metadata.getColumnCount();
		List<DBCol> columns = new ArrayList<>();
		for (int i=1; i <= columnCount; i++){
			DBCol c = new DBCol(table.getCatalog(), table.getName(), table.getSchema(), metadata.getColumnClassName(i), metadata.getColumnLabel(i), 
				metadata.getColumnName(i), metadata.getColumnTypeName(i));
			columns.add(c);
		}
		return columns;
	}
	
	/**
	 * Catalog, table and schema are taken from the driver for each column.
	 */
	public static List<DBCol> extractColumns(ResultSetMetaData metadata) throws SQLException {
		int columnCount = metadata.getColumnCount();
		List<DBCol> columns = new ArrayList<>();
		for (int i=1; i <= columnCount; i++){
			DBCol c = new DBCol(metadata.getCatalogName(i), metadata.getTableName(i), metadata.getSchemaName(i), metadata.getColumnClassName(i), metadata.getColumnLabel(i), 
				metadata.getColumnName(i), metadata.getColumnTypeName(i));
			columns.add(c);
		}
		return columns;
	}
	
	/**
	 * Binary and BLOB bytes are decoded as UTF-8, with malformed sequences replaced rather than
	 * rejected. SQL NULL gives "" for the special types, but the default branch turns it into
	 * "null". So a NULL BLOB yields "" while a NULL INTEGER yields "null".
	 */
	public static String convertToString(ResultSet rs, int colNum, int type) throws SQLException {
		try {
			switch (type) {
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY: {
					byte[] bytes = rs.getBytes(colNum);
					if (bytes == null) {
						return "";
					}

					return new String(bytes, StandardCharsets.UTF_8);
				}
				case Types.BLOB: {
					Blob blob = rs.getBlob(colNum);
					if (blob == null) 
						return "";
					InputStream is = blob.getBinaryStream();
					if (is == null) 
						return "";

					return new String(is.readAllBytes(), StandardCharsets.UTF_8);
				}
				case Types.NCLOB: {
					NClob clob = rs.getNClob(colNum);
					if (clob == null) {
						return "";
					}
					Reader reader = clob.getCharacterStream();
					if (reader == null) {
						return "";
					}
					return CharStreams.toString(reader);
				}
				case Types.CLOB: {
					Clob clob = rs.getClob(colNum);
					if (clob == null) {
						return "";
					}
					Reader reader = clob.getCharacterStream();
					if (reader == null) {
						return "";
					}
					return CharStreams.toString(reader);
				}
				case Types.SQLXML: {
					SQLXML xml = rs.getSQLXML(colNum);
					if (xml != null) {
						return parseXML(xml.getString());
					}
					return "";
				}
				case Types.ARRAY: {
					StringBuilder ret = new StringBuilder();
					Array sqlarr = rs.getArray(colNum);
					if (sqlarr == null) {
						return "";
					}
					// Each element is followed by a space, so {1, 2} becomes "1 2 ". A driver that
					// returns a primitive array fails this cast, and the cell becomes "".
					Object[] arr = (Object[]) sqlarr.getArray();
					for (Object obj : arr) {
						ret.append(String.valueOf(obj)).append(" ");
					}
					return ret.toString();
				}
				default: {
					Object object = rs.getObject(colNum);
					return String.valueOf(object);
				}
			}
		} catch (Throwable t) {
			// Any failure, including an Error, is logged and gives "", so one bad cell does not
			// stop the row.
			LOG.warning(t.getMessage());
			return ""; 
		}
	}
	
	/**
	 * Built once and shared by every parseXML call.
	 */
	private static final DocumentBuilderFactory builderFactory = createBuilderFactory();

	// Parser for column data: external entities and DTDs are not loaded
	private static DocumentBuilderFactory createBuilderFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// setFeature throws on a feature the parser does not support. That skips the remaining
			// calls in this block and is only logged.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException ex) {
			LOG.warning(ex.getMessage());
		}
		factory.setXIncludeAware(false);
		return factory;
	}

	private static String parseXML(String xml) {
		StringBuilder ret = new StringBuilder();
		try (InputStream is = new ByteArrayInputStream(xml.getBytes())) {
			DocumentBuilder builder = builderFactory.newDocumentBuilder();

			Document document = builder.parse(is);
			// "*" matches every element in document order, starting from the root.
			NodeList nodeList = document.getElementsByTagName("*");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				short type = node.getNodeType();
				if (type == Node.ELEMENT_NODE) {
					NamedNodeMap attributes = node.getAttributes();
					for (int j = 0; j < attributes.getLength(); j++) {
						Node attr = attributes.item(j);
						ret.append(attr.getNodeName()).append(" ").append(attr.getNodeValue()).append( " ");
					}
				}
				// getTextContent returns the text of all descendants, so nested text repeats: <a
				// x="1">hi<b>yo</b></a> gives "x 1 hiyo yo ". An element whose first child is
				// another element adds no text of its own.
				if (node.hasChildNodes()) {
					Node child = node.getFirstChild();
					if (child.getNodeType() == Node.TEXT_NODE) {
						ret.append(node.getTextContent()).append(" ");
					}
				}
			}
		} catch (ParserConfigurationException | SAXException | IOException ex) {
			// The text gathered so far is returned. That is empty when parse fails, since parsing
			// happens before the loop.
			System.getLogger(ResultSetHelpers.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
		}

		return ret.toString();
	}
}
