package com.minetra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraLockingContextIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraLockNotGrantedException;
import com.minetra.federationset.interfaces.MinetraFederationSetFactory;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MinetraServer serves a federation on this machine, and -shutdown stops it; with -federationset
 * it serves the federations that the set names.
 */
public class MinetraServerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test(timeout = 60000)
  public void remoteSessionsAndShutdown() throws Exception {
    final String boot = new File(tmp.getRoot(), "fed/fed.bootstrap").getPath();
    MinetraDriverFactory.getFederationFactory().createFederation(boot, "", 4096, "superpw");
    final int port;
    ServerSocket probe = new ServerSocket(0);
    port = probe.getLocalPort();
    probe.close();
    final Exception[] failure = new Exception[1];
    Thread server = new Thread() {
      public void run() {
        try {
          new MinetraServer().runUnprotected(new String[] {"-federation", boot, "-port", "" + port,
              "-address", "localhost", "-cache", "200"});
        } catch (Exception e) {
          failure[0] = e;
        }
      }
    };
    server.start();
    String url = "minetra://localhost:" + port;
    MinetraDriverIf remote = MinetraDriverFactory.getDriver(url);
    for (int tries = 0; !remote.isInitialized(); tries++) {
      try {
        remote.init(100);
      } catch (RuntimeException notYetListening) {
        if (tries > 100) throw notYetListening;
        Thread.sleep(100);
      }
    }
    MinetraSessionIf session = remote.createSession();
    try {
      session.connect("superuser", "wrong", null);
      fail("connected with a wrong password");
    } catch (MinetraException e) {
      assertEquals(MinetraException.AUTHENTICATION_ERROR, e.getErrorCode());
    }
    session.connect("superuser", "superpw", null);
    session.begin();
    MinetraFederationIf federation = session.getFederation();
    federation.createDatabase("db", "adminpw");
    assertTrue(federation.hasDatabase("db"));
    // The superuser has no database; the server names the database of the users' pages.
    ByteArrayOutputStream users = new ByteArrayOutputStream();
    federation.getDatabase("db").serializeUsers(users);
    assertTrue(users.size() > 0);
    session.commit();
    // A database user's remote login goes through the server's licence check too.
    MinetraSessionIf user = remote.createSession();
    try {
      user.connect("Administrator", "adminpw", "db");
      fail("logged in without a licence key");
    } catch (MinetraException e) {
      assertEquals(MinetraException.INVALID_LICENSE, e.getErrorCode());
    }
    user.terminate();
    session.begin();
    List<SocketAddress> connections = federation.getRemoteConnections();
    assertFalse(connections.isEmpty());
    session.commit();
    // A second session's connection is listed and closed from the first; its open transaction's
    // commit fails with the cut (2006), also with an unattached node to release at the rollback.
    MinetraSessionIf other = remote.createSession();
    other.connect("superuser", "superpw", null);
    other.begin();
    other.getFederation().getDatabase("db").getUserList().addUser("cut", "cutpw");
    other.getFederation().getDatabase("db").getRoot().createDocument(null, "unattached", null);
    session.begin();
    List<SocketAddress> added = new ArrayList<SocketAddress>(federation.getRemoteConnections());
    added.removeAll(connections);
    assertEquals(1, added.size());
    assertTrue(federation.closeRemoteConnection(added.get(0)));
    session.commit();
    try {
      other.commit();
      fail("a cut session committed");
    } catch (MinetraException e) {
      assertEquals(2006, e.getErrorCode());
    }
    // The cut transaction's pages go to others; the reconnected session's commit releases none.
    session.begin();
    MinetraLibraryIf root = federation.getDatabase("db").getRoot();
    MinetraDocumentIf doc = (MinetraDocumentIf) root.createDocument(null, "d", null);
    doc.setName("d");
    root.appendChild(doc);
    session.checkpoint();
    federation.getDatabase("db").getRoot().getIndexList().addElementNameIndex("en");
    session.commit();
    // The session's next request reconnects it, on a new connection.
    other.begin();
    assertTrue(other.getFederation().hasDatabase("db"));
    other.commit();
    // The reconnected session still waits for a lock (WAIT), and interrupt ends the server's wait,
    // as it ends a local session's.
    session.begin();
    federation.getDatabase("db").getRoot().lock(MinetraLockingContextIf.WRITE);
    other.leave();
    FutureTask<String> wait = new FutureTask<String>(() -> {
      other.join();
      other.begin();
      try {
        other.getFederation().getDatabase("db").getRoot().lock(MinetraLockingContextIf.READ);
        return "granted";
      } catch (MinetraLockNotGrantedException e) {
        return "interrupted";
      } finally {
        other.rollback();
        other.leave();
      }
    });
    new Thread(wait).start();
    while (!other.isJoined()) {
      Thread.sleep(10);
    }
    Thread.sleep(500);
    assertFalse(wait.isDone());
    other.interrupt();
    assertEquals("interrupted", wait.get(10, TimeUnit.SECONDS));
    // A read-only session reads its snapshot on the server, past the lock, as a local one does.
    other.join();
    other.setReadOnlyMode(true);
    other.setWaitOption(MinetraSessionIf.NO_WAIT);
    other.begin();
    assertTrue(other.getFederation().getDatabase("db").getRoot().getAuthority().isReadable());
    other.rollback();
    session.commit();
    session.begin();
    assertFalse(federation.getRemoteConnections().contains(added.get(0)));
    session.commit();
    session.terminate();
    assertTrue(session.isTerminated() && !session.isConnected());
    // The shutdown tool gets this same driver for the URL and initialises it itself.
    remote.close();

    Constructor<?> shutdown = Class.forName("com.minetra.tools.MinetraServer$MinetraServerShutdown")
        .getDeclaredConstructor(String.class);
    shutdown.setAccessible(true);
    ((MinetraCommandLineTool) shutdown.newInstance("shutdown"))
        .runUnprotected(new String[] {"-shutdown", "-federation", url, "superpw"});
    server.join(30000);
    assertFalse("server still running", server.isAlive());
    assertTrue(failure[0] == null);
  }

  @Test(timeout = 60000)
  public void aPropertiesFileGivesTheOpenDriverOfItsFederation() throws Exception {
    String boot = new File(tmp.getRoot(), "p/p.bootstrap").getPath();
    MinetraDriverFactory.getFederationFactory().createFederation(boot, "", 4096, "superpw");
    File props = tmp.newFile("p.properties");
    java.nio.file.Files.write(props.toPath(), ("com.minetra.core.databasepath=" + new File(boot).getParent()
        + "\ncom.minetra.core.defaultdatabase=p.bootstrap\n").getBytes());
    MinetraDriverIf driver = MinetraDriverFactory.getDriver(props.getPath());
    driver.init(50);
    assertTrue(MinetraDriverFactory.getDriver(props.getPath()) == driver);
    assertTrue(MinetraDriverFactory.getDriver(boot) == driver);
    driver.close();
  }

  @Test(timeout = 60000)
  public void aFatalErrorInAServerThreadEndsEverySession() throws Exception {
    String boot = new File(tmp.getRoot(), "h/h.bootstrap").getPath();
    MinetraDriverFactory.getFederationFactory().createFederation(boot, "", 4096, "superpw");
    MinetraDriverIf driver = MinetraDriverFactory.getDriver(boot);
    driver.init(50);
    List<MinetraSessionIf> sessions = new ArrayList<MinetraSessionIf>();
    for (int i = 0; i < 2; i++) {
      sessions.add(driver.createSession());
      sessions.get(i).connect("superuser", "superpw", null);
      sessions.get(i).begin();
    }
    // The server is its threads' group: an uncaught error in one of them halts it.
    Thread failing = new Thread((ThreadGroup) driver.getSecurityConfig(), () -> {
      throw new IllegalStateException("fatal");
    });
    failing.start();
    failing.join();
    assertFalse(driver.isInitialized());
    assertTrue(sessions.get(0).isTerminated() && sessions.get(1).isTerminated());
  }

  @Test(timeout = 60000)
  public void serverServesTheFederationsOfASet() throws Exception {
    final String boot = new File(tmp.getRoot(), "f1/f1.bootstrap").getPath();
    MinetraDriverFactory.getFederationFactory().createFederation(boot, "", 4096, "superpw");
    final String set = new File(tmp.getRoot(), "set.xml").getPath();
    MinetraFederationSetFactory.createFederationSet(set);
    MinetraFederationSetFactory.getFederationSet(set, null).getFederationMap().put("f1", boot);
    ServerSocket probe = new ServerSocket(0);
    final int port = probe.getLocalPort();
    probe.close();
    Thread server = new Thread() {
      public void run() {
        try {
          new MinetraServer().runUnprotected(new String[] {"-federationset", set, "-port", "" + port,
              "-address", "localhost", "-cache", "200"});
        } catch (Exception e) {
          // the test below fails to connect
        }
      }
    };
    // The server waits for ever; a daemon thread does not keep the test JVM alive.
    server.setDaemon(true);
    server.start();
    MinetraFederationSetIf remoteSet = MinetraFederationSetFactory.getFederationSet("minetra://localhost:" + port,
        MinetraDriverFactory.getFederationFactory().createPageCache(100));
    Map<String, String> federations = null;
    for (int tries = 0; federations == null; tries++) {
      try {
        federations = new HashMap<String, String>(remoteSet.getFederationMap());
      } catch (RuntimeException notYetListening) {
        if (tries > 100) throw notYetListening;
        Thread.sleep(100);
      }
    }
    assertEquals(Collections.singletonMap("f1", boot), federations);
    assertNull(remoteSet.getFederation("f2"));
    MinetraDriverIf driver = remoteSet.getFederation("f1");
    MinetraSessionIf session = driver.createSession();
    session.connect("superuser", "superpw", null);
    session.begin();
    session.getFederation().createDatabase("db", "adminpw");
    session.commit();
    session.terminate();
    driver.close();
  }
}
