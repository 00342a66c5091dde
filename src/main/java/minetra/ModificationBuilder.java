/*
 * Accumulates update operations against one document in call order and turns them into an
 * UpdateQuery. removeNode queues a removal. insertNode imports a copy of the node into the
 * document, unregisters that copy, and queues an append or insert-after operation. build hands the
 * collected list to UpdateQuery.create.
 */
package minetra;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class ModificationBuilder {

    private final MinetraDocument document;
    private final List<SlotOperation> modifications = new ArrayList<SlotOperation>();

    public ModificationBuilder(final Document document) {
        super();
        // The cast requires a MinetraDocument; any other Document implementation fails here with a
        // ClassCastException.
        this.document = (MinetraDocument) document;
    }

    public void removeNode(final DomNode node) {
        final RemoveOperation remove = RemoveOperation.create(document, node);
        modifications.add(remove);
    }

    public void insertNode(final DomNode node) {
        final DomNode copyInsertNode = document.importChild(node);
        copyInsertNode.unregisterFromLibrary();

        // The original node's position picks the operation. With no previous sibling the copy is
        // queued as an append; otherwise it is inserted after that sibling.
        if (node.getPreviousSiblingNode() == null) {
            addModification(InsertAppendOperation.create(document, node, copyInsertNode));
        } else {
            addModification(InsertAfterOperation.createInsertAfter(document, node, copyInsertNode));
        }
    }

    public UpdateQuery build() {
        return UpdateQuery.create(document, modifications);
    }

    private void addModification(final PagedNode insert) {
            modifications.add(insert);
    }
}
