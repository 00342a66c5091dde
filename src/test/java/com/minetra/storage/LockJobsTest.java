package com.minetra.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraLockingContextIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraDeadlockException;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraLockNotGrantedException;

import java.io.StringReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import minetra.LicenceFreeLogin;
import minetra.TestFederation;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Two database users' sessions want the same documents. NO_WAIT refuses at once, WAIT
 * waits until the holder commits, and two sessions that each wait for the other end in a
 * deadlock that fails one of them.
 */
public class LockJobsTest {

  private static MinetraLibraryChildIf document(MinetraSessionIf session, String name) {
    return session.getDatabase().getRoot().get(name);
  }

  /** Runs work in a transaction of session b on this thread: granted, refused or deadlock. */
  private static String inB(MinetraSessionIf b, int waitOption, Runnable work) {
    b.join();
    b.setWaitOption(waitOption);
    b.begin();
    try {
      work.run();
      b.commit();
      return "granted";
    } catch (MinetraDeadlockException e) {
      b.rollback();
      return "deadlock";
    } catch (MinetraLockNotGrantedException e) {
      b.rollback();
      return "refused";
    } finally {
      b.leave();
    }
  }

  @Test(timeout = 60000)
  public void waitOptionsAndDeadlock() throws Exception {
    MinetraDriverIf driver = TestFederation.open(TestFederation.create());
    TestFederation.createDatabase(driver, "db1");
    MinetraSessionIf a = TestFederation.user(driver, "Administrator", "adminpw", "db1");
    MinetraLibraryIf root = a.getDatabase().getRoot();
    for (String name : new String[] {"d1", "d2"}) {
      MinetraDocumentIf doc = root.parseDocument(new InputSource(new StringReader("<a/>")),
          MinetraLibraryIf.PARSER_NO_VALIDATION);
      doc.setName(name);
      root.appendChild(doc);
    }
    a.commit();
    MinetraSessionIf b = driver.createSession();
    LicenceFreeLogin.connect(b, "Administrator", "adminpw", "db1");
    b.leave();
    ExecutorService other = Executors.newSingleThreadExecutor();

    a.begin();
    document(a, "d1").lock(MinetraLockingContextIf.WRITE);
    assertEquals("refused", other.submit(() -> inB(b, MinetraSessionIf.NO_WAIT, () -> {
      document(b, "d1").lock(MinetraLockingContextIf.READ);
    })).get(10, TimeUnit.SECONDS));
    Future<String> wait = other.submit(() -> inB(b, MinetraSessionIf.WAIT, () -> {
      document(b, "d1").lock(MinetraLockingContextIf.READ);
    }));
    Thread.sleep(300);
    assertFalse(wait.isDone());
    a.commit();
    assertEquals("granted", wait.get(10, TimeUnit.SECONDS));

    // Both read both documents, then each wants to write one of them.
    a.begin();
    document(a, "d1");
    document(a, "d2");
    CountDownLatch read = new CountDownLatch(1);
    Future<String> second = other.submit(() -> inB(b, MinetraSessionIf.WAIT, () -> {
      document(b, "d1");
      MinetraLibraryChildIf d2 = document(b, "d2");
      read.countDown();
      d2.lock(MinetraLockingContextIf.WRITE);
    }));
    read.await();
    String first;
    try {
      document(a, "d1").lock(MinetraLockingContextIf.WRITE);
      a.commit();
      first = "granted";
    } catch (MinetraDeadlockException e) {
      a.rollback();
      first = "deadlock";
    }
    String outcome = first + " " + second.get(10, TimeUnit.SECONDS);
    assertTrue(outcome, outcome.equals("granted deadlock") || outcome.equals("deadlock granted"));

    // A read-only session reads d1 while a changes it: reading past a page's newer versions
    // takes the page lock shared, so the writer may still replace the page.
    CountDownLatch written = new CountDownLatch(1);
    Future<?> reads = other.submit(() -> {
      b.join();
      b.setReadOnlyMode(true);
      while (written.getCount() > 0) {
        b.begin();
        ((MinetraDocumentIf) document(b, "d1")).getDocumentElement().getTextContent();
        b.rollback();
      }
      b.leave();
    });
    for (int i = 0; i < 100; i++) {
      a.begin();
      ((MinetraDocumentIf) document(a, "d1")).getDocumentElement().setTextContent("" + i);
      a.commit();
    }
    written.countDown();
    reads.get(10, TimeUnit.SECONDS);
    other.shutdown();
    a.disconnect();
    b.join();
    b.disconnect();
    driver.close();
  }

  /**
   * A document's record setters take its write lock, and with it the authority's check; a
   * read-only session may not set them.
   */
  @Test(timeout = 60000)
  public void documentSetterTakesTheWriteLock() throws Exception {
    MinetraDriverIf driver = TestFederation.open(TestFederation.create());
    TestFederation.createDatabase(driver, "db1");
    MinetraSessionIf s = TestFederation.superuser(driver);
    s.getFederation().getDatabase("db1").getUserList().addUser("reader", "readerpw");
    s.commit();
    s.disconnect();
    MinetraSessionIf a = TestFederation.user(driver, "Administrator", "adminpw", "db1");
    MinetraDocumentIf doc = (MinetraDocumentIf) a.getDatabase().getRoot().createDocument(null, "r", null);
    doc.setName("doc");
    a.getDatabase().getRoot().appendChild(doc);
    doc.getAuthority().setOtherAuthority(MinetraAuthorityIf.READ_ACCESS);
    a.commit();
    a.setReadOnlyMode(true);
    a.begin();
    try {
      document(a, "doc").setName("renamed");
      fail("renamed in a read-only session");
    } catch (MinetraException e) {
      assertEquals(MinetraException.INVALID_USE, e.getErrorCode());
    }
    a.rollback();
    a.disconnect();
    MinetraSessionIf reader = TestFederation.user(driver, "reader", "readerpw", "db1");
    try {
      document(reader, "doc").setName("renamed");
      fail("renamed without write access");
    } catch (MinetraException e) {
      assertEquals(102, e.getErrorCode());
    }
    reader.rollback();
    reader.disconnect();
    driver.close();
  }
}
