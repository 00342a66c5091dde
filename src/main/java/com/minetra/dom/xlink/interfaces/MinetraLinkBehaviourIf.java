package com.minetra.dom.xlink.interfaces;

/**
 * An XLink element that carries traversal behaviour, such as an arc.
 */
public interface MinetraLinkBehaviourIf {
}
