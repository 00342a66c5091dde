package minetra;

import org.apache.xmlbeans.XmlOptions;

/**
 * The options with which the engine saves the XML documents that XMLBeans binds.
 */
public final class XmlBeansHelper
{
    private XmlBeansHelper()
    {
    }

    /**
     * Indented output, so that the files stay readable and editable by hand.
     */
    public static XmlOptions getSaveOptions()
    {
        XmlOptions options = new XmlOptions();
        options.setSavePrettyPrint();
        return options;
    }
}
