package minetra;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import org.w3c.dom.Node;

/**
 * minetra:document-name: the name under which the document holding the given node (or the
 * document or library itself) is stored in its library; a node outside a stored document gives
 * the empty sequence.
 */
public class DocumentNameFunction extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        if (args[0] == null) {
            return null;
        }
        Node node = args[0].asInternalNode();
        if (node.getNodeType() != Node.DOCUMENT_NODE && node.getNodeType() != 201) {
            node = node.getOwnerDocument();
        }
        String name = node instanceof MinetraLibraryChildIf ? ((MinetraLibraryChildIf) node).getName() : null;
        return name == null ? null : new StringValue(name);
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 318, (short) 3);
    }
}
