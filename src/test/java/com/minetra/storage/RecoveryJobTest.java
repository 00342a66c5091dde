package com.minetra.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import minetra.LicenceFreeLogin;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Crash recovery: a child JVM creates a database and commits, adds a document and checkpoints,
 * and stops without closing the driver (nothing flushed beyond the log); opening the federation
 * again recovers both from the log.
 */
public class RecoveryJobTest {

  /** Child process: create the database, commit, add a document, checkpoint, halt. */
  public static void main(String[] args) throws Exception {
    MinetraDriverIf driver = MinetraDriverFactory.getDriver(args[0]);
    driver.init(256);
    MinetraSessionIf s = driver.createSession();
    s.connect(driver.getStringProperty("com.minetra.core.superusername"), "secret", null);
    s.begin();
    s.getFederation().createDatabase("crashdb", "adminpw", null, null);
    s.commit();
    MinetraSessionIf user = driver.createSession();
    LicenceFreeLogin.connect(user, driver.getStringProperty("com.minetra.core.administrator"), "adminpw", "crashdb");
    user.begin();
    MinetraLibraryIf root = user.getDatabase().getRoot();
    MinetraDocumentIf doc = root.parseDocument(new InputSource(new StringReader("<a>x</a>")),
        MinetraLibraryIf.PARSER_NO_VALIDATION);
    doc.setName("doc");
    root.appendChild(doc);
    user.checkpoint();
    Runtime.getRuntime().halt(0);
  }

  @Test(timeout = 120000)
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
    assertTrue(names.contains("crashdb"));
    MinetraSessionIf user = driver.createSession();
    LicenceFreeLogin.connect(user, driver.getStringProperty("com.minetra.core.administrator"), "adminpw", "crashdb");
    user.begin();
    MinetraDocumentIf doc = (MinetraDocumentIf) user.getDatabase().getRoot().get("doc");
    assertEquals("x", doc.getDocumentElement().getTextContent());
    user.commit();
    user.disconnect();
    driver.close();
  }
}
