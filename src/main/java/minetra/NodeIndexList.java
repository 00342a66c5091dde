/*
 * Manages the indexes attached to one AbstractNodeDocument, kept as a chain of NodeHandle cursors
 * whose head is stored as that document's container info. Each add method first checks the name
 * and any per-type or level rule, then creates the index between the context's enterPermissions
 * and leavePermissions and pushes it onto the head of the chain. Lookups walk the chain from the
 * container info through getReference. Because head and setHead read and write that same container
 * info, the inherited list operations and the walks here work on one chain.
 */
package minetra;

import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraCCIndexIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;
import org.w3c.dom.DOMException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

final public class NodeIndexList extends LinkedNodeList implements MinetraIndexListIf
{
    private final AbstractNodeDocument context_;

    public NodeIndexList(AbstractNodeDocument context)
    {
        context_ = context;
    }

    private AbstractNodeDocument getContext()
    {
        return context_;
    }

    /**
     * Walks the chain from the head and returns the first index whose getName equals name exactly,
     * or null when none does. A null name matches nothing, so it returns null.
     */
    public MinetraIndexIf getIndex(String name)
    {
        NodeHandle cursor = context_.getContainerInfo();
        while (cursor != null)
        {
            BaseIndex index = cursor.getObjectReference();
            String indexName = index.getName();
            if (indexName.equals(name))
            {
                return index;
            }
            cursor = cursor.getReference();
        }
        return null;
    }

    /**
     * The name is not stored in the handle, and getIndex finds the entry later through the index's
     * own getName. Pushing at the head means walks meet the newest index first.
     */
    private void addIndex(String name, BaseIndex index)
    {
        NodeHandle cursor = NodeHandle.createReference(context_);
        cursor.setObjectReference(index);
        pushHead(cursor);
    }

    /**
     * The index is deleted only if removeElement reports it was in this list, so an index not in
     * the list is left alone. An argument that is not a BaseIndex fails at the cast.
     */
    public void removeIndex(MinetraIndexIf _index)
    {
        BaseIndex index = (BaseIndex) _index;
        if (removeElement(index))
            index.delete();
    }

    /**
     * Returns the first index met with this type code, or null. Since new indexes go to the head,
     * that is the most recently added one.
     */
    public BaseIndex findIndexByType(int type)
    {
        NodeHandle nodeCursor = context_.getContainerInfo();
        while (nodeCursor != null)
        {
            BaseIndex index = nodeCursor.getObjectReference();
            if (index.getType() == type)
            {
                return index;
            }
            nodeCursor = nodeCursor.getReference();
        }
        return null;
    }

    /**
     * Type code 3 is the same code that addIdAttributeIndex checks, so at most one such index can
     * exist here.
     */
    public MinetraIndexIf getIdAttributeIndex()
    {
        return findIndexByType(3);
    }

    public MinetraIndexIf getLibraryIdIndex()
    {
        return findIndexByType(1);
    }

    public MinetraIndexIf getLibraryNameIndex()
    {
        return findIndexByType(2);
    }

    /**
     * Called before beginModification in each add method, so a rejected duplicate type leaves the
     * list and permissions untouched.
     */
    private void assertNoIndexOfType(int type)
    {
        if (findIndexByType(type) != null)
        {
            throw new MinetraException(MinetraException.INDEX_ALREADY_EXISTS, "Only one unique index allowed");
        }
    }

    /**
     * Used only by the library id and library name adds, which are refused when the context is a
     * MinetraDocument.
     */
    private void assertNotDocumentLevel()
    {
        if (getContext() instanceof MinetraDocument)
        {
            throw new MinetraException(MinetraException.INDEX_NOT_ALLOWED, "This index type is not allowed on document-level");
        }
    }

    /**
     * At least one of the two names must be given, and each name given is checked on its own.
     * Callers pass values already run through nullIfEmpty, so "" counts as absent.
     */
    private void checkElementAndAttribute(String elementURI, String elementName, String attributeURI, String attributeName)
    {
        if (elementName == null && attributeName == null)
        {
            throw new MinetraException(MinetraException.INDEX_DEFINITION_ERROR, "Define element and/or attribute name");
        }
        checkTagName(elementURI, elementName);
        checkTagName(attributeURI, attributeName);
    }

    /**
     * A null name passes unchecked. When a namespace URI is present, a prefixed name is rejected
     * even if its characters are valid. Without a URI the prefix check is skipped.
     */
    private void checkTagName(String namespaceURI, String name)
    {
        if (name != null)
        {
            if (!XmlNames.isValidName(name, false))
            {
                throw new MinetraDomException(DOMException.INVALID_CHARACTER_ERR, "invalid character in tagname: " + name);
            }
            if (namespaceURI != null)
            {
                String prefix = AttrNode.getPrefixOf(name);
                if (prefix != null)
                {
                    throw new MinetraException(MinetraException.INDEX_DEFINITION_ERROR, "Expected a localname (no prefix)");
                }
            }
        }
    }

    /**
     * Lets callers pass "" or null for optional arguments with the same effect.
     */
    private String nullIfEmpty(String name)
    {
        if (name != null && name.equals(""))
        {
            name = null;
        }
        return name;
    }

    /**
     * Rejects a null, empty or already used name before any modification starts. Duplicates are
     * found by the same chain walk as getIndex, so the check covers every index on this context.
     */
    private void assertNameAvailable(String name)
    {
        Assert.paramNotNull(name, "name");
        Assert.paramNotEmpty(name, "name");
        if (getIndex(name) != null)
        {
            throw new MinetraException(MinetraException.NAME_ALREADY_EXISTS, name);
        }
    }

    /**
     * Each add method calls this just before creating the index and calls endModification right
     * after addIndex.
     */
    private void beginModification()
    {
        context_.enterPermissions();
    }

    private void endModification()
    {
        context_.leavePermissions();
    }

    public MinetraCCIndexIf addNodeFilterIndex(String nodeFilter, String name)
    {
        return addNodeFilterIndex(nodeFilter, name, 0);
    }

    /**
     * Only bit 1 of options reaches NodeKeyIndex.create, as a boolean. This add builds its index
     * through NodeKeyIndex rather than IndexFactory.
     */
    public MinetraCCIndexIf addNodeFilterIndex(String nodeFilter, String name, int options)
    {
        Assert.paramNotNull(nodeFilter, "nodeFilter");
        Assert.paramNotEmpty(nodeFilter, "nodeFilter");
        assertNameAvailable(name);
        beginModification();
        NodeKeyIndex index = NodeKeyIndex.create(context_, nodeFilter, name, BitFlags.hasFlags(options, 1));
        addIndex(name, index);
        endModification();
        return index;
    }

    /**
     * Overloads without an options argument pass 0.
     */
    public MinetraIndexIf addIdAttributeIndex(String name)
    {
        return addIdAttributeIndex(name, 0);
    }

    public MinetraIndexIf addIdAttributeIndex(String name, int options)
    {
        assertNameAvailable(name);
        assertNoIndexOfType(3);
        beginModification();
        IndexBase index = IndexFactory.createIdAttributeIndex(name, getContext(), options);
        addIndex(name, index);
        endModification();
        return index;
    }

    public MinetraIndexIf addLibraryIdIndex(String name)
    {
        return addLibraryIdIndex(name, 0);
    }

    public MinetraIndexIf addLibraryIdIndex(String name, int options)
    {
        assertNameAvailable(name);
        // Each of these two index types may exist only once, checked by type codes 1 and 2, which
        // getLibraryIdIndex and getLibraryNameIndex look up again.
        assertNotDocumentLevel();
        assertNoIndexOfType(1);
        beginModification();
        IndexBase index = IndexFactory.createLibraryIdIndex(name, getContext(), options);
        addIndex(name, index);
        endModification();
        return index;
    }

    public MinetraIndexIf addLibraryNameIndex(String name)
    {
        return addLibraryNameIndex(name, 0);
    }

    public MinetraIndexIf addLibraryNameIndex(String name, int options)
    {
        assertNameAvailable(name);
        assertNotDocumentLevel();
        assertNoIndexOfType(2);
        beginModification();
        IndexBase index = IndexFactory.createLibraryNameIndex(name, getContext(), options);
        addIndex(name, index);
        endModification();
        return index;
    }

    public MinetraIndexIf addValueIndex(String name, String elementURI, String elementName, String attributeURI, String attributeName)
    {
        return addValueIndex(name, elementURI, elementName, attributeURI, attributeName, 0);
    }

    public MinetraIndexIf addValueIndex(String name, String elementURI, String elementName, String attributeURI, String attributeName, int options)
    {
        assertNameAvailable(name);
        // Empty strings become null before validation. So elementName "" with a null attributeName
        // fails the rule that at least one name is given.
        elementName = nullIfEmpty(elementName);
        elementURI = nullIfEmpty(elementURI);
        attributeName = nullIfEmpty(attributeName);
        attributeURI = nullIfEmpty(attributeURI);

        checkElementAndAttribute(elementURI, elementName, attributeURI, attributeName);
        beginModification();
        IndexBase index = IndexFactory.createElementAttributeIndex(name, getContext(), elementURI, elementName, attributeURI, attributeName, options);
        addIndex(name, index);
        endModification();
        return index;
    }

    public MinetraIndexIf addElementNameIndex(String name)
    {
        return addElementNameIndex(name, null, 0);
    }

    public MinetraIndexIf addElementNameIndex(String name, int options)
    {
        return addElementNameIndex(name, null, options);
    }

    public MinetraIndexIf addElementNameIndex(String name, String[] names)
    {
        return addElementNameIndex(name, names, 0);
    }

    public MinetraIndexIf addElementNameIndex(String name, String[] names, int options)
    {
        assertNameAvailable(name);
        // An existing index of either type code 5 or 6 blocks a new element name index.
        assertNoIndexOfType(5);
        assertNoIndexOfType(6);
        // A null names array is allowed and passed on to the factory, but an empty array is an
        // error.
        if (names != null && names.length == 0)
        {
            throw new MinetraException(MinetraException.ELEMENT_NAMES_ERROR);
        }
        beginModification();
        IndexBase index = IndexFactory.createMultiNameIndex(name, getContext(), names,options);
        addIndex(name, index);
        endModification();
        return index;
    }

    public MinetraIndexIf addFullTextIndex(String name, String elementURI, String elementName, String attributeURI, String attributeName, String analyzerClassName, int options)
    {
        assertNameAvailable(name);
        elementName = nullIfEmpty(elementName);
        elementURI = nullIfEmpty(elementURI);
        attributeName = nullIfEmpty(attributeName);
        attributeURI = nullIfEmpty(attributeURI);
        analyzerClassName = nullIfEmpty(analyzerClassName);
        checkElementAndAttribute(elementURI, elementName, attributeURI, attributeName);
        // Bit 1 is always set for full-text indexes, whatever the caller passed. For example,
        // options 4 becomes 5.
        options |= 1;
        beginModification();
        IndexBase index = IndexFactory.createAnalyzedElementIndex(name, getContext(), elementURI, elementName, attributeURI, attributeName, analyzerClassName, options);
        addIndex(name, index);
        endModification();
        return index;
    }

    /**
     * keyName goes to the factory without any check here.
     */
    public MinetraIndexIf addMetadataValueIndex(String name, String keyName, int options)
    {
        assertNameAvailable(name);
        beginModification();
        IndexBase index = IndexFactory.createKeyedIndex(name, getContext(), keyName, options);
        addIndex(name, index);
        endModification();
        return index;
    }

    public MinetraIndexIf addMetadataFullTextIndex(String name, String keyName, String analyzerClassName, int options)
    {
        assertNameAvailable(name);
        analyzerClassName = nullIfEmpty(analyzerClassName);
        // As in addFullTextIndex, bit 1 is forced on, so options 0 becomes 1.
        options |= 1;
        beginModification();
        IndexBase index = IndexFactory.createAnalyzedKeyIndex(name, getContext(), keyName, analyzerClassName, options);
        addIndex(name, index);
        endModification();
        return index;
    }

    /**
     * path is handed to IndexFactory.createPathIndex without validation here.
     */
    public MinetraIndexIf addPathValueIndex(String name, String path, int options)
    {
        assertNameAvailable(name);
        beginModification();
        IndexBase index = IndexFactory.createPathIndex(name, getContext(), path, options);
        addIndex(name, index);
        endModification();
        return index;
    }

    public void removeAllIndexes()
    {
        NodeHandle cursor = context_.getContainerInfo();
        while (cursor != null)
        {
            // The next reference is read before cursor.delete so the walk can go on past the
            // deleted handle.
            NodeHandle next = cursor.getReference();
            BaseIndex index = cursor.getObjectReference();
            cursor.delete();
            index.delete();
            cursor = next;
        }
        // Clearing the head afterwards keeps the context from pointing at the handles just
        // deleted.
        context_.setContainerInfo(null);
    }

    /**
     * The head lives in the context's container info, not in this object, which is why every walk
     * above starts there.
     */
    public Cursor<BaseIndex> head()
    {
        return context_.getContainerInfo();
    }

    /**
     * The cast requires node to be a NodeHandle or null.
     */
    public void setHead(Cursor node)
    {
        context_.setContainerInfo((NodeHandle)node);
    }

    /**
     * Goes through removeIndex, so the index is deleted as well as unlinked. The argument must be
     * a BaseIndex.
     */
    public void removeValue(PageNode index)
    {
      removeIndex((BaseIndex) index);
    }

    /**
     * A list iterator over the indexes as they stand now; changes made through it do not reach
     * this list.
     */
    public ListIterator<BaseIndex> listIterator()
    {
        List<BaseIndex> indexes = new ArrayList<BaseIndex>();
        // Each element of the inherited iterator is cast to BaseIndex and copied in order from the
        // head.
        for (Iterator it = iterator(); it.hasNext();)
        {
            indexes.add((BaseIndex) it.next());
        }
        return indexes.listIterator();
    }
}
