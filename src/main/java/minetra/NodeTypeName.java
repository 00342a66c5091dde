package minetra;

import com.minetra.error.MinetraException;

import org.w3c.dom.Node;

/**
 * fn:node-kind: the kind of a node as a string ("document", "element", "attribute", "text",
 * "namespace", "processing-instruction" or "comment"); a library (type 201) counts as a document,
 * as in fn:base-uri.
 */
public class NodeTypeName extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        if (!args[0].isNode()) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "invalid argument to function node-kind: should be a node, not "
                + args[0].getTypeName());
        }
        switch (args[0].getNodeType()) {
            case Node.DOCUMENT_NODE:
            case 201:
                return new StringValue("document");
            case Node.ELEMENT_NODE:
                return new StringValue("element");
            case Node.ATTRIBUTE_NODE:
                return new StringValue("attribute");
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                return new StringValue("text");
            case 202:
                return new StringValue("namespace");
            case Node.PROCESSING_INSTRUCTION_NODE:
                return new StringValue("processing-instruction");
            case Node.COMMENT_NODE:
                return new StringValue("comment");
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "function node-kind: node of type " + args[0].getNodeType()
                    + " has no kind");
        }
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 318, (short) 0);
    }
}
