package com.minetra.security;

/**
 * Principal that holds the user name of a subject.
 */
public class MinetraUsernamePrincipal extends MinetraPrincipal {

    public MinetraUsernamePrincipal(String name) {
        super(name);
    }
}
