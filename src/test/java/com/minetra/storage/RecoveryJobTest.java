package com.minetra.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Crash recovery: a child JVM creates a database, commits and stops without closing the driver
 * (nothing flushed beyond the log); opening the federation again recovers it from the log.
 */
public class RecoveryJobTest {

  /** Child process: create the database, commit, halt. */
  public static void main(String[] args) throws Exception {
    MinetraDriverIf driver = MinetraDriverFactory.getDriver(args[0]);
    driver.init(256);
    MinetraSessionIf s = driver.createSession();
    s.connect(driver.getStringProperty("com.minetra.core.superusername"), "secret", null);
    s.begin();
    s.getFederation().createDatabase("crashdb", "adminpw", null, null);
    s.commit();
    Runtime.getRuntime().halt(0);
  }

  @Test
  public void committedDatabaseSurvivesACrash() throws Exception {
    File dir = Files.createTempDirectory("recovery").toFile();
    String bootstrap = new File(dir, "federation.bootstrap").getPath();
    MinetraDriverFactory.getFederationFactory().createFederation(bootstrap, dir.getPath(), 4096, "secret");

    String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
    Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
        RecoveryJobTest.class.getName(), bootstrap).inheritIO().start();
    assertTrue("child ended", child.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, child.exitValue());

    MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
    driver.init(256);
    MinetraSessionIf s = driver.createSession();
    s.connect(driver.getStringProperty("com.minetra.core.superusername"), "secret", null);
    s.begin();
    List<String> names = new ArrayList<String>();
    for (Iterator<String> it = s.getFederation().getDatabaseNames(); it.hasNext(); ) {
      names.add(it.next());
    }
    s.commit();
    s.disconnect();
    driver.close();
    assertTrue(names.contains("crashdb"));
  }
}
