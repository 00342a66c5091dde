/*
 * Keeps a name-to-file mapping in a federation-set document read through the LockedFile base.
 * backingMap reads the document with readLocked and copies every Mapping into a new HashMap, so
 * later edits to the map do not reach the document. swapValue only edits the document object it is
 * given and neither reads nor writes the file, so loading and saving around it are up to the
 * caller.
 */
package minetra;

import com.minetra.federationset.schema.FederationListType;
import com.minetra.federationset.schema.FederationSetDocument;
import com.minetra.federationset.schema.FederationSetType;
import com.minetra.federationset.schema.Mapping;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class FederationSetStore
    extends LockedFile
{
    public FederationSetStore( String filename )
    {
        super(filename);
    }
    /**
     * An absent federation list gives an empty map; when two mappings share a name, the later
     * one's file wins because put overwrites.
     */
    public Map<String, String> backingMap()
    {
        FederationSetDocument document = readLocked();
        FederationSetType fs = document.getFederationSet();
        FederationListType list = fs.getFederationList();
        Map<String, String> map = new HashMap<String, String>();
        if(list != null)
        {
            for (Mapping mapping : list.getFederationList())
            {
                map.put( mapping.getName(), mapping.getFile() );
            }
        }
        return map;
    }
    /**
     * Returns the file key held before the call, or null if no mapping had that name.
     */
    public String swapValue( FederationSetDocument document, String key, String value )
    {
        FederationSetType fs = document.getFederationSet();
        FederationListType list = fs.getFederationList();
        // The list is created even when value is null and nothing gets added, which leaves an
        // empty list in the document.
        if(list == null)
        {
            list = fs.addNewFederationList();
        }
        for(Iterator<Mapping> mappingIterator = list.getFederationList().iterator(); mappingIterator.hasNext();)
        {
            Mapping mapping = mappingIterator.next();
            // Only the first mapping with this name is changed or removed; later duplicates stay
            // as they were.
            if(mapping.getName().equals(key))
            {
                String oldValue = mapping.getFile();
                if(value == null)
                {
                    mappingIterator.remove();
                } else
                {
                    mapping.setFile( value );
                }
                return oldValue;
            }
        }
        if(value != null)
        {
            Mapping newmapping = list.addNewFederation();
            newmapping.setName( key );
            newmapping.setFile( value );
        }
        return null;
    }
}
