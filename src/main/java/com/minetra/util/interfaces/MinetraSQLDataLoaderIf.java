package com.minetra.util.interfaces;

/**
 * Loads the rows of an SQL query on a JDBC connection into the target document.
 */
public interface MinetraSQLDataLoaderIf extends MinetraExternalDataLoaderIf {

	public void setDriver(String jdbcdriver);

	public void loadSQLData(String select);
}
