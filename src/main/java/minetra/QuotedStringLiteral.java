/*
 * Holds the text of a quoted literal and returns it as an XPath string value.
 */
package minetra;

/** Atomic string literal; the surrounding quotes are stripped.
 */
public class QuotedStringLiteral
    extends NodeQueryBase
{
    private String text;

    public QuotedStringLiteral(String literal)
        throws XPathException
    {
        // Input of two characters or fewer gives the empty string; longer input loses its first
        // and last characters.
        if (literal.length() <= 2) {
            text = "";
        } else {
            text = literal.substring(1, literal.length() - 1);
        }
    }

    public XPathObject evaluate()
        throws XPathException
    {
        return new XPathString(text);
    }
}
