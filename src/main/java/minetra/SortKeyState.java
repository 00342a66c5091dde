package minetra;

import java.util.List;

public final class SortKeyState {

    // comparison object: a single value or a List of values

    public Object key;

    // indicates whether the current key counts as a change in
    // value, or belongs to the group that already began
    private boolean changed = true;

    // number of leading values of a multi-value key that are compared
    private int orderWidth = 0;

    /**
     * @return Returns the changed.
     */
    public boolean isChanged() {
        return changed;
    }

    public void setChanged( boolean newTupleRow ) {
        changed = newTupleRow;
    }

    public int getOrderWidth() {
        return orderWidth;
    }

    public void setOrderWidth( int orderWidth ) {
        this.orderWidth = orderWidth;
    }

    /**
     * The first key always counts as a change. With one index value the whole key is compared;
     * otherwise only the first orderWidth entries are, so differences past that width are not a
     * change. changed is only ever set here; callers clear it through setChanged.
     */
    public void setKey( Object newKey , int numIndexValues ) {
        if( numIndexValues == 1 ) {
            if( !newKey.equals( key ) ) {
                key = newKey;
                changed = true;
            }
        } else {
            List keyList = (List) newKey;
            if( key != null ) {
                for( int i = 0; i < orderWidth; i++ ) {
                    if( !keyList.get( i ).equals( ( (List) key ).get( i ) ) ) {
                        key = newKey;
                        changed = true;
                        return;
                    }
                }
            } else {
                key = newKey;
                changed = true;
            }
        }
    }
}
