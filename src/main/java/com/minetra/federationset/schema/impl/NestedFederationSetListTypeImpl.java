/*
 * Backs an element whose content is a repeated nested-federation-set child, each stored in the
 * XMLBeans store as a Mapping and found by that unqualified element name. Each public method takes
 * the store's monitor, calls check_orphaned so that a detached object throws instead of acting on
 * a stale tree, and then finds, counts, inserts, appends or removes the matching children.
 * getNestedFederationSetList returns an AbstractList whose get, set, add, remove and size call the
 * indexed methods below, so the list and the arrays always read the same live XML.
 */
package com.minetra.federationset.schema.impl;

import com.minetra.federationset.schema.Mapping;
import com.minetra.federationset.schema.NestedFederationSetListType;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

public class NestedFederationSetListTypeImpl extends XmlComplexContentImpl implements NestedFederationSetListType
{
    public NestedFederationSetListTypeImpl(SchemaType sType)
    {
        super(sType);
    }

    /**
     * An empty namespace URI, so only nested-federation-set elements with no namespace are counted
     * or matched.
     */
    private static final QName NESTEDFEDERATIONSET$0 = new QName("", "nested-federation-set");
    
    
    public List<Mapping> getNestedFederationSetList()
    {
        // A live view: nothing is cached, and each call goes through the outer object's locked
        // accessors, so every list operation takes the monitor on its own.
        final class NestedFederationSetList extends AbstractList<Mapping>
        {
            public Mapping get(int i)
                { return NestedFederationSetListTypeImpl.this.getNestedFederationSetArray(i); }
            
            public Mapping set(int i, Mapping o)
            {
                Mapping old = NestedFederationSetListTypeImpl.this.getNestedFederationSetArray(i);
                NestedFederationSetListTypeImpl.this.setNestedFederationSetArray(i, o);
                return old;
            }
            
            /**
             * The store first creates an empty element at i, and then o's content is copied into
             * it; the list never holds o itself.
             */
            public void add(int i, Mapping o)
                { NestedFederationSetListTypeImpl.this.insertNewNestedFederationSet(i).set(o); }
            
            /**
             * The old element is fetched first because after remove_element it can no longer be
             * found by index.
             */
            public Mapping remove(int i)
            {
                Mapping old = NestedFederationSetListTypeImpl.this.getNestedFederationSetArray(i);
                NestedFederationSetListTypeImpl.this.removeNestedFederationSet(i);
                return old;
            }
            
            public int size()
                { return NestedFederationSetListTypeImpl.this.sizeOfNestedFederationSetArray(); }
            
        }
        
        // The view is created under the lock only after the orphan check, so a detached object
        // fails here rather than on first use of the list.
        synchronized (monitor())
        {
            check_orphaned();
            return new NestedFederationSetList();
        }
    }
    
    public Mapping[] getNestedFederationSetArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            List targetList = new ArrayList();
            // Fills targetList with every matching child in document order; with three such
            // children the result has length 3, and with none it has length 0.
            get_store().find_all_element_users(NESTEDFEDERATIONSET$0, targetList);
            Mapping[] result = new Mapping[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }

    public Mapping getNestedFederationSetArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            Mapping target = null;
            target = (Mapping)get_store().find_element_user(NESTEDFEDERATIONSET$0, i);
            // A null from find_element_user means index i is past the last matching child, or
            // negative, and is reported as IndexOutOfBoundsException.
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }
    
    public int sizeOfNestedFederationSetArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Counts only children with this element name; other siblings are ignored.
            return get_store().count_elements(NESTEDFEDERATIONSET$0);
        }
    }
    
    public void setNestedFederationSetArray(Mapping[] nestedFederationSetArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Replaces the existing children with the array's contents, growing or shrinking the
            // sequence to the array's length.
            arraySetterHelper(nestedFederationSetArray, NESTEDFEDERATIONSET$0);
        }
    }

    public void setNestedFederationSetArray(int i, Mapping nestedFederationSet)
    {
        synchronized (monitor())
        {
            check_orphaned();
            Mapping target = null;
            target = (Mapping)get_store().find_element_user(NESTEDFEDERATIONSET$0, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            // Overwrites the content of the i-th element in place; the element node itself stays
            // in the tree.
            target.set(nestedFederationSet);
        }
    }
    
    public Mapping insertNewNestedFederationSet(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            Mapping target = null;
            // Position i counts only nested-federation-set siblings, and the new element is
            // returned empty for the caller to fill.
            target = (Mapping)get_store().insert_element_user(NESTEDFEDERATIONSET$0, i);
            return target;
        }
    }
    
    public Mapping addNewNestedFederationSet()
    {
        synchronized (monitor())
        {
            check_orphaned();
            Mapping target = null;
            // Appends after the last existing nested-federation-set child and returns the new,
            // empty element.
            target = (Mapping)get_store().add_element_user(NESTEDFEDERATIONSET$0);
            return target;
        }
    }
    
    public void removeNestedFederationSet(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            get_store().remove_element(NESTEDFEDERATIONSET$0, i);
        }
    }
    
}
