package com.minetra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.federationset.interfaces.MinetraFederationSetFactory;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The federation set tool writes the set's file. */
public class MinetraFederationSetToolTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * getDeclaredConstructor plus setAccessible lets the test create the tool although its
   * constructor is not public.
   */
  private static void tool(String... args) throws Exception {
    Constructor<MinetraFederationSetTool> c = MinetraFederationSetTool.class.getDeclaredConstructor();
    c.setAccessible(true);
    c.newInstance().runUnprotected(args);
  }

  @Test
  public void createAddAndRemoveFederations() throws Exception {
    String set = new File(tmp.getRoot(), "set.xml").getPath();
    tool("create", set);
    tool("-name", "db1", "-value", "/data/db1.bootstrap", "addfd", set);
    // The map of a set loaded once; the later isEmpty checks expect each removal, by file or
    // through the server, to show in this same map without reloading it.
    Map<String, String> federations = MinetraFederationSetFactory.getFederationSet(set, null).getFederationMap();
    assertEquals(Collections.singletonMap("db1", "/data/db1.bootstrap"), new HashMap<String, String>(federations));
    tool("-name", "db1", "removefd", set);
    assertTrue(federations.isEmpty());
    try {
      tool("-name", "db1", "removefd", set);
      fail("removing an absent name");
    } catch (MinetraToolException expected) {
    }
    // Through a set server too, removefd finds the name that addfd put there.
    ServerSocket listen = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
    MinetraFederationSetFactory.getFederationSet(set, null).startListenerThread(listen);
    String url = "minetra://localhost:" + listen.getLocalPort();
    tool("-name", "db2", "-value", "/data/db2.bootstrap", "addfd", url);
    tool("-name", "db2", "removefd", url);
    assertTrue(federations.isEmpty());
    listen.close();
    try {
      tool("create", set);
      fail("created over an existing set");
    } catch (java.io.IOException expected) {
    }
  }
}
