/*
 * Declares a schema document with public, system and schema ids that can be written out as a
 * string or as DTD text.
 */
package com.minetra.dom.interfaces;

public interface MinetraSchemaDocIf {

  String getPublicId();

  String getSystemId();

  void setSystemId(String systemId);

  void setPublicId(String publicId);

  void setSchemaId(String schemaId);

  String getSchemaId();

  boolean representsXMLSchema();

  String serializeToString();

  String toDtdString();

}
