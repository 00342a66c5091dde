package com.minetra.util.interfaces;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Loads rows of outside data into a document: each row becomes an element under the target
 * element, and each column a child element or an attribute of it.
 */
public interface MinetraExternalDataLoaderIf {

	public void setTargetDocument(Document document, Element element);

	public void setRowName(String rowName);

	public void setColumnNames(String[] columnNames);

	public void setIgnoreColumns(boolean[] ignoreColumn);

	public void setColumn2Attribute(boolean[] column2Attribute);

	public void setIgnoreHeader(boolean ignoreHeader);
}
