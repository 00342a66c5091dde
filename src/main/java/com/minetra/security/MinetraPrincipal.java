package com.minetra.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * Abstract {@link Principal} implementation for an X-Hive/DB LoginContext. 
 */
public abstract class MinetraPrincipal implements Serializable, Principal {

    private final String name;

    /**
     * Create a principal with the given name.
     * @param name The name
     */
    public MinetraPrincipal(String name) {
        this.name = name;
    }

    /**
     * Return the name of this principal
     */
    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }

    public boolean equals(Object o) {
        if (o != null && o.getClass() == getClass()) {
            MinetraPrincipal xp = (MinetraPrincipal) o;
            // Equal principals are of one class and name: a username principal and a group principal
            // with the same name differ. Two null names are equal.
            return name == null ? xp.name == null : name.equals(xp.name);
        } else {
            return false;
        }
    }

    public int hashCode() {
        // A null name hashes to 0, which keeps hashCode consistent with equals.
        return name == null ? 0 : name.hashCode();
    }

}
