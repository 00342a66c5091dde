/*
 * Backs a list-of-federations XML element, storing each federation child as a Mapping in the
 * XMLBeans store and finding it by its unqualified element name. Every accessor locks the store's
 * monitor, checks that this object is still attached to its document, then asks the store to find,
 * count, insert, append or remove matching children, so all reads and writes go straight to the
 * XML tree. The List from getFederationList is a thin live view that forwards each operation to
 * these indexed methods.
 */
package com.minetra.federationset.schema.impl;

import com.minetra.federationset.schema.FederationListType;
import com.minetra.federationset.schema.Mapping;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

public class FederationListTypeImpl extends XmlComplexContentImpl implements FederationListType
{
    public FederationListTypeImpl(SchemaType sType)
    {
        super(sType);
    }

    /**
     * The empty namespace means only federation children with no namespace match.
     */
    private static final QName FEDERATION$0 = new QName("", "federation");

    @Override
    public List<Mapping> getFederationList() {
        // Holds no data of its own; size and elements are read from the store on every call, so
        // the view reflects edits made through any accessor.
        final class FederationList extends AbstractList<Mapping>
        {
            @Override
            public Mapping get(int i)
                { return FederationListTypeImpl.this.getFederationArray(i); }
            
            public Mapping set(int i, Mapping o)
            {
                Mapping old = FederationListTypeImpl.this.getFederationArray(i);
                FederationListTypeImpl.this.setFederationArray(i, o);
                return old;
            }
            
            /**
             * Inserts a blank element at i and then copies o's content into it, so the list holds
             * a new element and o itself is not attached.
             */
            public void add(int i, Mapping o)
                { FederationListTypeImpl.this.insertNewFederation(i).set(o); }
            
            /**
             * Reads the element before removing it so the caller gets the removed object back, as
             * List.remove requires.
             */
            public Mapping remove(int i)
            {
                Mapping old = FederationListTypeImpl.this.getFederationArray(i);
                FederationListTypeImpl.this.removeFederation(i);
                return old;
            }
            
            public int size()
                { return FederationListTypeImpl.this.sizeOfFederationArray(); }
            
        }
        
        // check_orphaned throws if this object has been removed from its document, before a view
        // over it is handed out.
        synchronized (monitor())
        {
            check_orphaned();
            return new FederationList();
        }
    }
    
    public Mapping[] getFederationArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            List targetList = new ArrayList();
            // Collects every matching child in document order; the array is sized after the search
            // so it has exactly that many slots.
            get_store().find_all_element_users(FEDERATION$0, targetList);
            Mapping[] result = new Mapping[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }

    public Mapping getFederationArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            Mapping target = null;
            target = (Mapping)get_store().find_element_user(FEDERATION$0, i);
            // The store returns null when there are fewer than i+1 federation children, for
            // example i = 2 with only two children, and that becomes an IndexOutOfBoundsException.
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }
    
    public int sizeOfFederationArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(FEDERATION$0);
        }
    }
    
    public void setFederationArray(Mapping[] federationArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // The helper makes the child sequence match the array, adding or removing elements as
            // needed.
            arraySetterHelper(federationArray, FEDERATION$0);
        }
    }

    public void setFederationArray(int i, Mapping federation)
    {
        synchronized (monitor())
        {
            check_orphaned();
            Mapping target = null;
            target = (Mapping)get_store().find_element_user(FEDERATION$0, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            // Copies the argument's content into the existing element rather than replacing the
            // node, so references to target stay valid.
            target.set(federation);
        }
    }
    
    public Mapping insertNewFederation(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            Mapping target = null;
            target = (Mapping)get_store().insert_element_user(FEDERATION$0, i);
            return target;
        }
    }
    
    public Mapping addNewFederation()
    {
        synchronized (monitor())
        {
            check_orphaned();
            Mapping target = null;
            // The new element goes after the last federation child.
            target = (Mapping)get_store().add_element_user(FEDERATION$0);
            return target;
        }
    }
    
    public void removeFederation(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(FEDERATION$0, i);
        }
    }
    
}
