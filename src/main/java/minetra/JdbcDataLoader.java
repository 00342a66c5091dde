package minetra;

import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.MinetraSQLDataLoaderIf;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

/**
 * <p>Implementation of JDBC dataloader.
 * The dataloader will run a query on a database and turn the
 * relational data into XML.</p>
 *
 * <p>Each result row is appended to the target element as a row element.
 * Column values are loaded as children of the row or as attributes
 * of the row. The element/attribute name is set to the column name.
 * Columns can be ignored; NULL values are skipped.</p>
 *
 * <p>Note: spaces in column names may cause problems with for example
 * attributes in XML. Rename the columns in the SQL query using AS
 * e.g. "SELECT [first name] AS firstname...."</p>
 */
public class JdbcDataLoader extends ResultSetXmlLoader implements MinetraSQLDataLoaderIf {
	private String driver;
	private String user;
	private String password;
	private String url;


	/**
	 * <p>Create a new DataLoader.</p>
	 *
	 * The default JDBC driver is the JDBC/ODBC bridge driver.
	 */
	public JdbcDataLoader(String user,String password,String url) {
		// Default driver class. Call setDriver before loadSQLData to use another driver.
		driver = "sun.jdbc.odbc.JdbcOdbcDriver";
		this.user = user;
		this.password = password;
		this.url = url;
	}


	/**
	 * <p>Set the JDBC driver.
	 */
	public void setDriver(String jdbcdriver) {
		driver = jdbcdriver;
	}


	/**
	 * <p>Add the results of an SQL query into the DOM.</p>
	 */
	public void loadSQLData(String select) {
		// Both targets must be set before any connection is opened.
		if (document == null || rootElement == null)
			throw new IllegalArgumentException("Target document or element is null");
		runQuery(driver, user, password, url, select);
	}


	private Connection openConnection(String jdbcDriver,
					  String dbUser,
					  String dbPassword,
					  String dbUrl,
					  String select) {
		try {
			// Get the JDBC driver
			Class clazz = Class.forName(jdbcDriver);
			// Loading the class lets the driver register with DriverManager. Any failure while
			// opening is wrapped as error 2000.
			clazz.newInstance();

		       // Open the connection to the database
			return DriverManager.getConnection(dbUrl, dbUser, dbPassword);
		}
		catch (ClassNotFoundException e) {
			throw new MinetraException(MinetraException.JDBC_CONNECT_ERROR, e);
		}
		catch (SQLException e) {
			throw new MinetraException(MinetraException.JDBC_CONNECT_ERROR, e);
		}
		catch (Exception excp) {
			throw new MinetraException(MinetraException.JDBC_CONNECT_ERROR, excp);
		}
	}


	/**
	 * <p>Collect all data for a single row</p>
	 */
	private void appendRow(ResultSet resultSet, ResultSetMetaData metaData)
		throws SQLException {
		// A row element is always appended, even when every column is skipped, so an all-NULL row
		// gives an empty element.
		Element row = appendElement(rootElement, getRowName());
		int numColumns = metaData.getColumnCount();
		for (int columnIndex = 1; columnIndex <= numColumns; columnIndex++) {
			// getString must come before wasNull, because wasNull reports on the last column read.
			String value = resultSet.getString(columnIndex);
			// if ignored column or NULL value: skip
			if (!isIgnoredColumn(columnIndex) && !resultSet.wasNull()) {
				if (isColumnAsAttribute(columnIndex))
					row.setAttribute(resolveColumnName(columnIndex, metaData), value);
				else
					appendText(appendElement(row, resolveColumnName(columnIndex, metaData)), value);
			}
		}
	}


	/**
	 * <p>Run the query and append one row element per result row</p>
	 */
	private void runQuery(String jdbcDriver,
			      String dbUser,
			      String dbPassword,
			      String dbUrl,
			      String select) {
		Connection connection = openConnection(jdbcDriver, dbUser, dbPassword, dbUrl, select);
		try {
			// The nested finally blocks close the result set, then the statement, then the
			// connection, even on failure. SQL errors become error 2004.
			try {
				Statement statement = connection.createStatement();
				try {
					ResultSet rs = statement.executeQuery(select);
					try {
						ResultSetMetaData metaData = rs.getMetaData();
						while (rs.next())
							appendRow(rs, metaData);
					}
					finally {
						rs.close();
					}
				}
				finally  {
					statement.close();
				}
			}
			catch (SQLException sqlex) {
				throw new MinetraException(MinetraException.LOAD_ERROR, sqlex);
			}
		}
		finally {
			try {
				// A failure on close is also thrown as 2004, and it replaces any exception still
				// propagating from the query.
				connection.close();
			}
			catch (SQLException sqlex) {
				throw new MinetraException(MinetraException.LOAD_ERROR, sqlex);
			}
		}
	}
}
