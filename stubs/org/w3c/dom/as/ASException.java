/*
 * Stand-in for the DOM abstract-schema exception of the same name (org.w3c.dom.as), which no
 * registry serves: the members that the engine implements and calls.
 */
package org.w3c.dom.as;

public class ASException extends RuntimeException {

    public short code;

    public ASException(short code, String message) {
        super(message);
        this.code = code;
    }
}
