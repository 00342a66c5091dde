/*
 * Returns the number of Unicode code points in its single argument, counted with ICU's UTF16, so a
 * surrogate pair counts as one. A null argument gives 0 instead of propagating null.
 */
package minetra;

import com.ibm.icu.text.UTF16;

public class StringLengthFunction extends AbstractFunction
{
    public boolean acceptsArgCount(int nargs) {
        return (nargs == 1);
    }
    
    public XPathValue evaluate(ParseLocation info, QueryContext context, 
            XPathValue[] args) {
        if (args[0] == null)
            return new IntegerValue(0L);

        return new IntegerValue(UTF16.countCodePoint(args[0].asString()));
    }
    
    public boolean isNullPropagating()
    {
        return false;
    }
    
    public SequenceTypeInfo
    getSignature() {
        return new SequenceTypeInfo((short) 305, (short) 0);     
    }
}
