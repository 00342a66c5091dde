/*
 * Stores a list of update operations in a persistent array that belongs to a document. create
 * copies a list into a new array in list order, and operationIterator reads the operations back.
 * copy attaches each operation to another document at the same index. rebase passes the given name
 * table to each operation's execute, in array order.
 */
package minetra;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class UpdateQuery extends PersistentArray {

    public UpdateQuery(PageHandle page, int slot) {
	        super(page, slot);
		}

    public static UpdateQuery create(MinetraDocument doc, List<SlotOperation> operations) {	
        UpdateQuery query = allocate(doc);
	    
		int size = operations.size();
	    query.ensureCapacity(size);
	    
		int index = 0;
        Iterator itr = operations.iterator();
		while (itr.hasNext()) {                                              
		    SlotOperation op = (SlotOperation)itr.next();
		    assert index < size;  
		    query.setElement(index++, op);
		}
		return query;
	}

 	/**
 	 * hasNext reads ahead into pending, so repeated hasNext calls do not skip an element. It
 	 * returns false at the first null slot, so a loop over this iterator stops there even if later
 	 * slots are set.
 	 */
 	public Iterator<SlotOperation> operationIterator() {
		return new Iterator() {
		    public int position = 0;
		    // Capacity is read once, when the iterator is made.
		    public final int size = getCapacity();
		    public SlotOperation pending = null;

		    public boolean hasNext()  {
				if (pending != null) {
			    	return true;
			    }
		        if (position >= size) { //off the end of the array
		            return false;
		        }
		        pending = getElement(position++);
		        return (pending != null);
		    }
        
		    public SlotOperation nextOperation() {
		        if (!hasNext()) {
		            throw new NoSuchElementException();
			 	}
				SlotOperation retval = pending;
				pending = null;
				return retval;
			}
        
			public void remove() {
				throw new UnsupportedOperationException();
			}
			
			public Object next() {
				return nextOperation();
			}
		};
    }

    /**
     * Deletes the stored elements before deleting the storage.
     */
    public void delete(){
	    deleteElements();
	    super.delete();
	}

	/**
	 * Walks the operations through operationIterator, so the output also ends at the first null
	 * slot.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("\n**************  XUpdateQuery *****************");

        Iterator i = operationIterator();
		while (i.hasNext()) {
			result.append(((SlotOperation)i.next()).toString());
		}
		result.append("\n************** /XUpdateQuery *****************");
		return new String(result);
	}

    /**
     * Unlike the iterator, copy visits every slot up to capacity and skips nulls, so gaps stay at
     * the same indices. For example, slots [a, null, b] become [a.attach(doc), null,
     * b.attach(doc)].
     */
    public UpdateQuery copy(MinetraDocument doc){
		UpdateQuery result_uq = UpdateQuery.allocate(doc);
	    
		int size = getCapacity();
	    
		result_uq.ensureCapacity(size);
        for (int i = 0; i < size; i++) {
            SlotOperation op = getElement(i);
            if (op != null) {
	        	result_uq.setElement(i, op.attach(doc));
            }
        }
		return result_uq;
	}

	public void rebase(NameTable oldNamebase) {
		Iterator itr = operationIterator();
		while (itr.hasNext()) {
			SlotOperation op = (SlotOperation) itr.next();
			op.execute(oldNamebase);
		}
	}

}
