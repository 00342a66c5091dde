package minetra;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The setup of the tests: a federation in a new temporary folder whose superuser's password is
 * "secret", its databases made with the administrator's password "adminpw", and sessions on it.
 */
public final class TestFederation {

  private TestFederation() {
  }

  /** Creates a federation in a new temporary folder and gives its bootstrap file. */
  public static String create() throws IOException {
    File dir = Files.createTempDirectory("federation").toFile();
    String bootstrap = new File(dir, "federation.bootstrap").getPath();
    MinetraDriverFactory.getFederationFactory().createFederation(bootstrap, dir.getPath(), 4096, "secret");
    return bootstrap;
  }

  /** The driver of a federation, initialised. */
  public static MinetraDriverIf open(String bootstrap) {
    MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
    driver.init(256);
    return driver;
  }

  /** A superuser's session, connected and begun. */
  public static MinetraSessionIf superuser(MinetraDriverIf driver) {
    MinetraSessionIf session = driver.createSession();
    session.connect("superuser", "secret", null);
    session.begin();
    return session;
  }

  /** Creates a database and commits it. */
  public static void createDatabase(MinetraDriverIf driver, String name) {
    MinetraSessionIf session = superuser(driver);
    session.getFederation().createDatabase(name, "adminpw");
    session.commit();
    session.disconnect();
  }

  /** A database user's session, connected behind the licence check by LicenceFreeLogin, begun. */
  public static MinetraSessionIf user(MinetraDriverIf driver, String user, String password, String database) {
    MinetraSessionIf session = driver.createSession();
    LicenceFreeLogin.connect(session, user, password, database);
    session.begin();
    return session;
  }
}
