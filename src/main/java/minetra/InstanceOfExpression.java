/*
 * Runs an instance-of test lazily: evaluate returns a boolean result whose effectiveBoolean
 * evaluates the operand. It checks the item count against the stored occurrence code, then tests
 * each item with matchesType against the stored type and optional name. The static accessors
 * expose those fields, and the result class reads them through them.
 */
package minetra;

import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class InstanceOfExpression extends UnaryExpression {

    private short type;
    private short occurrence;
    private ExpandedName qName = null;

    public InstanceOfExpression(ParseLocation info, short type, short occurrence, ExpandedName qName, ExpressionBase operand) {
        super(info, operand);
        this.type = type;
        this.occurrence = occurrence;
        this.qName = qName;
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301, (short) 0);
    }

    public SequenceResult evaluate(QueryContext context, boolean ordered) {
        // Each call returns a new result bound to this expression; the operand is evaluated only
        // when effectiveBoolean is called.
        return new InstanceOfResult(context);
    }

    /**
     * Returns true if the value matches the required type and,
     * when a name is given, that name.
     * A value that unwraps to an Iterator matches if all of its items match.
     */
    public static boolean matchesType(XPathValue value, ExpandedName qName, short requiredType, int line) {
        // The matcher exists only when a name is given. Every case that uses it first tests qName
        // == null, so it is never used when null.
        ExpandedName.Matcher matcher = null;
        if (qName != null) {
            matcher = qName.matcher();
        }

        switch (requiredType) {
        case 500:
            return value.getNodeType() == 1 && ((qName == null) || matcher.matches(value.asNode()));
        case 501:
            return value.getNodeType() == 2 && ((qName == null) || matcher.matches(value.asNode()));
        case 502:
            return value.isNode();
        case 503:
            // A processing instruction matches a name by comparing the name's local part with its
            // target.
            return value.getNodeType() == 7
                    && ((qName == null) || qName.getLocalPart().equals(((ProcessingInstruction) value).getTarget()));
        case 504:
            return value.getNodeType() == 8;
        case 505:
            return value.getNodeType() == 3;
        case 506:
            {
                if (value.getNodeType() != 9)
                    return false;

                // see if the document has one(!) element that matches __qname__
                if (qName == null) return true;
                Node element = null;
                int count = 0;
                // Only element children are counted, so comments or text beside the root do not
                // matter. With children comment and element, the count is 1 and that element is
                // matched by name; a second element child fails at once.
                for (Node child = value.asNode().getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == 1) {

                        // assign it to element, so after the traversal, element will be set to the
                        // element, otherwise it will be null
                        element = child;

                        // increment the count. If more than 1 element, then
                        // no match
                        count++;
                        if (count > 1) {
                            return false;
                        }
                    }
                }

                if (count == 1) {
                    return matcher.matches(element);
                } else {
                    return false;
                }
            }
        case 507:
            return true;
        default:
            {
                // For any other type, a value that unwraps to an Iterator matches only if each
                // item passes isOfType, so an empty iterator matches. Anything else is cast to
                // XPathValue and tested itself.
                Object o = value.unwrap();
                if (o instanceof Iterator) {
                    Iterator it = (Iterator) o;
                    while (it.hasNext()) {
                        XPathValue val = (XPathValue) it.next();
                        if (!val.isOfType(requiredType)) {
                            return false;
                        }
                    }
                    return true;
                } else {
                    return ((XPathValue) o).isOfType(requiredType);
                }
            }
        }
    }

    public static short getOccurrence(InstanceOfExpression expr) {
        return expr.occurrence;
    }

    public static ExpandedName getQName(InstanceOfExpression expr) {
        return expr.qName;
    }

    public static short getType(InstanceOfExpression expr) {
        return expr.type;
    }

    private class InstanceOfResult extends BooleanResult {

        public final InstanceOfExpression owner;

        public InstanceOfResult(QueryContext context) {
            super(context);
            owner = InstanceOfExpression.this;
        }

        public boolean effectiveBoolean() {
            SequenceResult result = null;
            result = owner.operand.evaluate(context, true);

            int count = 0;
            XPathValue value = result.nextValue();

            // An empty operand matches for occurrences 1, 3 and 4 and fails for 0 and 2. With 4,
            // any item at all fails.
            switch (InstanceOfExpression.getOccurrence(owner)) {
            case 1:
            case 3:
                if (value == null)
                    return true;
                break;
            case 0:
            case 2:
                if (value == null)
                    return false;
                break;
            case 4:
                if (value == null)
                    return true;
                return false;
            }

            // Occurrences 0 and 3 allow at most one item; 1 and 2 allow any number. After the
            // first item count is 1; if a second item exists, it is type-checked, count reaches 2
            // and the test returns false.
            boolean noMoreThanOne = ((getOccurrence(owner) == 3) || (getOccurrence(owner) == 0));

            while (value != null) {
                count++;
                // Returns at the first item that fails, so later items of the operand are never
                // read.
                if (!matchesType(value, getQName(owner), getType(owner), owner.getSourceLine())) {
                    return false;
                }
                value = result.nextValue();
                if (noMoreThanOne && count > 1) {
                    return false;
                }
            }
            return true;
        }
    }
}
