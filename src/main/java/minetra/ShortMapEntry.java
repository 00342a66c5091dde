/*
 * Exposes a stored record as a Map.Entry from a user or group name to a short access value. The
 * key is looked up on every getKey through the session's database for the record's page, so
 * getKey, equals and hashCode all perform lookups. setValue writes the new access value into the
 * record and returns the previous one.
 */
package minetra;

import com.rc.retroweaver.runtime.Autobox;

/**
 * Map entry whose value is a short.
 */
public final class ShortMapEntry extends ShortMapEntryRecord implements java.util.Map.Entry {

    public ShortMapEntry(PageHandle page, int slot) {
        super(page, slot);
    }

    @Override
    public Object getKey() {

        // The IsUser bit selects which name table resolves the id.
        final boolean user = isUser();
        final int id = getId();
        final DatabaseNode db = getSession().getDatabaseOfPage(getPageId());
        // The same id is looked up in the user list or the group list depending on the flag, so
        // one number can name two different principals.
        if (user) {
            return db.createUserList().getUserById(id).getName();
        } else {
            return db.getGroupListImpl().getGroupById(id).getName();
        }
    }

    public Short getShortValue() {
        return Autobox.valueOf((short) getAccess());
    }

    public Short setShortValue(Short value) {

        final Short oldValue = getShortValue();
        // The old value is read before the write so it can be returned; a null argument fails when
        // it is unboxed.
        setAccess(value.shortValue());
        return oldValue;
    }

    @Override
    public boolean equals(Object other) {
        
        if (other instanceof java.util.Map.Entry) {
            final java.util.Map.Entry otherEntry = (java.util.Map.Entry) other;
            final Object key1 = getKey();
            final Object key2 = otherEntry.getKey();
            // Follows the Map.Entry rule that key and value must both be equal; the value is a
            // Short, so an entry holding Integer 5 does not equal one holding Short 5.
            if ((key1==null) ? (key2==null) : (key1.equals(key2))){
                final Object value1 = getShortValue();
                final Object value2 = otherEntry.getValue();
                if ( (value1==null) ? (value2==null) : (value1.equals(value2)) ) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {

        final Object key = getKey();
        final Object value = getShortValue();
        // Key hash XOR value hash, with 0 for a null side, as Map.Entry requires.
        return ((key==null)?0:key.hashCode())^( (value==null)?0:value.hashCode() );
    }

    @Override
    public Object setValue(Object value) {
        // A non-Short argument raises ClassCastException here.
        return setShortValue((Short)value);
    }

    @Override
    public Object getValue() {
        return getShortValue();
    }
}
