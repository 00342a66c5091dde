package minetra;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * This implements the minetra:remove() function.
 * 
 */
public class RemoveNodesFunction extends Function
{
    public SequenceResult combine(QueryContext context, SequenceResult[] res)
    {
        ArrayList<DomNode> nodes = new ArrayList<DomNode>();
        
        // All arguments are checked before the removal is registered, so a single non-node raises
        // error 3902 and nothing is removed.
        for (XPathValue value = res[0].nextValue(); value != null; value = res[0].nextValue())
        {
            if (!value.isNode()) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Illegal argument to minetra:remove(), must be nodes.");
            }
            nodes.add(value.asInternalNode());
        }
        
        // Removal is deferred until the context runs its modifications.
        context.addModification(new RemoveModification(nodes));
        
        // Return empty sequence.
        return new SingleValueResult(null);
    }

    public boolean acceptsArgCount(int nargs)
    {
        // Exactly one argument is accepted.
        return (nargs == 1);
    }

    public SequenceTypeInfo getSignature()
    {
        return SequenceTypeInfo.ANY;
    }

    class RemoveModification implements Executable
    {
        private final Collection<DomNode> nodes;
        
        public RemoveModification(Collection<DomNode> nodes)
        {
            this.nodes = nodes;
        }

        public void execute()
        {
            HashSet<DomNode> nodesToNormalize = new HashSet<DomNode>();
            
            // Documents and node types 201 and 203 are detached from their container node, and
            // attributes from the node returned by getOwnerElement(). A node with no container,
            // owner or parent is skipped.
            for (DomNode domNode : nodes)
            {
                switch (domNode.getNodeType()) {
                    case 9:
                    case 201:
                    case 203:
                        if (((AbstractNodeDocument)domNode).getLibraryNode() != null) {
                            ((AbstractNodeDocument)domNode).getLibraryNode().removeChild(domNode);
                        }
                        break;
                        
                    case 2:
                        if (((AttrImpl)domNode).getOwnerElement() != null) {
                            ((AttrImpl)domNode).getOwnerElement().removeAttributeNode((AttrImpl)domNode);
                        }
                        break;
                        
                    default:
                        DomNode parent = domNode.getParentDomNode();
                        if (parent != null) {
                            parent.removeChild(domNode);
                            // The set keeps each parent once, even when several of its children
                            // are removed.
                            nodesToNormalize.add(parent);
                        }
                        break;
                        
                }
            }
            
            // Normalizing only after all removals means each parent is normalized once.
            for (DomNode node : nodesToNormalize) {
                node.normalizeChildren();
            }
        }
    }
}
