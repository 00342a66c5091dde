package com.minetra.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.minetra.tools.MinetraCreateFederation;
import com.minetra.tools.MinetraInstallFederation;
import com.minetra.tools.MinetraServer;
import com.minetra.tools.MinetraUpgradeDatabase;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import minetra.TestFederation;

import org.junit.Test;

/**
 * MinetraInstallFederation and MinetraUpgradeDatabase on a federation's bootstrap file;
 * MinetraSessionInfo and MinetraSuspendDiskWrites, each in its own JVM as from the command line,
 * on a federation that a MinetraServer on this machine keeps open.
 */
public class AdminToolsJobTest {

  private static String tool(String name, String... args) throws Exception {
    List<String> command = new ArrayList<String>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "com.minetra.tools." + name));
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes());
    assertTrue(process.waitFor(30, TimeUnit.SECONDS));
    assertEquals(output, 0, process.exitValue());
    return output;
  }

  private static void connect(MinetraDriverIf driver, String user, String password, String database) {
    MinetraSessionIf session = driver.createSession();
    try {
      session.connect(user, password, database);
    } finally {
      if (session.isConnected()) {
        session.disconnect();
      }
    }
  }

  @Test(timeout = 60000)
  public void installAndUpgrade() throws Exception {
    File dir = Files.createTempDirectory("admin").toFile();
    String bootstrap = new File(dir, "federation.bootstrap").getPath();
    new MinetraCreateFederation().runUnprotected(new String[] {"-federation", bootstrap, "-passwd", "secret"});
    new MinetraInstallFederation().runUnprotected(new String[] {"-federation", bootstrap, "-newsupwd", "secret2", "secret"});
    new MinetraInstallFederation().runUnprotected(new String[] {"-federation", bootstrap, "-licensekey", "KEY-1", "secret2"});
    new MinetraUpgradeDatabase().runUnprotected(new String[] {"-federation", bootstrap, "secret2"});

    MinetraDriverIf driver = TestFederation.open(bootstrap);
    try {
      connect(driver, "superuser", "secret", null);
      fail("the old superuser password is refused");
    } catch (MinetraException e) {
      assertEquals(MinetraException.AUTHENTICATION_ERROR, e.getErrorCode());
    }
    MinetraSessionIf s = driver.createSession();
    s.connect("superuser", "secret2", null);
    s.begin();
    s.getFederation().createDatabase("db1", "adminpw", null, null);
    s.commit();
    s.disconnect();
    try {
      connect(driver, "Administrator", "adminpw", "db1");
      fail("the licence check refuses the stored key");
    } catch (MinetraException e) {
      assertEquals(MinetraException.INVALID_LICENSE, e.getErrorCode());
      assertTrue(e.getMessage(), e.getMessage().contains("not valid"));
    }
    driver.close();
  }

  @Test(timeout = 120000)
  public void suspendResumeAndSessionInfoOnAServer() throws Exception {
    File dir = Files.createTempDirectory("admin").toFile();
    final String bootstrap = new File(dir, "federation.bootstrap").getPath();
    MinetraDriverFactory.getFederationFactory().createFederation(bootstrap, null, 4096, "secret");
    ServerSocket probe = new ServerSocket(0);
    final int port = probe.getLocalPort();
    probe.close();
    Thread server = new Thread() {
      public void run() {
        try {
          new MinetraServer().runUnprotected(new String[] {"-federation", bootstrap, "-port", "" + port,
              "-address", "localhost", "-cache", "200"});
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    server.setDaemon(true);
    server.start();
    String url = "minetra://localhost:" + port;
    MinetraDriverIf remote = MinetraDriverFactory.getDriver(url);
    for (int tries = 0; !remote.isInitialized(); tries++) {
      try {
        remote.init(100);
      } catch (RuntimeException notYetListening) {
        if (tries > 100) {
          throw notYetListening;
        }
        Thread.sleep(100);
      }
    }
    final MinetraSessionIf s = remote.createSession();
    s.connect("superuser", "secret", null);
    s.begin();
    s.getFederation().createDatabase("db1", "adminpw");
    assertTrue(tool("MinetraSessionInfo", "-federation", url).contains("Connected as superuser"));
    s.commit();

    tool("MinetraSuspendDiskWrites", "-federation", url, "-flush", "-checkpoint", "-sync", "secret");
    // While writes are suspended the files can be copied; a session that writes waits.
    File copy = new File(dir, "copy");
    copy.mkdir();
    for (File f : dir.listFiles()) {
      if (f.isFile()) {
        Files.copy(f.toPath(), new File(copy, f.getName()).toPath());
      }
    }
    s.leave();
    Thread writer = new Thread() {
      public void run() {
        s.join();
        s.begin();
        s.getFederation().createDatabase("db2", "adminpw");
        s.commit();
        s.leave();
      }
    };
    writer.setDaemon(true);
    writer.start();
    writer.join(1000);
    assertTrue(writer.isAlive());
    tool("MinetraSuspendDiskWrites", "-federation", url, "-resume", "secret");
    writer.join(20000);
    assertFalse(writer.isAlive());
    s.join();
    s.disconnect();
    remote.close();
    tool("MinetraServer", "-shutdown", "-federation", url, "secret");
    server.join(20000);

    MinetraDriverIf copied = TestFederation.open(new File(copy, "federation.bootstrap").getPath());
    MinetraSessionIf c = TestFederation.superuser(copied);
    Iterator<String> names = c.getFederation().getDatabaseNames();
    assertEquals("db1", names.next());
    assertFalse(names.hasNext());
    c.commit();
    c.disconnect();
    copied.close();
  }
}
