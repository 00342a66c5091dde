package minetra;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class implements the MineTra function
 * minetra:replace-value-of(NODE as ANY, NEW-VALUE as ANY).<br> The first
 * argument must evaluate to exactly one node. The second argument can be anything.<br> If
 * first argument evaluates to a comment, PI, text or attribute node then the PI data,
 * comment data or value of the node is replaced by the string value of the
 * second argument. <br> If a element or document node is provided as first arguments then
 * all its children are deleted and the second argument is turned into nodes
 * that are inserted as its children.
 */

public class ReplaceValueFunction extends Function
{

    /**
     * An empty first argument makes the call a no-op. The new content is converted to nodes of the
     * target's document now, but it is applied only when the queued modification executes.
     */
    public SequenceResult combine(
        QueryContext context,
        SequenceResult[] res)
    {
        XPathValue parentVal = res[0].nextValue();

        if (parentVal == null)
        {
            return new SingleValueResult(null);
        }

        // Pulling a second item here is what detects a first argument with more than one item.
        if (res[0].nextValue() != null || !parentVal.isNode())
        {
            throw new MinetraException(
                MinetraException.XQUERY_ERROR_VALUE,
                "First argument to minetra:replace-value-of() must be exactly one node!");
        }

        DomNode parent = parentVal.asInternalNode();
        ArrayList<DomNode> nodes = new ArrayList<DomNode>();

        ElementConstructor.ElementContentResult contentRes =
            new ElementConstructor.ElementContentResult(
                res[1],
                parent.getContainingDocument(),
                true);
        DomNode node = contentRes.nextNode();

        while (node != null)
        {
            nodes.add(node);
            node = contentRes.nextNode();
        }

        context.addModification(
            new ReplaceValueModification(parent, nodes));
        return new SingleValueResult(null);
    }

    public boolean acceptsArgCount(int argc)
    {
        return (argc == 2);
    }
    
    public SequenceTypeInfo
    getSignature() {
        return SequenceTypeInfo.ANY;
    }    

    /**
     * Deferred update. Node types outside those handled in execute fail only when executed, not
     * when the call is evaluated.
     */
    class ReplaceValueModification implements Executable
    {
        private final DomNode targetNode;
        private final ArrayList<DomNode> newNodes;

        public ReplaceValueModification(DomNode node, ArrayList<DomNode> nodes)
        {
            targetNode = node;
            newNodes = nodes;
        }

        public void execute()
        {
            switch (targetNode.getNodeType())
            {
                case Node.ATTRIBUTE_NODE :
                case Node.TEXT_NODE :
                case Node.COMMENT_NODE :
                case Node.PROCESSING_INSTRUCTION_NODE :
                    // For these node types, the string values of the new nodes are joined with no
                    // separator, so "ab" and "cd" give "abcd".
                    StringBuffer value = new StringBuffer();
                    for (Iterator iter = newNodes.iterator(); iter.hasNext();)
                    {
                        DomNode val = (DomNode) iter.next();
                        value.append(val.asString());
                    }
                    targetNode.setNodeValue(value.toString());
                    break;
                case Node.ELEMENT_NODE :
                case Node.DOCUMENT_NODE :
                    NodeList children = targetNode.getChildNodes();
                    // Remove from the end so a live list does not skip children
                    for (int i = children.getLength() - 1; i >= 0; --i)
                    {
                        targetNode.removeChild(children.item(i));
                    }
                    // New children are appended in the order the content produced them.
                    for (Iterator iter = newNodes.iterator(); iter.hasNext();)
                    {
                        DomNode val = (DomNode) iter.next();
                        targetNode.appendChild(val);
                    }
                    break;
                default :
                    throw new MinetraException(
                        MinetraException.XQUERY_ERROR_VALUE,
                        "Unexpected node type in minetra:replace-value-of(): "
                            + targetNode.getNodeType());
            }
        }
    }
}
