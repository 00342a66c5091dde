/*
 * Describes any item held in a library as a node that can also act as a locking context. Such an
 * item carries an id, a name, a full path, timestamps, a description, metadata, an index list, an
 * owning library, stream serialization and versioning hooks.
 */
package com.minetra.dom.interfaces;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraLockingContextIf;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public interface MinetraLibraryChildIf extends MinetraNodeIf, MinetraLockingContextIf {

  Iterator executeFullPathXPointerQuery(String testExpression);

  MinetraLibraryChildIf getByPath(String relativeName);

  MinetraAuthorityIf getAuthority();

  Date getCreated();

  String getDescription();

  long getId();

  Date getLastModified();

  String getName();

  MinetraLibraryIf getOwnerLibrary();

  boolean locksWithParent();

  void setDescription(String description);

  void setName(String name);

  String getFullPath();

  MinetraIndexListIf getIndexList();

  int getOptions();

  /**
   * Writes the item to a caller-supplied stream; MinetraLibraryIf.deserialize is documented as its
   * counterpart.
   */
  void serialize(OutputStream out) throws IOException;

  Map<String, String> getMetadata();

  /**
   * Differs from the no-argument overload only by the includeCache flag.
   */
  Map<String, String> getMetadata(boolean includeCache);

  // versioning:

  MinetraVersionIf getMinetraVersion();

  /**
   * Returns the same MinetraVersionIf type as getMinetraVersion.
   */
  MinetraVersionIf makeVersionable();

}
