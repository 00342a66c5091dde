/*
 * Holds the settings for turning JDBC result-set rows into DOM nodes and the helpers that apply
 * them: row and column names are checked as XML qualified names, with "row" or "column" plus the
 * index used when a name is missing or invalid, and per-column flags decide whether a column is
 * skipped or becomes an attribute. Column indexes are 1-based, as in JDBC. setTargetDocument must
 * run before appendElement or appendText, since both create nodes through the stored document.
 */
package minetra;

import com.minetra.util.interfaces.MinetraExternalDataLoaderIf;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Provides code to generate element and text nodes based on
 * the contents of a <code>ResultSet</code>.
 */
public class ResultSetXmlLoader implements MinetraExternalDataLoaderIf {

    public Document document;
    public Element rootElement;
    public int rowNumber = 1;

    private String rowName;
    public String[] columnNames;
    private boolean[] ignoreColumns;
    private boolean[] column2Attributes;
    public boolean ignoreHeader = false;



    public boolean isValidName(final String name)
    {
        return (XmlNames.isValidQName(name, true));
    }


    public String getRowName()
    {
        // A null or invalid configured name both fall back to "row".
        if (rowName == null) return "row";
        return (isValidName(rowName) ? rowName : "row");
    }

    private String defaultColumnName(final int i)
    {
        return ("column" + i);
    }

    private String columnNameOrDefault(final String name, final int i)
    {
        return (isValidName(name) ? name : defaultColumnName(i));
    }


    public String getColumnName(final int iterationRow)
    {
        String colName;
        // The 1-based index maps to array slot index minus one. With two configured names, index 3
        // falls through to the generated "column3".
        if (columnNames != null && iterationRow <= columnNames.length)
            colName = columnNames[iterationRow - 1];
        else
            colName = defaultColumnName(iterationRow);
        return (columnNameOrDefault(colName, iterationRow));
    }


    public String resolveColumnName(final int i, final ResultSetMetaData rsMetadata)
    {
        String colName;
        // With the header ignored, names come only from the configured array or the generated
        // defaults. Otherwise the metadata name is used only when no array is configured. A
        // failing metadata lookup yields the generated name.
        if (ignoreHeader)
            colName = getColumnName(i);
        else {
            try {
                colName = (columnNames == null ? rsMetadata.getColumnName(i) : getColumnName(i));
            }
            catch (SQLException sqlex) { return (defaultColumnName(i)); }
        }
        // The result is validated again, so an invalid metadata name is also replaced by the
        // generated name.
        return (columnNameOrDefault(colName, i));
    }


    public boolean isIgnoredColumn(final int i)
    {
        final int length = (ignoreColumns == null ? 0 : ignoreColumns.length);
        // A null, empty or too-short array means the column is kept. With a two-entry array, index
        // 3 returns false.
        return (length == 0 || i - 1 >= length ? false : ignoreColumns[i - 1]);
    }

    public boolean isColumnAsAttribute(final int i)
    {
        final int length = (column2Attributes == null ? 0 : column2Attributes.length);
        return (length == 0 || i - 1 >= length ? false : column2Attributes[i - 1]);
    }


    public Element appendElement(final Element parent, final String name)
    {
        final Element elem = document.createElement(name);
        parent.appendChild(elem);
        return (elem);
    }

    public void appendText(final Element parent, final String text)
    {
        final Text textelem = document.createTextNode(text);
        parent.appendChild(textelem);
    }


    public String[] getColumnNames()
    {
        return (columnNames);
    }


    // Implementation of MinetraExternalDataLoaderIf


    public void setTargetDocument(final Document document, final Element element)
    {
        // Both are rejected up front, so the later node-creating calls find a document and a root
        // element to work with.
        if (document == null || element == null)
            throw new IllegalArgumentException("Param 'document' or 'element' is null");
        this.document = document;
        rootElement = element;
    }

    public void setRowName(final String rowName) { this.rowName = rowName; }
    public void setColumnNames(final String[] columnNames) { this.columnNames = columnNames; }
    public void setIgnoreColumns(final boolean[] ignoreColumn) { this.ignoreColumns = ignoreColumn; }
    public void setColumn2Attribute(final boolean[] column2Attribute) { this.column2Attributes = column2Attribute; }

    public void setIgnoreHeader(final boolean ignoreHeader) { this.ignoreHeader = ignoreHeader; }

}
