/*
 * Declares a catalog of abstract schema models (ASModel) that are registered under public, system
 * and schema ids and can be looked up again by those ids. The catalog is also a DOM Load/Save
 * implementation, and it hands out schema builders, writers and a grammar pool. It can also list
 * the documents that use a given model.
 */
package com.minetra.dom.interfaces;

import com.minetra.core.interfaces.MinetraGrammarPoolIf;

import java.util.Iterator;

import org.w3c.dom.DOMException;
import org.w3c.dom.as.ASDOMBuilder;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.as.DOMASWriter;
import org.w3c.dom.ls.DOMImplementationLS;

public interface MinetraCatalogIf extends DOMImplementationLS {

  void setPublicId(String name, ASModel val);

  void setSystemId(String name, ASModel val);

  void setSchemaId(String name, ASModel val);

  boolean publicIdExists(String name);

  /**
   * The includeLocal flag recurs on the id, model and lookup methods, while the shorter overloads
   * take no such flag.
   */
  boolean publicIdExists(String name, boolean includeLocal);

  boolean idExists(String name, boolean includeLocal);

  Iterator<String> getPublicIds(boolean includeLocal);

  Iterator<String> getPublicIds();

  Iterator<String> getIds(String hint, boolean in_ns);

  Iterator<String> getIds(boolean includeLocal);

  Iterator<ASModel> getASModels();

  Iterator<ASModel> getASModels(boolean includeLocal);

  ASModel getASModelByPublicId(String name);

  ASModel getASModelByPublicId(String name, boolean includeLocal);

  ASModel getASModelById(String id, boolean includeLocal);

  void addASModel(ASModel namespace);

  /**
   * Only removal is declared to throw DOMException; adding a model declares no checked failure.
   */
  void removeASModel(ASModel namespace) throws DOMException;

  void setDefaultASModel(ASModel namespace);

  ASModel getDefaultASModel();

  /**
   * Looks a model up by a numeric catalog id rather than by one of the string ids used elsewhere.
   */
  ASModel getASModelByCatalogId(long id);

  ASDOMBuilder createASDOMBuilder();

  DOMASWriter createDOMASWriter();

  MinetraGrammarPoolIf getGrammarPool();

  Iterator<? extends MinetraDocumentIf> getDocumentsUsingASModel(ASModel schema);

}
