/*
 * Stand-in for the DOM abstract-schema interface of the same name (org.w3c.dom.as), which no
 * registry serves: the members that the engine implements and calls.
 */
package org.w3c.dom.as;

public interface ASContentModel extends ASObject {

    void setMinOccurs(int minOccurs);

    void setMaxOccurs(int maxOccurs);
}
