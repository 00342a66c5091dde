/*
 * Wraps a short data-type code as an ASDataType; two ASDataType objects are equal when their codes
 * match, and any other object falls back to Object identity.
 */
package minetra;

import org.w3c.dom.as.ASDataType;

public class DataTypeImpl implements ASDataType {

    private short dataType;

    public DataTypeImpl(short dataType) {
        this.dataType = dataType;
    }

    public short getDataType() {
        return dataType;
    }

    public boolean equals(Object other) {
        if (other instanceof ASDataType) {
            return getDataType() == ((ASDataType) other).getDataType();
        }

        return super.equals(other);
    }
}
