package com.minetra.security;

/**
 * Principal that holds one group name of a subject.
 */
public class MinetraGroupnamePrincipal extends MinetraPrincipal {

    public MinetraGroupnamePrincipal(String name) {
        super(name);
    }
}
