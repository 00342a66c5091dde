package com.minetra.core.interfaces;

/**
 * A cache of database pages, made by MinetraFederationFactoryIf.createPageCache and shared by the
 * drivers and federation sets that are initialised with it.
 */
public interface MinetraPageCacheIf {
}
