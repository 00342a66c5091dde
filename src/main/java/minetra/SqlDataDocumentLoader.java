package minetra;

import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.MinetraSqlLoaderIf;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * An <code>MinetraSqlLoaderIf</code> implementation that loads data into a new DOM document,
 * either from the result of a SQL statement executed over JDBC, or from a CSV file.<p>
 * 
 * The root element of the created document is named after the given document name,
 * or <code>document</code> if no name is given.<p>
 * 
 * The <code>mode</code> argument of the overloaded methods selects the header handling:
 * 0 keeps the header, 1 ignores it; any other value leaves the loader's default.
 */
@Deprecated
public class SqlDataDocumentLoader implements MinetraSqlLoaderIf {
	
	/**
	 * Create an empty document to be used for loading.
	 * 
	 * @return The created document object.
	 */
	private Document createEmptyDocument(DOMImplementation impl, String documentName) {
		// A null or empty name falls back to "document". For example, "" gives a root element
		// named document.
		String docElem = ((documentName == null) || documentName.equals(""))
							? "document" : documentName;
		// No doctype is attached, since null is passed.
		return impl.createDocument("", docElem, null);
	}


	/**
	 * Create a loader for importing the result of a SQL statement into XML.
	 * 
	 * @param jdbcdriver	The drivername for the database (not used)
	 * @param user			The username for the database
	 * @param password		The password for the database
	 * @param url			The url for the database
	 * @return				The loader engine
	 */
	private JdbcDataLoader createJdbcLoader(String jdbcdriver, String user, String password, String url) {
		// The loader takes user, password and url; the driver name is set on it.
		JdbcDataLoader loader = new JdbcDataLoader(user, password, url);
		loader.setDriver(jdbcdriver);
		return loader;
	}

	/**
	 * Open an input stream and create a CsvLoader for reading a csv file.<p>
	 * 
	 * @param file	The filename of the csv file
	 * @return		The loader reading the opened file
	 * @throws MinetraException if the file cannot be found
	 */
	private CsvLoader openCsvLoader(String file) throws MinetraException {
    FileInputStream input = null;
		try {
			input = new FileInputStream(file);
		}
		catch(FileNotFoundException e) {
			// A missing file is reported as MinetraException 902 with the file name, so callers
			// handle only MinetraException here.
			throw new MinetraException(MinetraException.FILE_NOT_FOUND, file);
		}
		// The open stream is handed to the loader, and nothing in this method closes it.
		return new CsvLoader(input);
	}

	
	/**
	 * Load the SQL data into a new document.<p>
	 * 
	 * @param loader		The loader engine
	 * @param domImpl		The DOMImplementation used to create the document
	 * @param documentName	The name of the root element
	 * @param select	 	The sql statement
	 */
	private Document loadSqlRows(JdbcDataLoader loader, DOMImplementation domImpl, String documentName, String select) {
		Document doc = createEmptyDocument(domImpl, documentName);
		// The root element becomes the target before loadSQLData runs, since the statement
		// executes inside that call.
		loader.setTargetDocument(doc, doc.getDocumentElement());
		// The statement runs only here, after the public overloads have applied all their loader
		// options.
		loader.loadSQLData(select);
		return doc;
	}


	/**
	 * Load the CSV data into a new document.
	 * 
	 * @param loader		The loader engine
	 * @param domImpl		The DOMImplementation used to create the document
	 * @param documentName	The name of the root element
	 */
	 private Document loadCsvRows(CsvLoader loader, DOMImplementation domImpl, String documentName) {
		Document doc = createEmptyDocument(domImpl, documentName);
		// As with SQL loading, the target is set before loadCSVData reads the file.
		loader.setTargetDocument(doc, doc.getDocumentElement());
		loader.loadCSVData();
		return doc;
	}


	// ---------------------
	// API 
	// ---------------------


	/**
	 * Load data from a sql statement into a new document.<p>
	 * @param docCreator	The DOMImplementation used to create the document
	 * @param jdbcdriver	The drivername for the database
	 * @param user			The username for the database
	 * @param password		The password for the database
	 * @param url			The url for the database
	 * @param select	 	The sql statement
	 */
	public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password, String url,
	 		String select)
	 		throws MinetraException {
	 	JdbcDataLoader loader = createJdbcLoader(jdbcdriver, user, password, url);
	 	// No document name is passed, so the root element is named document, and header handling
	 	// stays at the loader default.
	 	return loadSqlRows(loader, docCreator, null, select);
	}

	
	/**
	* Load data from a sql statement into a new document.<p>
	* @param docCreator	The DOMImplementation used to create the document
	* @param jdbcdriver	The drivername for the database
	* @param user		The username for the database
	* @param password	The password for the database
	* @param url		The url for the database
	* @param select		The sql statement
	* @param documentName	The name of the root element
	* @param mode		0 keeps the header, 1 ignores it
	*/
	public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password, String url,
				String select, String documentName, int mode)
				throws MinetraException {
		JdbcDataLoader loader = createJdbcLoader(jdbcdriver, user, password, url);
			// Modes other than 0 and 1 match no case and keep the loader's header default. For
			// example, mode 2 changes nothing.
			switch(mode) {
				case 0:	loader.setIgnoreHeader(false); 
						break;
				case 1:	loader.setIgnoreHeader(true); 
						break;
			}
		// Every option must be set before this call, because the statement executes inside it.
		return loadSqlRows(loader, docCreator, documentName, select);
	}
 

	/**
	 * Overloaded loadSqlData method that also sets the row element name of the loader.<p>
	 * 
	 * @param docCreator	The DOMImplementation used to create the document
	 * @param jdbcdriver	The drivername for the database
	 * @param user			The username for the database
	 * @param password		The password for the database
	 * @param url			The url for the database
	 * @param select	 	The sql statement
	 * @param documentName	The name of the root element
	 * @param mode			0 keeps the header, 1 ignores it
	 * @param rowElementName The element name for a row
	 */
	public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password, String url,
			String select, String documentName, int mode, String rowElementName)
	 		throws MinetraException {
	 	JdbcDataLoader loader = createJdbcLoader(jdbcdriver, user, password, url);
	 		switch(mode) {
				case 0:	loader.setIgnoreHeader(false); 
						break;
				case 1:	loader.setIgnoreHeader(true); 
						break;
			}
		loader.setRowName(rowElementName);
		return loadSqlRows(loader, docCreator, documentName, select);
	}


	/**
	 * Overloaded loadSqlData method that also sets the row element name, the column names
	 * and the ignored columns of the loader.<p>
	 * 
	 * @param docCreator	The DOMImplementation used to create the document
	 * @param jdbcdriver	The drivername for the database
	 * @param user			The username for the database
	 * @param password		The password for the database
	 * @param url			The url for the database
	 * @param select	 	The sql statement
	 * @param documentName	The name of the root element
	 * @param mode			0 keeps the header, 1 ignores it
	 * @param rowElementName The element name for a row
	 * @param colElementNames	a string array of the column names to be used
	 * @param colIgnore	a boolean array indicating which columns to ignore
	 */
	public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password, String url,
			String select, String documentName, int mode, String rowElementName, String[] colElementNames, boolean[] colIgnore)
	 		throws MinetraException {
	 	JdbcDataLoader loader = createJdbcLoader(jdbcdriver, user, password, url);
	 		switch(mode) {
				case 0:	loader.setIgnoreHeader(false); 
						break;
				case 1:	loader.setIgnoreHeader(true); 
						break;
			}
		loader.setRowName(rowElementName);
		// The arrays are handed over by reference, with no length check against the result's
		// columns.
		loader.setColumnNames(colElementNames);
		loader.setIgnoreColumns(colIgnore);
		return loadSqlRows(loader, docCreator, documentName, select);
	}


	/**
	 * Overloaded loadSqlData method that also sets the row element name, the column names,
	 * the ignored columns and the columns to be stored as attributes.<p>
	 * 
	 * @param docCreator	The DOMImplementation used to create the document
	 * @param jdbcdriver	The drivername for the database
	 * @param user			The username for the database
	 * @param password		The password for the database
	 * @param url			The url for the database
	 * @param select	 	The sql statement
	 * @param documentName	The name of the root element
	 * @param mode			0 keeps the header, 1 ignores it
	 * @param rowElementName The element name for a row
	 * @param colElementNames	a string array of the column names to be used
	 * @param colIgnore	a boolean array indicating which columns to ignore
	 * @param col2Attr		a boolean array indicating which columns to process as an attribute
	 */
	public Document loadSqlData(DOMImplementation docCreator, String jdbcdriver, String user, String password, String url,
			String select, String documentName, int mode, String rowElementName, String[] colElementNames, boolean[] colIgnore, boolean[] col2Attr)
	 		throws MinetraException {
	 	JdbcDataLoader loader = createJdbcLoader(jdbcdriver, user, password, url);
	 		switch(mode) {
				case 0:	loader.setIgnoreHeader(false); 
						break;
				case 1:	loader.setIgnoreHeader(true); 
						break;
			}
		loader.setRowName(rowElementName);
		loader.setColumnNames(colElementNames);
		loader.setIgnoreColumns(colIgnore);
		// col2Attr is passed through like the other arrays. All column settings must be in place
		// before loadSqlRows.
		loader.setColumn2Attribute(col2Attr);
		return loadSqlRows(loader, docCreator, documentName, select);
	}
	

	// --- csv data loading --- 

	/**
	 * Load data from a csv file into a new document.
	 * 
	 * @param docCreator	The DOMImplementation used to create the document
	 * @param filename		The csv file
	 * @param separator		The field separator
	 * @param escape		The escape character
	 * @param enclose		The character enclosing field values
	 * @param headersIncl	Whether the file starts with a header line
	 * @param documentName	The name of the root element
	 */
	public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape, char enclose,
			boolean headersIncl, String documentName)
	 		throws MinetraException {
		// A missing file fails here with error 902, before any separator or header option is
		// applied.
		CsvLoader loader = openCsvLoader(filename);
		loader.setSeparator(separator);
		loader.setEscape(escape);
		loader.setEnclose(enclose);
		// headersIncl states whether the file has a header line. Keeping or ignoring that header
		// is set separately through mode in the other overloads.
		loader.setHeadersIncl(headersIncl);
		return loadCsvRows(loader, docCreator, documentName);
	}


	/**
	 * Overloaded csv loadSqlData method that also accepts a mode:
	 * 0 keeps the header, 1 ignores it.
	 */
	public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape, char enclose,
			boolean headersIncl, String documentName, int mode)
	 		throws MinetraException {
	 	CsvLoader loader = openCsvLoader(filename);
		loader.setSeparator(separator);
		loader.setEscape(escape);
		loader.setEnclose(enclose);
		loader.setHeadersIncl(headersIncl);
		// As in the SQL overloads, only 0 and 1 change the header setting.
		switch(mode) {
			case 0:	loader.setIgnoreHeader(false); 
					break;
			case 1:	loader.setIgnoreHeader(true); 
					break;
		}
		// The file is read inside loadCsvRows, so every reader option is set before it.
		return loadCsvRows(loader, docCreator, documentName);
	}

	
	/**
	 * Overloaded csv loadSqlData method that also sets the row element name.<p>
	 * 
	 * @param	documentName The name of the root element
	 * @param	mode 0 keeps the header, 1 ignores it
	 * @param	rowElementName The name of the document rows
	 */
	public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape, char enclose,
			boolean headersIncl, String documentName, int mode, String rowElementName)
	 		throws MinetraException {
	 	CsvLoader loader = openCsvLoader(filename);
		loader.setSeparator(separator);
		loader.setEscape(escape);
		loader.setEnclose(enclose);
		loader.setHeadersIncl(headersIncl);
		switch(mode) {
			case 0:	loader.setIgnoreHeader(false); 
					break;
			case 1:	loader.setIgnoreHeader(true); 
					break;
		}
		loader.setRowName(rowElementName);
	  return loadCsvRows(loader, docCreator, documentName);
	}


	/**
	 * Overloaded csv loadSqlData method that also sets the row element name,
	 * the column names and the ignored columns.
	 * 
	 * @param	documentName The name of the root element
	 * @param	mode 0 keeps the header, 1 ignores it
	 * @param	rowElementName The name of the document rows
	 * @param	colElementNames	a string array of the column names to be used
	 * @param	colIgnore a boolean array indicating which columns to ignore
	 */
	public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape, char enclose,
			boolean headersIncl, String documentName, int mode, String rowElementName, String[] colElementNames, boolean[] colIgnore)
	 		throws MinetraException {
	 	CsvLoader loader = openCsvLoader(filename);
		loader.setSeparator(separator);
		loader.setEscape(escape);
		loader.setEnclose(enclose);
		loader.setHeadersIncl(headersIncl);
		switch(mode) {
			case 0:	loader.setIgnoreHeader(false); 
					break;
			case 1:	loader.setIgnoreHeader(true); 
					break;
		}
		loader.setRowName(rowElementName);
		// The column arrays go to the loader by reference, unchecked against the file's column
		// count.
		loader.setColumnNames(colElementNames);
		loader.setIgnoreColumns(colIgnore);
	  return loadCsvRows(loader, docCreator, documentName);
	}


	/**
	 * Overloaded csv loadSqlData method that also sets the row element name, the column names,
	 * the ignored columns and the columns to be stored as attributes.<p>
	 * 
	 * @param docCreator	The DOMImplementation used to create the document
	 * @param filename		The csv file
	 * @param documentName	The name of the root element
	 * @param mode			0 keeps the header, 1 ignores it
	 * @param rowElementName The element name for a row
	 * @param colElementNames	a string array of the column names to be used
	 * @param colIgnore	a boolean array indicating which columns to ignore
	 * @param col2Attr a boolean array indicating which columns to process as an attribute
	 */
	public Document loadSqlData(DOMImplementation docCreator, String filename, char separator, char escape, char enclose,
			boolean headersIncl, String documentName, int mode, String rowElementName, String[] colElementNames, boolean[] colIgnore, boolean[] col2Attr)
	 		throws MinetraException {
	 	CsvLoader loader = openCsvLoader(filename);
		loader.setSeparator(separator);
		loader.setEscape(escape);
		loader.setEnclose(enclose);
		loader.setHeadersIncl(headersIncl);
		switch(mode) {
			case 0:	loader.setIgnoreHeader(false); 
					break;
			case 1:	loader.setIgnoreHeader(true); 
					break;
		}
		loader.setRowName(rowElementName);
		// The attribute array is passed the same way, unchecked against the column count.
		loader.setColumnNames(colElementNames);
		loader.setIgnoreColumns(colIgnore);
		loader.setColumn2Attribute(col2Attr);
		return loadCsvRows(loader, docCreator, documentName);
	}


}
