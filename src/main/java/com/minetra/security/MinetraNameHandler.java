package com.minetra.security;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * Straightforward {@link MinetraNameHandlerIf} implementation for an X-Hive/DB LoginContext
 */
public class MinetraNameHandler implements MinetraNameHandlerIf {

    /**
     * Return the username stored in the subject
     */
    public String getUserName(Subject subject) {
        Set usernameSet = subject.getPrincipals(ClassLiteral
                .getClass("com/minetra/security/MinetraUsernamePrincipal"));
        // Exactly one username principal is required. Finding none or several throws
        // MinetraException with code 100.
        if (usernameSet.size() != 1) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Could not find username in subject");
        }
        return ((MinetraUsernamePrincipal) usernameSet.iterator().next()).getName();
    }

    /**
     * Return the groupnames stored in the subject
     */
    public Set<String> getGroupNames(Subject subject) {
        Set groupnameSet = subject.getPrincipals(ClassLiteral
                .getClass("com/minetra/security/MinetraGroupnamePrincipal"));
        // A new set is returned; it is empty when the subject has no group principals, and equal
        // names collapse into one entry.
        Set result = new HashSet();
        for (Iterator principals = groupnameSet.iterator(); principals.hasNext();) {
            MinetraGroupnamePrincipal principal = (MinetraGroupnamePrincipal) principals.next();
            result.add(principal.getName());
        }
        return result;
    }

}
