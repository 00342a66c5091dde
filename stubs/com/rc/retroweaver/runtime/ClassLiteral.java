/*
 * Stand-in for the backport runtime's ClassLiteral, which no registry serves: resolves a class
 * from its internal name ("pkg/Name"), as the backported class literals call it.
 */
package com.rc.retroweaver.runtime;

public final class ClassLiteral {

    private ClassLiteral() {
    }

    public static Class getClass(String name) {
        try {
            return Class.forName(name.replace('/', '.'));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
