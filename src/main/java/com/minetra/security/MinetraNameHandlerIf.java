package com.minetra.security;

import java.util.Set;

import javax.security.auth.Subject;

/**
 * Reads the user name and the group names of a session's user from the Subject that its
 * LoginContext authenticated.
 */
public interface MinetraNameHandlerIf {

    String getUserName(Subject subject);

    Set<String> getGroupNames(Subject subject);
}
