/*
 * Checks the federation MBean through the platform MBean server only, by getAttribute and invoke
 * under one fixed ObjectName. It reads the bootstrap path and statistics while stopped, then
 * starts the server, opens a listener on a free port and connects to it, then resets and stops.
 * Row 0 of the statistics reads "Server not running" before start and after stop. Unregistering in
 * finally frees the name for later registrations in the same JVM.
 */
package com.minetra.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.Socket;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.TabularData;

import minetra.TestFederation;

import org.junit.Test;

/** The federation's MBean on the platform MBean server. */
public class MinetraFederationMBeanTest {

  @Test(timeout = 60000)
  public void showsAttributesAndRunsOperations() throws Exception {
    String boot = TestFederation.create();
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    ObjectName name = new ObjectName("com.minetra:type=Federation,name=test");
    server.registerMBean(new MinetraFederationMBean(boot), name);
    try {
      // Both sides are made absolute, so a relative bootstrap path still equals the path the MBean
      // reports.
      assertEquals(new File(boot).getAbsolutePath(),
          new File((String) server.getAttribute(name, "bootstrapFileName")).getAbsolutePath());
      TabularData stopped = (TabularData) server.getAttribute(name, "statistics");
      assertEquals("Server not running", stopped.get(new Object[] {0}).get("Name"));

      // The signature must name the primitive "int" so the server matches the operation taking
      // 200.
      server.invoke(name, "start", new Object[] {200}, new String[] {"int"});
      TabularData running = (TabularData) server.getAttribute(name, "statistics");
      // While running, row 0 may be missing or hold another name; only the stopped marker is ruled
      // out.
      assertFalse(running.containsKey(new Object[] {0})
          && "Server not running".equals(running.get(new Object[] {0}).get("Name")));
      // Port 0 asks for any free port; the returned bound port is then proven open by the socket
      // connecting.
      int port = (Integer) server.invoke(name, "startListener", new Object[] {0}, new String[] {"int"});
      new Socket("localhost", port).close();
      server.invoke(name, "reset", null, null);
      server.invoke(name, "stop", null, null);
      TabularData again = (TabularData) server.getAttribute(name, "statistics");
      assertTrue("Server not running".equals(again.get(new Object[] {0}).get("Name")));
    } finally {
      server.unregisterMBean(name);
    }
  }
}
