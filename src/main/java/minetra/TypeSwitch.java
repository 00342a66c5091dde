package minetra;

import java.util.ArrayList;
import java.util.List;

/**
 * A typeswitch expression. The operand is evaluated once; the first case whose sequence type the
 * operand's value matches gives the result, else the default expression does. A case or default
 * that names a variable sees the operand's value bound to it.
 */
public class TypeSwitch extends ExpressionBase {

    private ExpressionBase expr;

    private final List<TypeSwitchCase> cases = new ArrayList<TypeSwitchCase>();

    private int varAddress = -1;

    private ExpressionBase defaultExpr;

    public TypeSwitch(ParseLocation info) {
        super(info);
    }

    public void setExpr(ExpressionBase expr) {
        this.expr = expr;
    }

    public void addCase(TypeSwitchCase spec) {
        cases.add(spec);
    }

    /**
     * The address of the default clause's variable.
     */
    public void setVarAddress(int varAddress) {
        this.varAddress = varAddress;
    }

    public void setDefaultExpr(ExpressionBase defaultExpr) {
        this.defaultExpr = defaultExpr;
    }

    public SequenceResult evaluate(QueryContext context, boolean ordered) {
        SequenceResult operand = expr.evaluate(context, true);
        List<XPathValue> values = new ArrayList<XPathValue>();
        for (XPathValue v = operand.nextValue(); v != null; v = operand.nextValue()) {
            values.add(v);
        }
        Binding value = new Binding();
        value.setContents(values);
        value.setProperties(operand.getFlags());
        for (TypeSwitchCase spec : cases) {
            if (matches(values, spec.getQName(), spec.getType(), spec.getOccurrence())) {
                if (spec.getVarAddress() != -1) {
                    context.setVariable(spec.getVarAddress(), value);
                }
                return spec.getExpr().evaluate(context, ordered);
            }
        }
        if (varAddress != -1) {
            context.setVariable(varAddress, value);
        }
        return defaultExpr.evaluate(context, ordered);
    }

    /**
     * Whether the values match a sequence type, by the occurrence codes of instance of: 0 exactly
     * one, 1 any number, 2 one or more, 3 at most one, 4 the empty sequence.
     */
    private boolean matches(List<XPathValue> values, ExpandedName qName, short type, short occurrence) {
        int count = values.size();
        switch (occurrence) {
        case 0:
            if (count != 1)
                return false;
            break;
        case 2:
            if (count == 0)
                return false;
            break;
        case 3:
            if (count > 1)
                return false;
            break;
        case 4:
            return count == 0;
        }
        for (XPathValue v : values) {
            if (!InstanceOfExpression.matchesType(v, qName, type, getLine())) {
                return false;
            }
        }
        return true;
    }
}
