package com.minetra.security;

/**
 * Turns authentication through a JAAS LoginContext on and off for a federation.
 */
public interface MinetraSecurityConfigIf {

    /**
     * Database users log in through the LoginContext of the given configuration entry, and the
     * name handler reads their names from its Subject.
     */
    void enableJavaAuthentication(String configurationEntry, MinetraNameHandlerIf nameHandler);

    void disableJavaAuthentication();

    boolean usesJavaAuthentication();
}
