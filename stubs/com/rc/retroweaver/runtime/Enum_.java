/*
 * Stand-in for the backport runtime's Enum_, which no registry serves: the base class of the
 * backported enums; a constant prints as its name.
 */
package com.rc.retroweaver.runtime;

public abstract class Enum_ {

    private final String name;

    protected Enum_(String name, int ordinal) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
