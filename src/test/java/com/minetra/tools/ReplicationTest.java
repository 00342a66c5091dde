package com.minetra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Iterator;

import minetra.TestFederation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A replica made from a master server follows the master's commits. */
public class ReplicationTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static boolean has(Iterator<String> ids, String id) {
    while (ids.hasNext()) {
      if (ids.next().equals(id)) return true;
    }
    return false;
  }

  @Test(timeout = 60000)
  public void registrationsAreCheckedAndKeptInTheBootstrapFile() throws Exception {
    MinetraDriverIf driver = TestFederation.open(TestFederation.create());
    MinetraSessionIf session = TestFederation.superuser(driver);
    MinetraFederationIf federation = session.getFederation();
    federation.registerReplicator("r1");
    federation.registerReplicator("r2");
    federation.unregisterReplicator("r2");
    try {
      federation.registerReplicator("r1");
      fail("registered r1 twice");
    } catch (MinetraException e) {
      assertEquals(106, e.getErrorCode());
    }
    try {
      federation.unregisterReplicator("r2");
      fail("unregistered r2 twice");
    } catch (MinetraException e) {
      assertEquals(100, e.getErrorCode());
    }
    session.commit();
    session.terminate();
    driver.close();

    driver.init(256);
    session = TestFederation.superuser(driver);
    assertTrue(has(session.getFederation().getReplicators(), "r1"));
    assertFalse(has(session.getFederation().getReplicators(), "r2"));
    session.commit();
    session.terminate();
    driver.close();
  }

  @Test(timeout = 60000)
  public void replicaFollowsTheMaster() throws Exception {
    String masterBoot = new File(tmp.getRoot(), "master/fed.bootstrap").getPath();
    String replicaBoot = new File(tmp.getRoot(), "replica/fed.bootstrap").getPath();
    MinetraDriverFactory.getFederationFactory().createFederation(masterBoot, "", 4096, "superpw");
    MinetraDriverIf master = MinetraDriverFactory.getDriver(masterBoot);
    master.init(200);
    ServerSocket listen = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
    master.startListenerThread(listen);
    String url = "minetra://localhost:" + listen.getLocalPort();

    new MinetraCreateReplica().runUnprotected(new String[] {"-federation", url, "-add", "r1",
        "-replicabootstrappath", replicaBoot, "superpw"});
    MinetraSessionIf session = master.createSession();
    session.connect("superuser", "superpw", null);
    session.begin();
    assertTrue(has(session.getFederation().getReplicators(), "r1"));
    session.commit();

    MinetraDriverIf replica = MinetraDriverFactory.getDriver(replicaBoot);
    replica.configureReplicator(url, "r1");
    replica.init(200);
    session.begin();
    session.getFederation().createDatabase("db", "adminpw");
    // A master sends its replicas only the log it has forced.
    session.commit(MinetraSessionIf.COMMIT_WRITE_SYNC);
    MinetraSessionIf.TimeStamp committed = session.getUpdateTimeStamp();
    MinetraSessionIf copy = replica.createSession();
    copy.connect("superuser", "superpw", null);
    copy.waitForTimeStamp(committed);
    copy.begin();
    assertTrue("the replica did not follow the master's commit", copy.getFederation().hasDatabase("db"));
    copy.rollback();
    copy.terminate();
    replica.close();

    new MinetraUnregisterReplica().runUnprotected(new String[] {"-federation", url, "-replicaid", "r1", "superpw"});
    session.begin();
    assertFalse(has(session.getFederation().getReplicators(), "r1"));
    session.commit();
    session.terminate();
    master.close();
  }
}
