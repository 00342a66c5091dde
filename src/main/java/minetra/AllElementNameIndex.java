package minetra;

/**
 * Index of all the elements of a library or document by their expanded name: the namespace URI
 * and the local name separated by a space, or the local name alone for an element without a
 * namespace. ElementNameIndex keeps only a selected set of these names.
 */
public class AllElementNameIndex extends PropertyRecord
{
    public AllElementNameIndex(PageHandle page, int slot)
    {
        super(page, slot);
    }

    public static AllElementNameIndex createIndex(AbstractNodeDocument context, String name, int options)
    {
        AllElementNameIndex index = create(context, 5, name, options);
        index.bindToContext(context);
        return index;
    }

    /**
     * Every element name is in this index.
     */
    public boolean acceptsElement(String elementURI, String elementLocalName)
    {
        return true;
    }

    public int getType()
    {
        return 5;
    }

    public String toString()
    {
        return "Element name index";
    }

    /**
     * The key of an element given by the codes of its namespace URI and local name in the name
     * table of its document.
     */
    private static String expandedName(NameTable namebase, int uricode, int localcode)
    {
        String uri = namebase.stringFor(uricode);
        String local = namebase.stringFor(localcode);
        if (uri == null || uri.length() == 0)
        {
            return local;
        }
        return new StringBuffer().append(uri).append(' ').append(local).toString();
    }

    private abstract class Modifier extends AbstractNodeHandler
    {
        private NameTable namebase;

        public Modifier(boolean add)
        {
            super(add);
        }

        public void beginDocument(MinetraDocument document)
        {
            namebase = document.getNameBase();
        }

        public final String findName(int uricode, int localcode)
        {
            return expandedName(namebase, uricode, localcode);
        }
    }

    public AbstractNodeHandler createUpdater(final boolean add)
    {
        return new Modifier(add)
        {
            public void visitElementSidebranch(ElementImpl elem, int uricode, int localcode, boolean sidebranch)
            {
                if (!sidebranch)
                {
                    AllElementNameIndex.this.update(findName(uricode, localcode), elem, adding);
                }
            }
        };
    }

    public AbstractNodeHandler createLoader()
    {
        return new Modifier(true)
        {
            private final PairCallback loader = AllElementNameIndex.this.newCursor();

            public void visitElementSidebranch(ElementImpl elem, int uricode, int localcode, boolean sidebranch)
            {
                loader.accept(findName(uricode, localcode), elem);
            }

            public void endDocument()
            {
                loader.reset();
            }
        };
    }
}
