/*
 * Wraps a DOM notation as a simple value whose text is the notation's node name. It reports type
 * code 333 and converts to itself as a notation. It refuses string conversion and compares by name
 * only with other values coded 333.
 */
package minetra;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

import org.w3c.dom.Notation;

/**
 * An attribute value of type notation
 */

public class NotationValue extends SimpleValue {
    private Notation n;

    public NotationValue(Notation n) {
        this.n = n;
    }
    
    public short getNodeType() {
        return 333;
    }

    public short getTypeCode3() {
        return 333;
    }

    public NotationValue asNotation() {
        return this;
    }
    
    public String asString() {
        // Throws instead of falling back to toString(), so callers wanting the name must use
        // toString() or asNotation().
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, 
            "Simple value \"" + this.toString() + " (" + this.getTypeName()+")" +
            "\" is not a string");
    }


    public String toString() {
        return n.getNodeName();
    }
    
    /**
     * Compares notation names, and only with other type 333 values. Any other type throws instead
     * of returning false.
     */
    public boolean equalTo(XPathValue otherValue, Collator collator) {
        short type = otherValue.getTypeCode3();
        if (type == 333) {
            String s1 = this.toString();
            // The other value's toString() is compared exactly, so two notations are equal only
            // when their node names match character for character. The collator is not used.
            String s2 = otherValue.toString();
            return s1.equals(s2);
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
            "Comparison on uncomparable types " + this.getTypeName()
                + " and " + otherValue.getTypeName());
    }
 
    public String getTypeName() {
        return "xs:NOTATION";
    }

}
