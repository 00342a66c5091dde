/*
 * Wraps a URI string as an XPath value. asString gives the text with whitespace escaped and
 * toString gives the raw text. compareWith compares string forms and drives every equality and
 * ordering test.
 */
package minetra;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

public class AnyUriValue extends SimpleValue{

    public String value;

    public AnyUriValue(String v) {
        value = v;
    }

    public short getNodeType() {
        return 331;
    }

    /**
     * Each whitespace character becomes three characters, for example "a b" becomes "a%20b", so
     * the buffer may grow past its starting size.
     */
    public String asString() {
        //whitespace characters in the uri value are escaped as %20
        StringBuffer result = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isWhitespace(c)) {
                result.append("%20");
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    public String toString() {
        return value;
    }

    public short getNodeKind() {
        return 318;
    }

    public short getModelType() {
        return 331;
    }

    public AnyUriValue asAnyUri()
    {
        return this;
    }

    public AnySimpleTypeValue asAnySimpleTypeValue() {
        return new AnySimpleTypeValue(value.toString());
    }

    /**
     * The other operand is read through asString when its model type is 318 or 347. When it is
     * 331, the model type this class reports, its raw field is read instead, so its whitespace
     * stays unescaped while this side's is escaped. Any other type throws. With a null collator
     * the order is String.compareTo order.
     */
    public int compareWith(XPathValue v, Collator collator) {
        String s1;
        short modeltype = v.getModelType();

        if (modeltype == 318 || modeltype == 347) {
            s1 = v.asString();
        } else if (modeltype == 331) {
            s1 = ((AnyUriValue)v).value;
        } else {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                                     "Comparison on uncomparable types " + getTypeName() + " and " + v.getTypeName());
        }
        String s2 = this.asString();
        if (collator == null) {
            return s2.compareTo(s1);
        } else {
            return collator.compare(s2, s1);
        }
    }

    public boolean equalTo(XPathValue other, Collator collator) {
        return (compareWith(other, collator) == 0);
    }

    public String getTypeName() {
	    return "xs:anyURI";
	}

    public boolean notLessThan(XPathValue other, Collator collator)
    {
        return (compareWith(other, collator) >= 0);
    }

    public boolean greaterThan(XPathValue other, Collator collator)
    {
        return (compareWith(other, collator) > 0);
    }

}
