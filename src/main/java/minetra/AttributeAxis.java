package minetra;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The attribute axis with a name test: the attributes of the operand's element nodes whose name
 * the test matches, element by element in the operand's order.
 */
public class AttributeAxis extends UnaryExpression {

    private final ExpandedName nameTest;

    public AttributeAxis(ParseLocation info, ExpandedName nameTest, ExpressionBase operand) {
        super(info, operand);
        this.nameTest = nameTest;
    }

    public SequenceTypeInfo resultType() {
        return new SequenceTypeInfo((short) 350, (short) 1);
    }

    public SequenceResult evaluate(QueryContext context, boolean ordered) {
        return new AttributeAxisResult(context, ordered);
    }

    private class AttributeAxisResult extends SequenceResult {

        private final SequenceResult source;

        private final ExpandedName.Matcher matcher = nameTest.matcher();

        private NamedNodeMap attributes;

        private int index;

        public AttributeAxisResult(QueryContext context, boolean ordered) {
            super(context);
            source = operand.evaluate(context, ordered);
        }

        public XPathValue nextValue() {
            while (true) {
                if (attributes != null) {
                    while (index < attributes.getLength()) {
                        Node attribute = attributes.item(index++);
                        if (matcher.matchesAttribute(attribute)) {
                            return (XPathValue) attribute;
                        }
                    }
                    attributes = null;
                }
                XPathValue item = source.nextValue();
                if (item == null) {
                    return null;
                }
                // Only elements have attributes, so another node contributes nothing; an atomic
                // value has no node and is a type error, as on the other axes.
                attributes = item.asNode().getAttributes();
                index = 0;
            }
        }

        public int getFlags() {
            return source.getFlags();
        }
    }
}
