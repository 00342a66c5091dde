/*
 * Holds a public short value and boolean flag with getters and setters; the constructor sets the
 * short and starts the flag as true.
 */
package minetra;

public class StateFlags {

    public StateFlags(short aShort) {
        shortValue = aShort;
        flag = true;
    }

    public short getShortValue() {
        return shortValue;
    }

    public void setShortValue(short aShort) {
        this.shortValue = aShort;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean aBoolean) {
        this.flag = aBoolean;
    }

    public short shortValue;
    public boolean flag;

}
