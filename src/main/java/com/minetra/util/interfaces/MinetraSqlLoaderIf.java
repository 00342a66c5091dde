/*
 * Builds a DOM document through the given DOMImplementation, either from the rows of a JDBC query
 * or from the lines of a CSV file. Each source has five overloads, and each one adds options after
 * the last: a document name and mode, a row element name, column names and ignore flags, and
 * finally column-to-attribute flags.
 */
package com.minetra.util.interfaces;

import com.minetra.error.MinetraException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * Makes a document from the rows of an SQL query or of a CSV file. Where a mode is given, 0 keeps
 * the header and 1 ignores it.
 */
public interface MinetraSqlLoaderIf {

	/**
	 * Shortest JDBC form: jdbcdriver, user, password and url describe the connection, and select
	 * is the query whose rows become elements.
	 */
	public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password,
			String url, String select) throws MinetraException;

	public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password,
			String url, String select, String documentName, int mode) throws MinetraException;

	public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password,
			String url, String select, String documentName, int mode, String rowElementName) throws MinetraException;

	/**
	 * colElementNames and colIgnore hold one entry per column, giving its element name and whether
	 * it is left out.
	 */
	public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password,
			String url, String select, String documentName, int mode, String rowElementName,
			String[] colElementNames, boolean[] colIgnore) throws MinetraException;

	/**
	 * col2Attr holds one flag per column, telling whether it becomes an attribute of the row
	 * element instead of a child element.
	 */
	public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password,
			String url, String select, String documentName, int mode, String rowElementName,
			String[] colElementNames, boolean[] colIgnore, boolean[] col2Attr) throws MinetraException;

	/**
	 * CSV form: separator, escape and enclose are the field characters, and headersIncl tells
	 * whether the file holds a header line.
	 */
	public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape,
			char enclose, boolean headersIncl, String documentName) throws MinetraException;

	public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape,
			char enclose, boolean headersIncl, String documentName, int mode) throws MinetraException;

	public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape,
			char enclose, boolean headersIncl, String documentName, int mode, String rowElementName)
			throws MinetraException;

	/**
	 * The same column options as in the JDBC overloads, applied to the CSV fields.
	 */
	public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape,
			char enclose, boolean headersIncl, String documentName, int mode, String rowElementName,
			String[] colElementNames, boolean[] colIgnore) throws MinetraException;

	public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape,
			char enclose, boolean headersIncl, String documentName, int mode, String rowElementName,
			String[] colElementNames, boolean[] colIgnore, boolean[] col2Attr) throws MinetraException;
}
