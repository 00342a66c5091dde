/*
 * Walks a list and can restart from the beginning through reset, so the same list can be traversed
 * repeatedly.
 */
package minetra;

import java.util.Iterator;
import java.util.List;

/**
 * Basic iterator over a List of objects that can be reset.
 */
 
public class ObjectSequenceIterator 
{
    private List items;
    private Iterator cursor;
    
    public ObjectSequenceIterator(List list) 
    {
        items = list;
        cursor = list.iterator();
    }
    
    public Object nextItem() throws XPathException 
    {
        // nextItem returns null past the end instead of throwing, so only hasMoreItems
        // distinguishes the end of the list from a null element.
        if (cursor.hasNext()) 
        {
            return cursor.next();
        }
        else 
        {
            return null;
        }
    }
    
    public boolean hasMoreItems() 
    {
        return cursor.hasNext();
    }
    
    public void reset() 
    {
        cursor = items.iterator();
    }

}
