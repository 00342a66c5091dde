package minetra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The comparisons of XPath 1.0 values, shared by the value classes (each hands the original left
 * operand first) and by the expressions. A node-set compares true when one of its nodes does; = and
 * != on other values compare as booleans when either side is a boolean, else as numbers when either
 * side is a number, else as strings; the order comparisons always compare numbers.
 */
public abstract class ComparisonOperators {

    private static final int EQUAL = 0;
    private static final int LESS = 1;
    private static final int LESS_OR_EQUAL = 2;
    private static final int GREATER = 3;
    private static final int GREATER_OR_EQUAL = 4;
    private static final int NOT_EQUAL = 5;

    public static boolean equal(XPathObject left, XPathObject right) throws XPathException {
        return compare(left, right, EQUAL);
    }

    public static boolean lessThan(XPathObject left, XPathObject right) throws XPathException {
        return compare(left, right, LESS);
    }

    public static boolean lessOrEqual(XPathObject left, XPathObject right) throws XPathException {
        return compare(left, right, LESS_OR_EQUAL);
    }

    public static boolean greaterThan(XPathObject left, XPathObject right) throws XPathException {
        return compare(left, right, GREATER);
    }

    public static boolean greaterOrEqual(XPathObject left, XPathObject right) throws XPathException {
        return compare(left, right, GREATER_OR_EQUAL);
    }

    public static boolean notEqual(XPathObject left, XPathObject right) throws XPathException {
        return compare(left, right, NOT_EQUAL);
    }

    private static boolean compare(XPathObject left, XPathObject right, int op) throws XPathException {
        boolean leftNodes = left instanceof NodeSetValue;
        boolean rightNodes = right instanceof NodeSetValue;
        if (leftNodes && right instanceof BooleanObject) {
            return compareAtoms(new BooleanObject(left.toBoolean()), right, op);
        }
        if (rightNodes && left instanceof BooleanObject) {
            return compareAtoms(left, new BooleanObject(right.toBoolean()), op);
        }
        if (leftNodes || rightNodes) {
            List<XPathObject> lefts = leftNodes ? nodeStrings(left) : Collections.singletonList(left);
            List<XPathObject> rights = rightNodes ? nodeStrings(right) : Collections.singletonList(right);
            for (XPathObject l : lefts) {
                for (XPathObject r : rights) {
                    if (compareAtoms(l, r, op)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return compareAtoms(left, right, op);
    }

    private static boolean compareAtoms(XPathObject left, XPathObject right, int op) throws XPathException {
        if (op == NOT_EQUAL) {
            return !compareAtoms(left, right, EQUAL);
        }
        if (op == EQUAL) {
            if (left instanceof BooleanObject || right instanceof BooleanObject) {
                return left.toBoolean() == right.toBoolean();
            }
            if (left instanceof NumberValue || right instanceof NumberValue) {
                return left.toNumber() == right.toNumber();
            }
            return left.toStringValue().equals(right.toStringValue());
        }
        double l = left.toNumber();
        double r = right.toNumber();
        switch (op) {
        case LESS:
            return l < r;
        case LESS_OR_EQUAL:
            return l <= r;
        case GREATER:
            return l > r;
        default:
            return l >= r;
        }
    }

    /**
     * number() of a node: its string value read as a number, NaN when it is none.
     */
    public double nodeToNumber(MinetraNode node) throws XPathException {
        return new XPathString(((XPathValue) node).asString()).toNumber();
    }

    public double numericValueOf(MinetraNode node) throws XPathException {
        return nodeToNumber(node);
    }

    /**
     * normalize-space(): leading and trailing whitespace dropped, inner runs made one space.
     */
    public String processString(String s) {
        StringBuffer result = new StringBuffer(s.length());
        boolean pendingSpace = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                pendingSpace = result.length() > 0;
            } else {
                if (pendingSpace) {
                    result.append(' ');
                    pendingSpace = false;
                }
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * The string values of the nodes of a node-set, each as a string value.
     */
    private static List<XPathObject> nodeStrings(XPathObject nodes) throws XPathException {
        List<XPathObject> result = new ArrayList<XPathObject>();
        NodeIteratorBase iterator = nodes.toSequence();
        for (MinetraNode node = iterator.firstMatch(); node != null; node = iterator.nextNode()) {
            result.add(new XPathString(((XPathValue) node).asString()));
        }
        return result;
    }
}
