/*
 * Stand-in for the backport runtime's Enum_, which no registry serves: the base class of the
 * backported enums, holding each constant's name and ordinal.
 */
package com.rc.retroweaver.runtime;

import java.io.Serializable;

public abstract class Enum_ implements Comparable, Serializable {

    private final String name;
    private final int ordinal;

    protected Enum_(String name, int ordinal) {
        this.name = name;
        this.ordinal = ordinal;
    }

    public final String name() {
        return name;
    }

    public final int ordinal() {
        return ordinal;
    }

    public String toString() {
        return name;
    }

    public final int compareTo(Object other) {
        return ordinal - ((Enum_) other).ordinal;
    }
}
