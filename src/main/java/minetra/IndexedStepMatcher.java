/*
 * Matches visited nodes against the path specification of a PathValueIndex and reports index keys
 * through onMatch. The spec tree comes from a factory that collects every Spec, and assignIndices
 * then gives each key part a slot in specValues. A stack of Match entries holds partly walked
 * paths. Level frames record the stack top at each element depth, so endElement drops the matches
 * made inside a finished element. With several key parts, finished parts are kept in IndexEntry
 * trees, and emitEntries combines them into full key lists. Each visitElement or
 * visitElementSidebranch must be closed by one endElement.
 */
package minetra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * NodeHandler for matching index path specs.
 */
public abstract class IndexedStepMatcher extends AbstractNodeHandler {

    /**
     * A Spec instance represents a node in the path specification of an index.
     */
    private static final class Spec extends TreeNode<Spec> {

        private Spec(boolean descendant, boolean selfaxis, boolean attribute, boolean metadata, Spec firstChildValue, Spec nextSiblingValue, Spec firstChildStep, Spec nextSiblingStep, int type, String uri, String localname) {
            super(descendant, selfaxis, attribute, metadata, firstChildValue, nextSiblingValue, firstChildStep, nextSiblingStep, type, uri, localname);
        }

        /**
         * Convert the uri and local-name to codes.
         * @param namebase the name table to use
         */
        public void resolveNames(NameTable namebase) {
            // Self-axis specs carry no name and are never compared by name, so their codes are
            // left as they are.
            if (!isSelfAxis()) {
                uriCode = namebase.codeFor(getUri());
                localCode = namebase.codeFor(getLocalName());
            }
        }

        /**
         * Compare the given element with the element node given in the Spec.
         * @param uri the URI code of the element node to compare with
         * @param local the local-name code of the element node to compare with. Any local-name matches if the
         *        local-name code of this Spec is -1
         * @return <code>true</code> if the element node represented by the parameters is matched by the element node
         *         represented by this Spec instance
         */
        public boolean matches(int uri, int local) {
            assert !isSelfAxis();
            // A local code of -1 is a wildcard that also ignores the URI; otherwise both codes
            // must equal those resolved from the current name table.
            return localCode == -1 || (local == localCode && uri == uriCode);
        }

        private int uriCode;
        private int localCode;

        /**
         * Slot in specValues for a leaf key part, set by assignIndices; childCount and childNumber
         * give the number of step children and this spec's place among its siblings, and they
         * index IndexEntry.children.
         */
        public int leafIndex;
        public int childCount;
        public int childNumber;
    }

    /**
     * One entry of the stack of partly matched paths: spec is the last step matched, or null when
     * the walk of path has not begun, and indexEntry is the key entry the match belongs to, null
     * for the top path.
     */
    private static final class Match {
        public final Spec spec;
        public final Spec path;
        public final IndexEntry indexEntry;
        public final Match prev;

        public Match(Spec spec, Spec path, IndexEntry indexEntry, Match prev) {
            this.spec = spec;
            this.path = path;
            this.indexEntry = indexEntry;
            this.prev = prev;
        }
    }

    /**
     * A node in the tree of key parts gathered so far: children has one slot per step child of
     * path, each slot a list linked through nextSibling with the newest first, and leaf entries
     * carry an indexKey.
     */
    private static final class IndexEntry {
        public final ElementImpl element;
        public final Spec path;
        public final IndexEntry parent;
        public final Object indexKey;
        public final IndexEntry[] children;
        public final IndexEntry nextSibling;
        /**
         * During emission, the branch number whose key is already fixed in specValues; emitEntries
         * cycles through the other branches until it comes back to this one.
         */
        public int position;

        public IndexEntry(ElementImpl element, Spec path, IndexEntry parent, Object indexKey) {
            this.element = element;
            this.path = path;
            this.parent = parent;
            this.indexKey = indexKey;
            int numValueChildren = path.childCount;
            if (numValueChildren == 0) {
                children = null;
            } else {
                children = new IndexEntry[numValueChildren];
            }
            if (parent == null) {
                nextSibling = null;
            } else {
                // Links this entry in at the head of the parent's list for its branch; earlier
                // entries for that branch stay reachable through nextSibling.
                int childNumber = path.childNumber;
                IndexEntry[] parentChildren = parent.children;
                nextSibling = parentChildren[childNumber];
                parentChildren[childNumber] = this;
            }
        }

        /**
         * Steps to the next branch cyclically: with childCount 3, child 0 gives 1 and child 2
         * wraps to 0.
         */
        public int nextIndex(int child) {
            int next = child + 1;
            if (next == path.childCount) {
                next = 0;
            }
            return next;
        }
    }

    public IndexedStepMatcher(boolean add, PathValueIndex index) {
        super(add);
        final ArrayList<Spec> list = new ArrayList<Spec>();
        NodeFactory<Spec> factory = new NodeFactory<Spec>() {
            public Spec create(boolean descendant, boolean selfaxis, boolean attribute, boolean metadata, Spec firstChildValue, Spec nextSiblingValue, Spec firstChildStep, Spec nextSiblingStep, int type, String uri, String localname) {
                // The matcher walks a path down its value links and its key values down its step links:
                // the reverse of how PathExpressionParser links a spec.
                Spec spec = new Spec(descendant, selfaxis, attribute, metadata, firstChildStep, nextSiblingStep, firstChildValue, nextSiblingValue, type, uri, localname);
                list.add(spec);
                return spec;
            }
        };
        // getAdapter builds the spec tree through the factory, so list ends up holding every Spec
        // created, which beginDocument needs in order to resolve names.
        Spec rootSpec = index.getAdapter(factory);
        this.specs = list.toArray(new Spec[list.size()]);
        // specCount is the number of leaf key parts; a value of 1 means a single key, which
        // recordMatch hands to onMatch directly without any IndexEntry trees.
        this.specCount = assignIndices(rootSpec, 0);
        if (specCount > 1) {
            specValues = new Object[specCount];
            // Arrays.asList gives a list view backed by specValues, so each write to a slot shows
            // in the list passed to onMatch.
            specValueList = Arrays.asList(specValues);
        } else {
            specValues = null;
            specValueList = null;
        }
        // Seeds the stack with the root path, not yet walked, and opens the outermost Level frame,
        // so the first element visited sees no previous level.
        pushMatch(null, rootSpec, null, null, 1);
        pushLevel();
    }

    /**
     * Numbers the leaves of the step tree depth first and returns the next free number. Example: a
     * root with leaf A and branch B holding leaves C and D gives A leafIndex 0, C 1 and D 2;
     * childNumber is 0 for A and C and 1 for B and D; childCount is 2 for the root and for B; the
     * call returns 3.
     */
    private int assignIndices(Spec spec, int count) {
        Spec child = spec.getFirstChildStep();
        if (child == null) {
            spec.leafIndex = count++;
        } else {
            int childCount = 0;
            do {
                child.childNumber = childCount++;
                count = assignIndices(child, count);
                child = child.getNextSiblingStep();
            } while (child != null);
            spec.childCount = childCount;
        }
        return count;
    }

    private void pushLevel() {
        level = new Level(match, level);
    }

    public void beginDocument(MinetraDocument document) {
        NameTable newNamebase = document.getNameBase();
        // Names are turned into codes only when the document's name table differs from the last
        // one, since codes can only be compared within one table.
        if (namebase == null || !namebase.equals(newNamebase)) {
            for (Spec spec : specs) {
                spec.resolveNames(newNamebase);
            }
            namebase = newNamebase;
        }
    }

    public int countChildren(boolean attribute) {
        return 2;
    }

    public void visitElement(ElementImpl elem, int uricode, int localcode, DomNode top, boolean isParent) {
        // Direction 1 is used for plain element visits and for the initial seed, sidebranch visits
        // pass 2 or 0, and only direction 0 leads to onMatch.
        visitElementDirected(elem, uricode, localcode, 1);
    }

    public boolean isActive() {
        return sawMatch && isAttributeAware();
    }

    public boolean isDeferred() {
        return sawMatch && isEnabled();
    }

    public void visitElementSidebranch(ElementImpl elem, int uricode, int localcode, boolean sidebranch) {
        visitElementDirected(elem, uricode, localcode, sidebranch? 2 : 0);
    }

    private void visitElementDirected(ElementImpl elem, int uricode, int localcode, int direction) {
        visitNodeDirected(elem, uricode, localcode, direction);
        pushLevel();
    }

    private void visitNodeDirected(AttrNode node, int uricode, int localcode, int direction) {
        attrMatched = false;
        elemMatched = false;
        // On a side branch a single-key index has nothing to gather, since it never stores
        // entries, so matching is skipped and both flags stay false.
        if (direction == 2 && specCount == 1) {
            return;
        }
        Level prevLevel = level.prev;
        Match prevLevelMatch = prevLevel == null? null : prevLevel.match;
        // Matches pushed while visiting the parent, from the stack top down to the previous
        // level's top, may match child steps; older ones further down may only match descendant
        // steps.
        for (Match current = match; current != prevLevelMatch; current = current.prev) {
            visitMatch(current, true, node, uricode, localcode, direction);
        }
        for (Match current = prevLevelMatch; current != null; current = current.prev) {
            visitMatch(current, false, node, uricode, localcode, direction);
        }
    }

    private void visitMatch(Match oldmatch, boolean fromParent, AttrNode node, int uricode, int localcode, int direction) {
        Spec spec = oldmatch.spec;
        Spec path = oldmatch.path;
        Spec child = spec == null? path : spec.getFirstChildValue();
        do {
            // Flags that a descendant step is still open, so attributes or elements below this
            // node may yet match; isAttributeAware and isEnabled report these flags.
            if (child.isDescendant()) {
                if (child.isAttribute()) {
                    attrMatched = true;
                } else {
                    elemMatched = true;
                }
            }
            if (matchesChild(child, fromParent, node, uricode, localcode)) {
                enterChild(child, path, node, oldmatch.indexEntry, direction);
            }
            child = child.getNextSiblingValue();
        } while (child != null);
    }

    private boolean matchesChild(Spec child, boolean fromParent, AttrNode node, int uricode, int localcode) {
        if (child.isSelfAxis()) {
            // A self-axis step matched here only applies when it is a descendant step and the node
            // is an element (DOM type 1).
            return child.isDescendant() && node.getNodeType() == 1;
        }
        // Other steps need a child relation or a descendant axis, the right node type (element 1
        // or attribute 2) and a name match.
        return (fromParent || child.isDescendant()) && node.getNodeType() == (child.isAttribute()? 2 : 1) && child.matches(uricode, localcode);
    }

    private void enterChild(Spec child, Spec path, AttrNode node, IndexEntry indexEntry, int direction) {
        // The last step of a path completes it; otherwise the step is pushed so that descendant
        // nodes can match its next steps.
        if (child.getFirstChildValue() == null) {
            recordMatch(path, node, indexEntry, direction);
        } else {
            pushMatch(child, path, node, indexEntry, direction);
        }
    }

    private void pushMatch(Spec spec, Spec path, AttrNode node, IndexEntry indexEntry, int direction) {
        match = new Match(spec, path, indexEntry, match);
        Spec child = spec == null? path : spec.getFirstChildValue();
        do {
            // Self-axis steps refer to the node just matched, so they are entered at once instead
            // of waiting for a descendant.
            if (child.isSelfAxis()) {
                if (child.isDescendant()) {
                    elemMatched = true;
                }
                enterChild(child, path, node, indexEntry, direction);
            } else if (child.isAttribute()) {
                attrMatched = true;
            } else {
                elemMatched = true;
            }
            child = child.getNextSiblingValue();
        } while (child != null);
    }

    private void recordMatch(Spec path, AttrNode node, IndexEntry ientry, int direction) {
        if (specCount != 1) {
            // sawMatch drives isActive and isDeferred, and it is only set for keys with several
            // parts.
            sawMatch = true;
        }
        // The indexed value is the node of the top path match, passed down through the entries;
        // for the top path itself it is the node just matched.
        ElementImpl indexValue = ientry == null? (ElementImpl)node : ientry.element;
        Spec child = path.getFirstChildStep();
        if (child == null) {
            // A path with no step children yields a key part, converted from the node's text by
            // the spec's type; a null key is dropped.
            Object key = extractKey(node, path.getType());
            if (key == null) {
                return;
            }
            if (specCount == 1) {
                // A single key is reported only on direction 0 and is never stored.
                if (direction == 0) {
                    onMatch(key, indexValue);
                }
            } else {
                if (direction == 0) {
                    // Fixes this key in its slot, then marks in each ancestor entry which branch
                    // led here, so emitEntries treats that branch as already filled.
                    specValues[path.leafIndex] = key;
                    IndexEntry current = ientry;
                    Spec currentPath = path;
                    do {
                        current.position = currentPath.childNumber;
                        currentPath = current.path;
                        current = current.parent;
                    } while (current != null);
                    // Combines this key with keys gathered earlier from the other branches.
                    // Example: a root with leaf branches A (0) and B (1) and key x stored for B;
                    // key k for A fills slot 0, next is 1, B's entry fills slot 1, the next index
                    // 0 equals root.position, and onMatch gets [k, x].
                    int next = ientry.nextIndex(path.childNumber);
                    emitEntries(ientry, next);
                }
                // registers itself in the children of its parent entry
                new IndexEntry(indexValue, path, ientry, key);
            }
        } else {
            // A path with step children starts a new entry for this node and pushes a match for
            // each branch, so descendants can supply each key part.
            ientry = new IndexEntry(indexValue, path, ientry, null);
            do {
                pushMatch(null, child, node, ientry, direction);
                child = child.getNextSiblingStep();
            } while (child != null);
        }
    }

    private Object extractKey(AttrNode node, int type) {
        String value;
        if (node.getNodeType() == 2) {
            value = node.getNodeValue();
        } else {
            value = ValueIndex.readNodeText((ElementImpl)node);
        }
        return ValueIndex.convertValue(value, type);
    }

    private void emitEntries(IndexEntry entry, int startIndex) {
        // An empty branch means no combination is complete yet, so nothing is emitted.
        IndexEntry child = entry.children[startIndex];
        if (child == null) {
            return;
        }
        // Leaf entries: each stored key fills its slot, then the walk moves on to the next branch,
        // climbs to the parent entry whenever it wraps around to the branch already fixed, and
        // calls onMatch once the root is passed.
        if (child.children == null) {
            int pathIndex = child.path.leafIndex;
            do {
                specValues[pathIndex] = child.indexKey;
                while (true) {
                    int next = entry.nextIndex(startIndex);
                    if (next != entry.position) {
                        emitEntries(entry, next);
                        break;
                    }
                    IndexEntry parent = entry.parent;
                    if (parent == null) {
                        onMatch(specValueList, entry.element);
                        break;
                    }
                    startIndex = entry.path.childNumber;
                    entry = parent;
                }
                child = child.nextSibling;
            } while (child != null);
        } else {
            // Interior entries: each is walked from its branch 0, with position 0 marking where
            // its cycle ends.
            do {
                child.position = 0;
                emitEntries(child, 0);
                child = child.nextSibling;
            } while (child != null);
        }
    }

    public abstract void onMatch(Object key, ElementImpl elem);

    public boolean isAttributeAware() {
        return attrMatched;
    }

    public boolean isEnabled() {
        return elemMatched;
    }

    public void visitAttribute(ElementImpl elem, int elemuricode, int elemlocalcode, AttrImpl attr, int attruricode, int attrlocalcode, boolean sidebranch) {
        visitNodeDirected(attr, attruricode, attrlocalcode, sidebranch? 2 : 0);
        // An attribute visit opens no Level, so the match stack is expected to be back at the
        // current frame.
        assert match == level.match;
    }

    public void endElement() {
        // Pops the frame opened for the element and drops every match pushed inside it by
        // restoring the saved stack top.
        level = level.prev;
        match = level.match;
    }

    /**
     * One frame per open element: match is the stack top right after that element was visited.
     */
    private final static class Level {
        public final Match match;
        public final Level prev;

        public Level(Match match, Level prev) {
            this.match = match;
            this.prev = prev;
        }
    }

    private final Spec[] specs;
    private final int specCount;
    private final Object[] specValues;
    private final List<Object> specValueList;
    /**
     * The name table the spec codes were last resolved against.
     */
    private NameTable namebase;
    /**
     * Top of the stack of Match entries, linked through prev.
     */
    private Match match;
    private Level level;
    private boolean sawMatch;
    /**
     * Whether an attribute or an element below the current node can still match; both are reset on
     * each node visit.
     */
    private boolean attrMatched;
    private boolean elemMatched;

}
