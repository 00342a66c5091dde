package minetra;

import java.util.ArrayList;
import java.util.List;

/**
 * The value of a variable declared in a query prolog. Its expression is evaluated in the query
 * context that declares it, the first time a value is asked for, and the values read are kept,
 * so every reference sees the same sequence.
 */
public class DeclaredVariable {

    private final ExpressionBase expression;

    private final QueryContext context;

    private final List<XPathValue> values = new ArrayList<XPathValue>();

    private SequenceResult source;

    private boolean complete = false;

    public DeclaredVariable(ExpressionBase expression, QueryContext context) {
        this.expression = expression;
        this.context = context;
    }

    /**
     * The value at the index, or null past the end.
     */
    public XPathValue get(int index) {
        while (values.size() <= index && readNext()) {
        }
        return index < values.size() ? values.get(index) : null;
    }

    /**
     * The number of values; the whole sequence is read.
     */
    public int size() {
        while (readNext()) {
        }
        return values.size();
    }

    private boolean readNext() {
        if (complete) {
            return false;
        }
        if (source == null) {
            source = expression.evaluate(context, true);
        }
        XPathValue value = source.nextValue();
        if (value == null) {
            complete = true;
            return false;
        }
        values.add(value);
        return true;
    }
}
