/*
 * Stand-in for the DOM abstract-schema interface of the same name (org.w3c.dom.as), which no
 * registry serves: the members that the engine implements and calls.
 */
package org.w3c.dom.as;

import org.w3c.dom.DOMException;

public interface ASNamedObjectMap {

    int getLength();

    ASObject getNamedItem(String name);

    ASObject setNamedItem(ASObject newItem) throws DOMException;

    ASObject removeNamedItem(String name) throws DOMException;

    ASObject item(int index);
}
