package com.minetra.dom.xlink.interfaces;

/**
 * An XLink element: the common type of arcs and extended links. A node tells its link type
 * through MinetraNodeIf.isLink and getLinkType.
 */
public interface MinetraXLinkIf {
}
