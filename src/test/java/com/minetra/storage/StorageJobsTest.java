package com.minetra.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import minetra.LicenceFreeLogin;

import org.junit.Test;

/**
 * The storage jobs through the driver: a new federation, a database created and committed, the
 * driver closed (all pages written) and opened again, and a database user's session set up behind
 * the licence check.
 */
public class StorageJobsTest {

  private static List<String> databaseNames(MinetraDriverIf driver) {
    MinetraSessionIf s = driver.createSession();
    s.connect(driver.getStringProperty("com.minetra.core.superusername"), "secret", null);
    s.begin();
    List<String> names = new ArrayList<String>();
    for (Iterator<String> it = s.getFederation().getDatabaseNames(); it.hasNext(); ) {
      names.add(it.next());
    }
    s.commit();
    s.disconnect();
    return names;
  }

  @Test
  public void federationDatabaseCloseAndReopen() throws Exception {
    File dir = Files.createTempDirectory("storage").toFile();
    String bootstrap = new File(dir, "federation.bootstrap").getPath();
    MinetraDriverFactory.getFederationFactory().createFederation(bootstrap, dir.getPath(), 4096, "secret");

    MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
    driver.init(256);
    MinetraSessionIf s = driver.createSession();
    try {
      s.connect(driver.getStringProperty("com.minetra.core.superusername"), "wrong", null);
      fail("a wrong password is refused");
    } catch (MinetraException expected) {
      // refused
    }
    s.connect(driver.getStringProperty("com.minetra.core.superusername"), "secret", null);
    s.begin();
    MinetraFederationIf federation = s.getFederation();
    federation.createDatabase("db1", "adminpw", null, null);
    s.commit();
    s.disconnect();
    driver.close();

    driver = MinetraDriverFactory.getDriver(bootstrap);
    driver.init(256);
    assertTrue(databaseNames(driver).contains("db1"));

    // A database user, connected behind the licence check.
    MinetraSessionIf user = driver.createSession();
    LicenceFreeLogin.connect(user, driver.getStringProperty("com.minetra.core.administrator"), "adminpw", "db1");
    user.begin();
    assertNotNull(user.getDatabase());
    assertEquals("db1", user.getDatabase().getName());
    user.commit();
    user.disconnect();

    // A second database after reopening.
    s = driver.createSession();
    s.connect(driver.getStringProperty("com.minetra.core.superusername"), "secret", null);
    s.begin();
    s.getFederation().createDatabase("db2", "adminpw", null, null);
    s.commit();
    s.disconnect();
    List<String> names = databaseNames(driver);
    assertTrue(names.contains("db1"));
    assertTrue(names.contains("db2"));
    driver.close();
  }
}
