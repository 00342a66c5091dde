package com.minetra.util.interfaces;

/**
 * Loads the lines of a CSV file into the target document.
 */
public interface MinetraCSVFileLoaderIf extends MinetraExternalDataLoaderIf {

	public void loadCSVData();

	public void setSeparator(char separator);

	public void setEscape(char escape);

	public void setEnclose(char enclose);

	public void setHeadersIncl(boolean headersIncl);
}
