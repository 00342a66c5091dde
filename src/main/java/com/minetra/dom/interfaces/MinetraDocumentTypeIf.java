/*
 * Makes the public and system identifiers of the DocumentType writable.
 */
package com.minetra.dom.interfaces;

import org.w3c.dom.DocumentType;

public interface MinetraDocumentTypeIf extends DocumentType {

  void setPublicId(String publicId);

  void setSystemId(String systemId);

}
