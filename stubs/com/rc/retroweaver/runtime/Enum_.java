/*
 * Stand-in for the backport runtime's Enum_, which no registry serves: the base class of the
 * backported enums, whose constants the code compares by identity.
 */
package com.rc.retroweaver.runtime;

public abstract class Enum_ {

    protected Enum_(String name, int ordinal) {
    }
}
