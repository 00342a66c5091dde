package com.minetra.security;

/**
 * Principal that holds the name of the database that a MinetraLoginModule connects to.
 */
public class MinetraDatabasePrincipal extends MinetraPrincipal {

    public MinetraDatabasePrincipal(String name) {
        super(name);
    }
}
