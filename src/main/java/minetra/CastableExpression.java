/*
 * Reports, as a boolean, whether the operand's value can be cast to a named type. It tries the
 * same check that a cast runs and treats a value error as false. The type code is looked up once,
 * in the constructor, so an unknown type name fails when the expression is built rather than at
 * each evaluation.
 */
package minetra;

import com.minetra.error.MinetraException;

/**
 * the castable as expression evaluates its child, checks if it can be cast
 * to the type given after the 'as' and returns true or false accordingly.
 */
public class CastableExpression extends UnaryExpression {
    private final ExpandedName typeName;
    private final NamespaceBindings.Scope scope;
    private final short typeCode;
    private final boolean acceptEmpty;

    public CastableExpression(ParseLocation info, ExpandedName typeName, NamespaceBindings.Scope scope, ExpressionBase operand, boolean optional) {
        super(info, operand);
        this.typeName = typeName;
        this.scope = scope;
        this.acceptEmpty = optional;
        // typeCodeOf gives -1 for a name it does not know, and the check below turns that into a
        // value error that names the line.
        this.typeCode = SimpleValue.typeCodeOf(typeName);
        
        if (typeCode == -1) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + getLineNumber() + ": unknown type \"" + typeName.getLocalPart() + "\" in cast");
        }
    }

    public SequenceResult evaluate(QueryContext context, boolean ordered) {
        
        SequenceResult res = operand.evaluate(context, ordered); 
        // Only the first item is checked; an empty operand is castable only when the type was
        // marked optional.
        XPathValue val = res.getValue();
        if(val == null) {
            if(acceptEmpty)
                return new SingleValueResult(BooleanValue.valueOf(true));
            else
                return new SingleValueResult(BooleanValue.valueOf(false));
        }
        
        try {
            CastExpression.checkCast(val, typeCode, scope, typeName, getLineNumber());
            return new SingleValueResult(BooleanValue.valueOf(true));
        } catch(MinetraException e) {
            // Only a value error means not castable; any other error from checkCast is rethrown so
            // real failures still surface.
            if(e.getErrorCode() == MinetraException.XQUERY_ERROR_VALUE)
                return new SingleValueResult(BooleanValue.valueOf(false));
            else
                throw e;
        }
    }    
    
    public SequenceTypeInfo getSignature() {        
        return new SequenceTypeInfo((short) 301, (short) 0);        
    }
}
