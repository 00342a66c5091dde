package com.minetra.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Issue 9, job 4: a replica made from a master server follows the master's commits. */
public class ReplicationTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static boolean has(Iterator<String> ids, String id) {
    while (ids.hasNext()) {
      if (ids.next().equals(id)) return true;
    }
    return false;
  }

  @Test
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
    session.commit();
    MinetraSessionIf copy = replica.createSession();
    copy.connect("superuser", "superpw", null);
    boolean followed = false;
    for (int tries = 0; !followed && tries < 100; tries++) {
      copy.begin();
      followed = copy.getFederation().hasDatabase("db");
      copy.rollback();
      if (!followed) Thread.sleep(100);
    }
    assertTrue("the replica did not follow the master's commit", followed);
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
