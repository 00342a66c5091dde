/*
 * Creates a named database in the federation while connected as super user. It passes the
 * administrator password and an optional clustering configuration file, and it wraps the creation
 * in a begin/commit pair on the session.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;

public class MinetraCreateDatabase extends MinetraDBTool {
  public static void main(String[] args) {
    new MinetraCreateDatabase().run(args);
  }

  public MinetraCreateDatabase() {
    super("Create database utility", true);
  }

  @Override
  public void initArgumentDeclarations() {
    super.initArgumentDeclarations();
    addValueOption("config", "Clustering configuration file", java.lang.String.class);
    // These follow the base tool's superUserPwd, so the positional order is superUserPwd,
    // adminPwd, dbName.
    addArgument("adminPwd", "Administrator password for the newly created database", java.lang.String.class);
    addArgument("dbName", "Name of database to create", java.lang.String.class);
  }

  public void verboseMessage(String message) {
    if (getBooleanArgument(VERBOSE_OPTION)) {
      System.out.println(message);
    }
  }

  public void performAction(MinetraSessionIf session) throws Exception {
    MinetraFederationIf federation = session.getFederation();

    String databaseName = getStringArgument("dbName");
    String adminPwd = getStringArgument("adminPwd");
    String configFile = getStringArgument("config");

    verboseMessage("Creating database with name " + databaseName);

    // configFile is null when -config is not given. createDatabase writes its progress to
    // System.out.
    session.begin();
    federation.createDatabase(databaseName, adminPwd, configFile,
                              System.out);
    session.commit();
  }

}
