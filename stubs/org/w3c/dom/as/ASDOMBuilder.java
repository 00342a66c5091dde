/*
 * Stand-in for the DOM abstract-schema interface of the same name (org.w3c.dom.as), which no
 * registry serves: the members that the engine implements and calls.
 */
package org.w3c.dom.as;

import org.w3c.dom.ls.LSInput;

public interface ASDOMBuilder {

    ASModel getAbstractSchema();

    void setAbstractSchema(ASModel abstractSchema);

    ASModel parseASURI(String uri, String schemaType) throws ASException, Exception;

    ASModel parseASInputSource(LSInput is, String schemaType) throws ASException, Exception;
}
