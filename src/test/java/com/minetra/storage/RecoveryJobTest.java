package com.minetra.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.index.interfaces.MinetraIndexIf;

import java.io.File;
import java.io.StringReader;
import java.util.concurrent.TimeUnit;

import minetra.TestFederation;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Crash recovery: a child JVM creates a database and an index and commits, adds a document and
 * rolls it back, adds another and checkpoints, creates a second database, and stops without
 * closing the driver (nothing flushed beyond the log); opening the federation again recovers all
 * from the log.
 */
public class RecoveryJobTest {

  /**
   * Child process: database and index, a rolled-back document, a document, checkpoint(false), a
   * second database, halt.
   */
  public static void main(String[] args) throws Exception {
    MinetraDriverIf driver = TestFederation.open(args[0]);
    TestFederation.createDatabase(driver, "crashdb");
    MinetraSessionIf user = TestFederation.user(driver, "Administrator", "adminpw", "crashdb");
    user.getDatabase().getRoot().getIndexList().addValueIndex("a", null, "a", null, null, MinetraIndexIf.CONCURRENT);
    user.commit();
    user.begin();
    for (String text : new String[] {"rolledback", "x"}) {
      MinetraLibraryIf root = user.getDatabase().getRoot();
      MinetraDocumentIf doc = root.parseDocument(new InputSource(new StringReader("<a>" + text + "</a>")),
          MinetraLibraryIf.PARSER_NO_VALIDATION);
      doc.setName("doc");
      root.appendChild(doc);
      if (text.equals("rolledback")) { // its index key is removed again, logged and redone
        user.rollback();
        user.begin();
      }
    }
    user.checkpoint(false); // commit mode 2 forces the log, whatever the flag
    TestFederation.createDatabase(driver, "lastdb"); // a plain commit forces it too
    Runtime.getRuntime().halt(0);
  }

  @Test(timeout = 120000)
  public void committedDatabaseSurvivesACrash() throws Exception {
    String bootstrap = TestFederation.create();

    String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
    Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
        RecoveryJobTest.class.getName(), bootstrap).inheritIO().start();
    assertTrue("child ended", child.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, child.exitValue());

    MinetraDriverIf driver = TestFederation.open(bootstrap);
    MinetraSessionIf s = TestFederation.superuser(driver);
    assertTrue(s.getFederation().hasDatabase("crashdb"));
    s.commit();
    s.disconnect();
    MinetraSessionIf user = TestFederation.user(driver, "Administrator", "adminpw", "crashdb");
    MinetraDocumentIf doc = (MinetraDocumentIf) user.getDatabase().getRoot().get("doc");
    assertEquals("x", doc.getDocumentElement().getTextContent());
    user.commit();
    user.disconnect();
    TestFederation.user(driver, "Administrator", "adminpw", "lastdb").rollback();
    driver.close();
  }
}
