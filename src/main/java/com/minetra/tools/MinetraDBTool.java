package com.minetra.tools;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * Connects to a federation before running a tool's work. performAction picks a driver from the
 * -federation boot file or the default, then opens a session as the super user or as administrator
 * of a named database. It hands that session to the subclass's performAction(session) and closes
 * the driver afterwards in every case.
 */
public abstract class MinetraDBTool extends MinetraCommandLineTool {
  private boolean connectAsSuperUser;

  public MinetraDBTool(String toolName, boolean connectAsSuperUser) {
    super(toolName);
    this.connectAsSuperUser = connectAsSuperUser;
  }

  public void initArgumentDeclarations() {
    super.initArgumentDeclarations();
    addValueOption("federation", "Federation bootfile path", java.lang.String.class);

    // The mode fixes the positional arguments: one password for the super user, or the password
    // and then the database name for an administrator.
    if (connectAsSuperUser) {
      addArgument("superUserPwd", "Super user password", java.lang.String.class);
    } else {
      addArgument("adminPwd", "Administrator password", java.lang.String.class);
      addArgument("dbName", "Database name", java.lang.String.class);
    }
  }

  /**
   * The user name comes from a driver property, not from the command line.
   */
  private String getConnectUser(MinetraDriverIf driver) {
    return connectAsSuperUser ? driver.getStringProperty("com.minetra.core.superusername") :
           driver.getStringProperty("com.minetra.core.administrator");
  }

  private String getConnectPassword() {
    return connectAsSuperUser ? getStringArgument("superUserPwd") : getStringArgument("adminPwd");
  }

  /**
   * Super-user connections pass null as the database name.
   */
  private String getDatabaseName() {
    return connectAsSuperUser ? null : getStringArgument("dbName");
  }

  public abstract void performAction(MinetraSessionIf session) throws Exception;

  /**
   * Declared final, so subclasses implement only the session variant.
   */
  public final void performAction() throws Exception {
    String bootFilePath = getStringArgument("federation");
    MinetraDriverIf driver;
    if (bootFilePath == null) {
      driver = MinetraDriverFactory.getDriver();
    } else {
      driver = MinetraDriverFactory.getDriver(bootFilePath);
    }
    System.out.println("Operating on federation: " + driver.getFederationBootFileName() + "\n");

    driver.init(128);

    MinetraSessionIf session = driver.createSession();

    // Errors from connect or from the subclass action are rethrown, so run() reports them and
    // exits with status 1. The driver is closed in every case.
    try {
      session.connect(getConnectUser(driver), getConnectPassword(), getDatabaseName());

      performAction(session);

    } catch (Throwable t) {
      throw t;
    } finally {
      driver.close();
    }
  }

}
