package com.minetra.dom.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A library child that holds bytes rather than XML.
 */
public interface MinetraBlobNodeIf extends MinetraLibraryChildIf {

  void setContents(InputStream contents) throws IOException;

  OutputStream setContents();

  InputStream getContents();

  long getSize();
}
