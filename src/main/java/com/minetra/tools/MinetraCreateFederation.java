/*
 * Creates a new federation through the driver factory from a bootstrap path, an optional log
 * directory, a page size and a superuser password, none of which need an existing connection.
 */
package com.minetra.tools;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;

/**
 * MinetraCreateFederation is used to create an X-Hive/DB federation.
 */

public class MinetraCreateFederation extends MinetraCommandLineTool {
  static public void main(String[] args) {
    new MinetraCreateFederation().run(args);
  }

  public MinetraCreateFederation() {
    super("Create federation utility");
  }

  public void initArgumentDeclarations() {
    super.initArgumentDeclarations();
    addValueOption("federation", "Bootstrap file path", java.lang.String.class);
    addValueOption("log", "Log directory path", java.lang.String.class);
    addValueOption("pagesize", "Federation pagesize", java.lang.Integer.class);
    addValueOption("passwd", "Initial superuser password", java.lang.String.class);
  }

  public void performAction() throws Exception {
    // FEDERATION_OPTION is "federation", the same key read below. Both it and -passwd are
    // required, while -log may stay null.
    checkOptionPresent(FEDERATION_OPTION);
    checkOptionPresent("passwd");

    MinetraFederationFactoryIf ff = MinetraDriverFactory.getFederationFactory();

    String bsFile = getStringArgument("federation");
    String logDir = getStringArgument("log");
    String passwd = getStringArgument("passwd");
    int pageSize;
    // The presence check comes first because getIntegerArgument throws on a missing value. Without
    // -pagesize the size is 4096.
    if (getStringArgument("pagesize") != null) {
      pageSize = getIntegerArgument("pagesize");
    } else {
      pageSize = 4096;
    }

    ff.createFederation(bsFile, logDir, pageSize, passwd);
  }
}
