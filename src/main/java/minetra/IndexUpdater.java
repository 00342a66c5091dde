/*
 * Applies index additions or removals to a stored tree. applyIndexes collects updaters from each
 * index list on the chain from the library child up through its parent links. For a library top,
 * it passes element and metadata updaters to applyMods. Otherwise it begins the document for each
 * element updater, visits ancestors and their other subtrees through propagateMods, and then walks
 * the top node itself. Flags reported by the updaters drive the walks: isActive and
 * isAttributeAware decide whether attributes are visited, and isDeferred and isEnabled decide
 * whether children are.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Helper class to apply changes in indexes to source nodes.
 */
public final class IndexUpdater {
    /**
     * Only static helpers; the class cannot be instantiated.
     */
    private IndexUpdater() {
    }

    /**
     * Apply index modifications to top level library node and its children.
     * 
     * @param libraryChild top level library node
     * @param top top node (document or library)
     * @param add if true new index items will be added, otherwise removed
     */
    public static void applyIndexes(AbstractNodeDocument libraryChild, DomNode top, boolean add) {
        // The metadata list is created only when top is a library node; it stays null otherwise,
        // and each use of it is guarded by hasMetadata.
        ArrayList<AbstractNodeHandler> elementIndexes = new ArrayList<AbstractNodeHandler>();
        final boolean hasMetadata = (top instanceof AbstractLibraryNode);
        ArrayList<ModificationBase> metadataIndexes = hasMetadata ? new ArrayList<ModificationBase>() : null;

        AbstractNodeDocument current = libraryChild;
        // Starts at libraryChild so its own indexes count, then climbs getParentLink until it
        // returns null, so indexes on every ancestor are gathered too.
        do {
            NodeIndexList indexList = current.getIndexListIfAny();

            if (indexList != null) {
                Iterator itr = indexList.iterator();

                while (itr.hasNext()) {
                    BaseIndex index = (BaseIndex) itr.next();
                    
                    // Only these two kinds of index produce modifiers; other BaseIndex entries are
                    // skipped, and NamedEntryOp entries are skipped when top is not a library
                    // node.
                    if (index instanceof PageSlotItem) {
                        elementIndexes.add(((PageSlotItem) index).createUpdater(add));
                    } else if (hasMetadata && index instanceof NamedEntryOp) {
                        metadataIndexes.add(((NamedEntryOp) index).createVisitor(add));
                    }
                }
            }
        } while ((current = ((AbstractNodeDocument) current.getParentLink())) != null);

        int numElementIndexes = elementIndexes.size();
        // Null rather than an empty array when there are no element updaters; applyMods checks for
        // null, while the non-library branch below skips all element work.
        final AbstractNodeHandler[] elementMods =
                (numElementIndexes != 0) ? (AbstractNodeHandler[]) elementIndexes.toArray(new AbstractNodeHandler[numElementIndexes])
                        : null;
        if (hasMetadata) {
            ModificationBase[] metadataMods =
                (ModificationBase[]) metadataIndexes.toArray(new ModificationBase[metadataIndexes.size()]);

            // applyMods runs only when at least one element or metadata modifier exists.
            if ((elementMods != null || metadataMods.length != 0)) {
                applyMods(top, elementMods, metadataMods);
            }
        } else if (elementMods != null) {
            // This branch requires libraryChild to be a MinetraDocument for beginDocument, and it
            // happens before any visit.
            for (AbstractNodeHandler mod : elementIndexes) {
            	mod.beginDocument((MinetraDocument) libraryChild);
            }
            // Ancestors and their side subtrees are visited before the walk of top itself.
            propagateMods(top, elementMods);
            applyElementMods(top, elementMods);
        }
    }

    /**
     * Apply index to document.
     * 
     * @param lc library node containing document
     * @param index element index to apply
     */
    public static void applyElementIndex(AbstractNodeDocument lc, PageSlotItem index) {
        // The loader sees the whole tree through applyMods with no metadata modifiers, and
        // endDocument runs only after the traversal is complete.
        AbstractNodeHandler modifier = index.createLoader();
        applyMods(lc, new AbstractNodeHandler[]{modifier}, new ModificationBase[0]);
        modifier.endDocument();
    }

    /**
     * @param lc library node
     * @param index metadata index to apply
     */
    public static void applyMetadataIndex(AbstractNodeDocument lc, NamedEntryOp index) {
        // With an empty element array, no element handler is called; the closing visitor is
        // applied first and executed afterwards.
        ModificationBase modifier = index.createClosingVisitor();
        applyMods(lc, new AbstractNodeHandler[0], new ModificationBase[]{modifier});
        modifier.execute();
    }

    private static void applyMods(DomNode top, AbstractNodeHandler[] elementIndexes, ModificationBase[] metadataIndexes) {
            // Runs at every recursion level, so under a 201 node each child also receives the
            // metadata modifiers and must be castable to AbstractLibraryNode whenever the array is
            // not empty.
            for (ModificationBase mod : metadataIndexes) {
                mod.applyTo((AbstractLibraryNode) top);
            }
        
        // Type 201 recurses into each child, 203 is left alone, and any other type besides a
        // document throws.
        switch (top.getNodeType()) {
        case 9: // document
            MinetraDocument doc = (MinetraDocument) top;

            if (elementIndexes != null) {
                for (AbstractNodeHandler mod : elementIndexes) {
                    mod.beginDocument(doc);
                }

                // A document without a root element still gets beginDocument, but nothing is
                // walked.
                ElementImpl docelem = doc.getRootElement();
                if (docelem!=null) applyElementMods(docelem, elementIndexes);
            }

            break;
        case 201: // container: apply to each child
            for (DomNode child = top.getFirstChildNode(); child != null; child = child.getNextSiblingNode())
                applyMods(child, elementIndexes, metadataIndexes);
            break;
        case 203:
            break;
        default:
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown library child type " + top.getNodeType());
        }
    }

    /**
     * An element has its subtree walked; an attribute is visited alone with its owner's name codes
     * and sidebranch false; other node types are ignored.
     */
    private static void applyElementMods(DomNode top, AbstractNodeHandler[] elementIndexes) {
        switch (top.getNodeType()) {
        case 1: // element
            walkTree(top, elementIndexes, false);
            break;
        case 2: // attribute
            AttrImpl attr = (AttrImpl) top;
            int attruricode = attr.getNamespaceCode();
            int attrlocalcode = attr.getLocalNameCode();
            ElementImpl elem = (ElementImpl) attr.getOwnerElement();
            int elemuricode = elem.getNamespaceCode();
            int elemlocalcode = elem.getLocalNameCode();

            for (AbstractNodeHandler mod : elementIndexes) {
            	mod.visitAttribute(elem, elemuricode, elemlocalcode, attr, attruricode, attrlocalcode, false);
            }
            break;
        default:
            break;
        }
    }

    private static void propagateMods(DomNode top, AbstractNodeHandler[] elementIndexes) {
        // For an attribute, countChildren receives true and the parent is the owner element rather
        // than getParentNode.
        boolean attribute = top.getNodeType() == 2;

        // The largest count over all handlers chooses the work: 0 does nothing, 1 visits only the
        // parent, and more walks the whole ancestor chain. Counts of 0 and 2 give 2 and therefore
        // visitParent.
        int max = 0;
        for (AbstractNodeHandler mod : elementIndexes) {
            int check = mod.countChildren(attribute);
            if (check > max) {
                max = check;
            }
        }
        
        if (max > 0) {
            DomNode parent = attribute ? (DomNode) ((AttrImpl) top).getOwnerElement() : top.getParentNode();
            
            if (parent != null)  {
                if (max == 1) {
                    visitNode(parent, top, top, elementIndexes, true, false);
                } else {
                    visitParent(parent, top, top, elementIndexes, true);
                }
            }
        }
    }

    /**
     * Recurses to the highest ancestor below the document node before visiting, so ancestors are
     * visited top-down; each level's descendant flag is passed down as checkParentDescendants, and
     * isParent is true only for the direct parent.
     */
    private static boolean visitParent(DomNode node, DomNode child, DomNode top, AbstractNodeHandler[] elementIndexes,
            boolean isParent) {
        DomNode parent = node.getParentNode();
        boolean checkParentDescendants;

        if (parent != null && parent.getNodeType() != 9) {
            checkParentDescendants = visitParent(parent, node, top, elementIndexes, false);
        } else {
            checkParentDescendants = false;
        }

        return visitNode(node, child, top, elementIndexes, isParent, checkParentDescendants);
    }

    /**
     * Visits an element with every handler, then its attributes if any handler reports isActive,
     * then its other child subtrees as side branches if any reports isDeferred; a non-element
     * reuses the flag of the level above.
     */
    private static boolean visitNode(DomNode node, DomNode child, DomNode top, AbstractNodeHandler[] elementIndexes,
            boolean isParent, boolean checkParentDescendants) {
        boolean checkDescendants;

        if (node.getNodeType() == 1) {
            ElementImpl elem = (ElementImpl) node;
            int elemuricode = elem.getNamespaceCode();
            int elemlocalcode = elem.getLocalNameCode();
            boolean checkAttributes = false;

            checkDescendants = false;
            for (AbstractNodeHandler mod : elementIndexes) {
                mod.visitElement(elem, elemuricode, elemlocalcode, top, isParent);

               if (!checkAttributes)
                    checkAttributes = mod.isActive();
               if (!checkDescendants)
                   checkDescendants = mod.isDeferred();
            }

            if (checkAttributes) {
                for (AttrImpl attr = elem.getFirstAttribute(); attr != null; attr = attr.getNextAttr()) {
                	// The node on the path toward top is skipped here, because it is handled by
                	// its own visit or by the walk of top.
                	if (!child.equals(attr)) {
	                    int attruricode = attr.getNamespaceCode();
	                    int attrlocalcode = attr.getLocalNameCode();
	
	                    for (AbstractNodeHandler mod : elementIndexes) {
	                        mod.visitAttribute(elem, elemuricode, elemlocalcode, attr, attruricode, attrlocalcode, true);
	                    }
                	}
                }
            }
        } else {
            checkDescendants = checkParentDescendants;
        }

        if (checkDescendants) {
            DomNode c;
            
            for (c = node.getFirstChildNode(); c != null; c = c.getNextSiblingNode()) {
            	if (!child.equals(c)) {
            		walkTree(c, elementIndexes, true);
            	}
            }
        }
        return checkDescendants;
    }

    
    /**
     * Performs an iterative pre-order walk bounded by top. Elements descend only if some handler
     * reports isEnabled, while other nodes always descend, and each element gets endElement on the
     * way back up. For top A with children B and C, the order is visit A, visit B, end B, visit C,
     * end C, end A.
     */
    private static void walkTree(DomNode top, AbstractNodeHandler[] elementIndexes, boolean sidebranch) {
        DomNode walk = top;
        
        while (true) {
            boolean checkDescendants;

            if (walk.getNodeType() == 1) {
                ElementImpl elem = (ElementImpl) walk;
                int elemuricode = elem.getNamespaceCode();
                int elemlocalcode = elem.getLocalNameCode();
                boolean checkAttributes = false;

                checkDescendants = false;
                for (AbstractNodeHandler mod : elementIndexes) {
                    mod.visitElementSidebranch(elem, elemuricode, elemlocalcode, sidebranch);

                    if (!checkAttributes)
                        checkAttributes = mod.isAttributeAware();
                    if (!checkDescendants)
                        checkDescendants = mod.isEnabled();
                }
                
                if (checkAttributes) {
                    for (AttrImpl attr = elem.getFirstAttribute(); attr != null; attr = attr.getNextAttr()) {
                        int attruricode = attr.getNamespaceCode();
                        int attrlocalcode = attr.getLocalNameCode();

                        for (AbstractNodeHandler mod : elementIndexes) {
                            mod.visitAttribute(elem, elemuricode, elemlocalcode, attr, attruricode, attrlocalcode, sidebranch);
                        }
                    }
                }
            } else {
                checkDescendants = true;
            }

            DomNode child;
            // Descend first; the else branch climbs back up once a node has no children to enter.
            if (checkDescendants && (child = walk.getFirstChildNode()) != null) {
                walk = child;
            } else {
                // Ends the element being left, then moves to its next sibling or, failing that, to
                // its parent and repeats.
                while (true) {
                    if (walk.getNodeType() == 1) {
		                for (AbstractNodeHandler mod : elementIndexes) {
		                    mod.endElement();
		                }
                    }

                    // Checked before looking at siblings, so the walk never leaves the subtree of
                    // top.
                    if (walk.equals(top))
                        return;

                    DomNode next = walk.getNextSiblingNode();
                    if (next != null) {
                        walk = next;
                        break;
                    }

                    walk = walk.getParentNode();
                }
            }
        }
    }
}
