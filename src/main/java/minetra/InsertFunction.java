/*
 * Queues an insertion of computed content relative to one anchor node instead of changing the tree
 * at once. combine checks that the first argument is exactly one node, collects the second
 * argument's content nodes into a list and registers an InsertModification with the query context.
 * The modification's constructor turns the requested type into a target node, an insertion point
 * and an insertion mode. Its execute later places the nodes and then calls applyChanges on that
 * target node.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * Implements minetra:insert-after(), minetra:insert-before() and minetra:insert-into().
 *
 * Adds a modification that inserts the content nodes relative to the anchor node.
 */
public class InsertFunction extends Function {

    private final short type;

    public InsertFunction(final short type) {
        super();
        this.type = type;
    }

    @Override
    public SequenceResult combine(final QueryContext context, final SequenceResult[] res) {
        // Reads the first item, and an empty first argument is rejected before anything else is
        // built.
        final XPathValue anchorVal = res[0].nextValue();
        if (anchorVal == null) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                    "First argument to minetra:insert-after(), minetra:insert-before() and minetra:insert-into() must be exactly one node!");
        }
        // A second item, or an item that is not a node, means the argument is not exactly one
        // node, and both cases end in the error below.
        if (res[0].nextValue() == null && anchorVal.isNode()) {
            final DomNode anchor = anchorVal.asInternalNode();
            final MinetraDocument ownerDocument = anchor.getDocumentFallback();

            final ElementConstructor.ElementContentResult exprContentRes = new ElementConstructor.ElementContentResult(
                    res[1], ownerDocument, true);

            final ArrayList<DomNode> nodes = new ArrayList<DomNode>();

            // Drains the content iterator completely now, so that later execution works on a fixed
            // list of nodes.
            for (DomNode node = exprContentRes.nextNode(); node != null; node = exprContentRes.nextNode()) {
                nodes.add(node);
            }
            context.addModification(new InsertModification(type, anchor, nodes));
            // The function itself yields a single null value, and its effect is the queued
            // modification.
            return new SingleValueResult( null);
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                "First argument to minetra:insert-after(), minetra:insert-before() and minetra:insert-into() must be exactly one node!");
    }

    @Override
    public boolean acceptsArgCount(final int argc) {
        return argc == 2;
    }

    @Override
    public SequenceTypeInfo getSignature() {
        return SequenceTypeInfo.ANY;
    }

    class InsertModification implements Executable {

        private final short type;

		private final DomNode location;

        private DomNode insertionPoint;

		private final Collection<DomNode> nodes;

        public InsertModification(short type, final DomNode location,
                final Collection<DomNode> nodes) {
            super();
            this.nodes = nodes;
            // Type 3 appends into the anchor. Type 2 becomes type 0 with the anchor's first child
            // as insertion point, so new nodes land ahead of all existing children. Other types
            // target the anchor's parent, with the anchor itself as insertion point.
            if (type == 3) {
                this.location = location;
            } else if (type == 2) {
                // insert before the first child of the anchor
                this.location = location;
                insertionPoint = location.getFirstChildInternal();
                type = 0;
            } else {
                this.location = location.getParentInternal();
                // An anchor without a parent cannot have siblings inserted around it, so the
                // modification is refused at construction time.
                if (this.location == null) {
                    throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                            "First argument to minetra:insert-after() or minetra:insert-before() does not have a parent node. "
                                    + "The argument must be owned by another node and must not be an attribute.");
                }
                insertionPoint = location;
            }
            this.type = type;
        }

        @Override
        public void execute() {
            switch (type) {
            case 0:
                // insert before
                for (final Iterator<DomNode> iterator = nodes.iterator(); iterator.hasNext();) {
                    final DomNode node = iterator.next();
                    // Attributes never go through the child list: they are set on location, which
                    // for types 0 and 1 is the anchor's parent. A non-element location throws
                    // after any earlier nodes have already been inserted.
                    if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                        if (location.getNodeType() != Node.ELEMENT_NODE) {
                            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                                    "Can only insert attributes into element nodes.");
                        }
                        location.getAttributes().setNamedItem(node);
                    } else {
                    	// The insertion point stays fixed, so content A, B inserted before X ends
                    	// as A, B, X, in content order.
                    	location.insertBefore(node, insertionPoint);
                    }
                }
                break;
            case 1:
                // insert after, keeping the nodes in order
                for (final Iterator<DomNode> iterator = nodes.iterator(); iterator.hasNext();) {
                    final DomNode node = iterator.next();
                    if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                        if (location.getNodeType() != Node.ELEMENT_NODE) {
                            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                                    "Can only insert attributes into element nodes.");
                        }
                        location.getAttributes().setNamedItem(node);
                    } else {
                    	location.insertAfter(node, insertionPoint);
                        // Advancing the insertion point keeps content order: A then B after X
                        // gives X, A, B, whereas without this step the result would be X, B, A.
                        insertionPoint = node;
                    }
                }

                break;
            case 3:
                // append as children
                for (final Iterator<DomNode> iterator = nodes.iterator(); iterator.hasNext();) {
                    final DomNode node = iterator.next();
                    if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                        if (location.getNodeType() != Node.ELEMENT_NODE) {
                            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                                    "Can only insert attributes into element nodes.");
                        }
                        location.getAttributes().setNamedItem(node);
                    } else {
                    	location.appendChild(node);
                    }
                }
                break;
            }

            // Runs once after all nodes are placed, and an exception thrown inside the loop skips
            // it.
            location.applyChanges();
        }
    }
}
