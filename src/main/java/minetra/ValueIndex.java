package minetra;

import com.minetra.error.MinetraException;

import org.w3c.dom.Node;

/**
 * A schema object describing an index on the text value of an element or on
 * the value of an attribute. The value is converted to a key according to the
 * type of the index.
 */
public class ValueIndex extends ValueIndexRecord
{
    public ValueIndex(PageHandle page, int slot)
    {
	super(page, slot);
    }

    /**
     * Low-level method to insert a new ValueIndex directly in the schema tree.
     * 
     * @return A ValueIndex object.
     */

    public static ValueIndex createValueIndex(AbstractNodeDocument context, String name, int options, String elementURI,
	    String elementName, String attributeURI, String attributeName)
    {
	// Bind the new record to the context before handing it out, so callers get an index that is
	// already attached.
	ValueIndex index = insert(context, 0, name, options, elementName, attributeName, elementURI, attributeURI);
	index.bindToContext(context);
	return index;
    }

    /**
     * Utility method to read the contents of a single text child node as text.
     * 
     * @return The value in the node, or the empty string if it has no text
     *         child.
     * @throws MinetraException if the node has more than one child or that single
     *         child is not a text or cdata node.
     */

    public static String readNodeText(ElementImpl elem)
    {
	// Only an element whose content is empty or a single text or CDATA node can be read; anything
	// else throws.
	String text;
	Node child = elem.getFirstChildNode();
	// An element with no children reads as "". convertValue turns that into null for every type
	// but string, so such elements are left out of typed indexes.
	if (child == null)
	    text = "";
	else
	{
	    checkSingleTextChild(child);
	    text = child.getNodeValue();
	}
	return text;
    }

    /**
     * @throws MinetraException if there are more siblings or child is not text.
     */
    public static void checkSingleTextChild(Node child)
    {
	// The child must not be null. A second sibling fails first (1811), before the node type is
	// checked (1812).
	if (child.getNextSibling() != null)
	    throw new MinetraException(MinetraException.ELEMENT_CHILD_NUMBER_ERROR);
	int childType = child.getNodeType();
	if (childType != Node.TEXT_NODE && childType != Node.CDATA_SECTION_NODE)
	    throw new MinetraException(MinetraException.ELEMENT_CHILD_TYPE_ERROR);
    }

    /**
     * Get the key into the index for an element: it is the element's text
     * content.
     * 
     * @return The converted value, or null if there is none.
     */
    public Object elementKey(ElementImpl elem)
    {
	String value = readNodeText(elem);
	return convertValue(value);
    }

    /**
     * Get the key into the index for an attribute: it is the attribute
     * value.
     * 
     * @return The converted value, or null if there is none.
     */
    public Object attributeKey(AttrImpl attr)
    {
	String value = attr.getValue();
	return convertValue(value);
    }

    /**
     * Converts a raw value to a key according to the type of this index.
     */
    public Object convertValue(String value)
    {
	int type = getTypeMask();
	return convertValue(value, type);
    }

    public static Object convertValue(String value, int type)
    {
	// The value must not be null. An empty value stays "" for a string index (type 0) and becomes
	// null for every other type, and callers skip null keys.
	Object newKey = null;
	if (value.length() == 0)
	{
	    if (type != 0)
		newKey = null;
	    else
		newKey = value;
	}
	else
	{
	    // 0 string, 256 int, 512 long, 768 float, 1024 double; the date,
	    // time and duration types are kept as strings.
	    switch (type)
		{
		case 0:
		    newKey = value;
		    break;
			case 256:
				// Integer and long parsing reject surrounding whitespace, so it is trimmed first.
				// Float and double parsing already ignore it. Non-numeric or out-of-range text,
				// such as "3000000000" for an int index, throws NumberFormatException.
				newKey = Integer.valueOf(value.trim());
				break;

			case 512:
				newKey = Long.valueOf(value.trim());
				break;

			case 768:
				newKey = Float.valueOf(value);
				break;

			case 1024:
				newKey = Double.valueOf(value);
				break;

		// Date, time and duration indexes keep the raw text as the key.
		case 1280:
		case 1536:
		case 1792:
		case 3328:
		case 3584:
		    newKey = value;
		    break;

		default:
		    throw new MinetraException(MinetraException.INDEX_DEFINITION_ERROR, "Illegal index type " + type);
		}
	}
	return newKey;
    }

    /**
     * For an element index the element node carries the type mask. For an attribute index it
     * carries 0, and the mask goes on a separate attribute node passed as its child.
     */
    public <T extends TreeNode<T>> T getAdapter(NodeFactory<T> factory)
    {
	T e0 = null;
	int mid = 0;
	String attrName = getAttributeName();
	if (attrName == null) // it's an element
	{
	    mid = getTypeMask();
	}
	else
	    e0 = factory.create(false, false, true, false, null, null, null, null, getTypeMask(), getAttributeUri(),
		    attrName);
	return (T) factory.create(true, false, false, false, e0, null, null, null, mid, getElementUri(), getElementName());
    }

    public int getTypeMask()
    {
	// The index type lives in bits 8-15 of the options. For example, options 0x0301 give 0x0300 =
	// 768 (float), and the low byte is ignored.
	return getOptions() & 0xff00;
    }

    private String describeType()
    {
	int type = getTypeMask();
	return "TYPE_" + ValueIndex.typeMaskName(type);
    }

    /**
     * Must accept the same type masks as convertValue and keyTypeOf. An unknown mask throws 1813
     * rather than falling back to STRING.
     */
    public static String typeMaskName(int type)
    {
	String t = "STRING";

	switch (type)
	    {
	case 0:
	    t = "STRING";
	    break;
		case 256:
			t = "INT";
			break;

		case 512:
			t = "LONG";
			break;

		case 768:
			t = "FLOAT";
			break;

		case 1024:
			t = "DOUBLE";
			break;

	    case 1280:
		t = "DATE_TIME";
		break;
	    case 1536:
		t = "DATE";
		break;
	    case 1792:
		t = "TIME";
		break;
	    case 3328:
		t = "YEAR_MONTH_DURATION";
		break;
	    case 3584:
		t = "DAY_TIME_DURATION";
		break;
	    default:
		throw new MinetraException(MinetraException.INDEX_DEFINITION_ERROR, "Illegal index type " + type);
	    }
	return t;
    }

    public String describeIndexKind()
    {
	return ("Value index (" + describeType() + ")");
    }

    public String toString()
    {
	final String SEPARATOR = ", ";
	StringBuffer sb = new StringBuffer();
	sb.append(describeIndexKind());
	sb.append(" [");
	appendQuoted(sb, getElementUri());
	sb.append(SEPARATOR);
	appendQuoted(sb, getElementName());
	sb.append(SEPARATOR);
	appendQuoted(sb, getAttributeUri());
	sb.append(SEPARATOR);
	appendQuoted(sb, getAttributeName());
	sb.append(']');
	return new String(sb);
    }

    public int getType()
    {
	return 4;
    }

    public int getKeyType()
    {
	int type = getTypeMask();
	return ValueIndex.keyTypeOf(type);
    }

    /**
     * Maps a type mask to its key type code. 3328 gives 11 and 3584 gives 10, so the order is
     * reversed against the masks. Codes 5 and 6 are never produced here.
     */
    public static int keyTypeOf(int type)
    {
	int keytype = 0;
	switch (type)
	    {
	case 0:
	    keytype = 0;
	    break;
		case 256:
			keytype = 1;
			break;

		case 512:
			keytype = 2;
			break;

		case 768:
			keytype = 3;
			break;

		case 1024:
			keytype = 4;
			break;

	    case 1280:
		keytype = 7;
		break;
	    case 1536:
		keytype = 8;
		break;
	    case 1792:
		keytype = 9;
		break;
	    case 3328:
		keytype = 11;
		break;
	    case 3584:
		keytype = 10;
		break;
	    default:
		throw new MinetraException(MinetraException.INDEX_DEFINITION_ERROR, "Illegal index type " + type);
	    }
	return keytype;
    }

    /**
     * @return 1 for an element entry, 0 for an attribute entry.
     */

    public int getNullMode()
    {
	// if the attribute name is null, it is an element entry
	return getAttributeName() == null ? 1 : 0;
    }

    /**
     * @return Always 0.
     */

    public int getDefaultMode()
    {
	// The attribute side of countChildren always gets this 0.
	return 0;
    }

    /**
     * Adds the value of an element to the index or removes it.
     *
     * @param elem (not null) The element being indexed.
     * @param add If true, we are adding to the index, if false we remove from
     *        the index.
     */

    public void indexElement(ElementImpl elem, boolean add)
    {
	// A null key, meaning empty content in a typed index, is neither added nor removed.
	Object key = elementKey(elem);
	if (key != null)
	    update(key, elem, add);
    }

    /**
     * Adds the value of an attribute to the index or removes it.
     *
     * @param elem (not null) The parent of the attribute being indexed.
     * @param attr (not null) The attribute being indexed.
     * @param add If true, we are adding to the index, if false we remove from
     *        the index.
     */

    public void indexAttribute(ElementImpl elem, AttrImpl attr, boolean add)
    {
	Object key = attributeKey(attr);
	if (key != null)
	    update(key, elem, add);
    }

    /**
     * When adding, checks that the element holds at most a single text child.
     *
     * @param elem (not null) The element being indexed.
     * @param add If true, we are adding to the index, if false we remove from
     *        the index.
     */

    public void indexOnFinish(ElementImpl elem, DomNode desc, boolean add)
    {
	// The content shape is checked only when adding, so removal never throws for it.
	if (add)
	    readNodeText(elem);
    }

    /**
     * Passes the key of an element to the creator.
     *
     * @param elem (not null) The element being indexed.
     */

    public void createForElement(PairCallback creator, ElementImpl elem)
    {
	Object key = elementKey(elem);
	if (key != null)
	    creator.accept(key, elem);
    }

    /**
     * Passes the key of an attribute to the creator.
     *
     * @param elem (not null) The element being indexed.
     * @param attr (not null) The attribute being indexed.
     */

    public void createForAttribute(PairCallback creator, ElementImpl elem, AttrImpl attr)
    {
	Object key = attributeKey(attr);
	if (key != null)
	    creator.accept(key, elem);
    }

    /**
     * A base handler that matches the indexed element and attribute names.
     */

    private abstract class Modifier extends AbstractNodeHandler
    {
	private final String elementUri;

        private final String elementName;

        private final String attributeUri;

        private final String attributeName;

        private NameTable nameTable;

        private int elementUriCode;

        private int elementNameCode;

        private int attributeUriCode;

        private int attributeNameCode;

        private boolean matched;

        public final ValueIndex index;

        /**
         * Called for a matching element when no attribute name is indexed.
         */
        public abstract void visitNode(ElementImpl elem);


        public abstract void visitNodeAttribute(ElementImpl elem, AttrImpl attr);

        public Modifier(boolean add)
        {
	    super(add);
	    index = ValueIndex.this;
	    elementUri = index.getElementUri();
	    elementName = index.getElementName();
	    attributeUri = index.getAttributeUri();
	    attributeName = index.getAttributeName();
	}

        public void beginDocument(MinetraDocument document)
        {
	    NameTable namebase = document.getNameTable();
	    // Name codes are looked up once per name table and reused while later documents share the
	    // same table.
	    if (nameTable == null || !nameTable.equals(namebase))
	    {
	        elementUriCode = namebase.codeFor(elementUri);
	        elementNameCode = namebase.codeFor(elementName);
	        attributeUriCode = namebase.codeFor(attributeUri);
	        attributeNameCode = namebase.codeFor(attributeName);
	        nameTable = namebase;
	    }
	}

        /**
         * Matching on anything is also allowed.
         */
        private boolean matchesName(int uricode, int localcode)
        {
	    // An element name code of -1 matches every element, whatever its URI.
	    return elementNameCode == -1
	            || (localcode == elementNameCode && uricode == elementUriCode);
	}

        private boolean hasNoLocalName()
        {
	    // An attribute name code of -1 means the element's own text is indexed, not an attribute.
	    return attributeNameCode == -1;
	}

        public void visitElement(ElementImpl elem, int uricode, int localcode, DomNode top, boolean isParent)
        {
	    if (hasNoLocalName() && matchesName(uricode, localcode))
	        index.indexOnFinish(elem, top, adding);
	}

        public void visitElementSidebranch(ElementImpl elem, int uricode, int localcode, boolean sidebranch)
        {
	    if (!sidebranch)
	    {
	        // The match is remembered for isAttributeAware. Side-branch visits leave it unchanged.
	        matched = matchesName(uricode, localcode);
	        if (matched && hasNoLocalName())
	            visitNode(elem);
	    }
	}

        public final boolean isAttributeAware()
        {
	    // Attributes are considered only after a matching element, with a known attribute name and
	    // an attribute URI code other than -2.
	    return matched && attributeNameCode >= 0 && attributeUriCode != -2;
	}

        private boolean matchesAttribute(int uricode, int localcode)
        {
	    return (localcode == attributeNameCode && uricode == attributeUriCode);
	}

        public void visitAttribute(ElementImpl elem, int elemuricode, int elemlocalcode, AttrImpl attr,
                int attruricode, int attrlocalcode, boolean sidebranch)
        {
	    // Both the attribute name and its element's name must match.
	    if (!sidebranch && matchesAttribute(attruricode, attrlocalcode) && matchesName(elemuricode, elemlocalcode))
	    {
	        visitNodeAttribute(elem, attr);
	    }
	}

    }

    @Override
    public AbstractNodeHandler createUpdater(boolean add)
    {
	return new Modifier(add)
	{
	    // The modes are read once, when the handler is created.
	    private int nullMode = index.getNullMode();

            private int defaultMode = index.getDefaultMode();

	    @Override
	    public int countChildren(boolean attribute)
	    {
	        // For this index, attributes always get 0. Elements get 1 only when no attribute name
	        // is set.
	        return attribute ? defaultMode : nullMode;
	    }

	    @Override
	    public void visitNode(ElementImpl elem)
	    {
	        index.indexElement(elem, adding);
	    }

	    @Override
	    public void visitNodeAttribute(ElementImpl elem, AttrImpl attr)
	    {
	        index.indexAttribute(elem, attr, adding);
	    }
	};
    };

    /**
     * Will create index for the active-index.
     */
    @Override
    public AbstractNodeHandler createLoader()
    {
	return new Modifier(true)
	{
	    // One creator serves the whole handler and is reset at the end of each document.
	    private final PairCallback creator = index.newCursor();

	    public void endDocument()
	    {
	        creator.reset();
	    }

	    @Override
	    public void visitNode(ElementImpl elem)
	    {
	        index.createForElement(creator, elem);
	    }

	    @Override
	    public void visitNodeAttribute(ElementImpl elem, AttrImpl attr)
	    {
	        index.createForAttribute(creator, elem, attr);
	    }
	};
    };

}
