package minetra;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import org.w3c.dom.Node;

/**
 * fn:document-uri: the library path of a stored document node as an anyURI; any other node, or a
 * document outside a library, gives the empty sequence.
 */
public class DocumentUriFunction extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        if (args[0] == null) {
            return null;
        }
        Node node = args[0].asInternalNode();
        if (node.getNodeType() != Node.DOCUMENT_NODE || !(node instanceof MinetraLibraryChildIf)) {
            return null;
        }
        MinetraLibraryChildIf document = (MinetraLibraryChildIf) node;
        if (document.getOwnerLibrary() == null) {
            return null;
        }
        return new AnyUriValue(document.getFullPath());
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 331, (short) 3);
    }
}
