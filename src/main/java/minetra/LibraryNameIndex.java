/*
 * Index record that keys library child nodes by name: keyOf returns nameOf, which reads the node's
 * name through MinetraLibraryChildIf, and create builds the record and binds it to its document.
 */
package minetra;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

public class LibraryNameIndex extends LibraryNameIndexRecord
{
    // Constructor...

    public LibraryNameIndex (final PageHandle page, final int slot)
    {
	super(page, slot);
    }

    // Methods...

    public static LibraryNameIndex create (final AbstractNodeDocument context, final String name, final int options)
    {
	final LibraryNameIndex index=(LibraryNameIndex)createRecord(context, 3, name, options);
	index.bindToContext(context);
	return index;
    }

    public String nameOf (final DomNode node)
    { 
	// A node that is not a MinetraLibraryChildIf fails here with ClassCastException.
	final MinetraLibraryChildIf n=(MinetraLibraryChildIf)node;
	return n.getName();
    }

    public String toString ()
    {
	return "Library name index";
    }
    public int getType() {return 2;}

    public Object keyOf (final DomNode node)
    {
	return nameOf(node);
    }
}
