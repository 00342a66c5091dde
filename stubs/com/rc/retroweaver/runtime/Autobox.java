/*
 * Stand-in for the backport runtime's Autobox, which no registry serves: boxes the primitives
 * that the backported code passes where an object is expected.
 */
package com.rc.retroweaver.runtime;

public final class Autobox {

    private Autobox() {
    }

    public static Boolean valueOf(boolean value) {
        return Boolean.valueOf(value);
    }

    public static Short valueOf(short value) {
        return Short.valueOf(value);
    }

    public static Integer valueOf(int value) {
        return Integer.valueOf(value);
    }

    public static Long valueOf(long value) {
        return Long.valueOf(value);
    }
}
