package com.minetra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

import minetra.TestFederation;

import org.junit.Test;

public class MinetraCommandLineToolTest {

  private static class Tool extends MinetraCommandLineTool {
    Tool() {
      super("test tool");
      initArgumentDeclarations();
    }

    public void initArgumentDeclarations() {
      super.initArgumentDeclarations();
      addValueOption("pagesize", "Page size", Integer.class);
      addValueOption("log", "Log directory", String.class);
      addArgument("target", "Target", String.class);
    }

    public void performAction() {
    }
  }

  private static String error(String... args) throws Exception {
    try {
      new Tool().parseArguments(args);
    } catch (MinetraToolException e) {
      return e.getMessage();
    }
    fail("no error for " + String.join(" ", args));
    return null;
  }

  @Test
  public void parsesOptionsValuesAndArguments() throws Exception {
    Tool tool = new Tool();
    assertTrue(tool.parseArguments(new String[] {"-pagesize", "8192", "-verbose", "-Dminetra.test=on", "out"}));
    assertEquals(8192, tool.getIntegerArgument("pagesize"));
    assertTrue(tool.getBooleanArgument("verbose"));
    assertFalse(tool.getBooleanArgument("debug"));
    assertNull(tool.getStringArgument("log"));
    assertEquals("out", tool.getStringArgument("target"));
    assertEquals("on", System.getProperty("minetra.test"));
  }

  @Test
  public void exitOptionStopsParsing() throws Exception {
    Tool tool = new Tool();
    assertFalse(tool.parseArguments(new String[] {"-help", "-bogus"}));
    assertTrue(tool.getBooleanArgument("help"));
  }

  @Test
  public void reportsCommandLineErrors() throws Exception {
    assertEquals("Invalid option: -bogus", error("-bogus", "out"));
    assertEquals("Expected a value for pagesize", error("out", "-pagesize"));
    assertEquals("Expected a value for log instead of new option verbose", error("-log", "-verbose", "out"));
    assertEquals("Missing argument(s) : target", error("-log", "dir"));
    assertEquals("Unexpected argument: more", error("out", "more"));
    assertEquals("Value big for pagesize is not valid for type java.lang.Integer", error("-pagesize", "big", "out"));
  }

  @Test(timeout = 60000)
  public void createReplicaRegistersItsReplicaId() throws Exception {
    String bootstrap = TestFederation.create();
    new MinetraCreateReplica().runUnprotected(new String[] {"-federation", bootstrap, "-replicaid", "r1", "secret"});
    // a wrong password at connect reaches run(), which exits with status 1
    try {
      new MinetraCreateReplica().runUnprotected(new String[] {"-federation", bootstrap, "-replicaid", "r2", "wrong"});
      fail("no error for a wrong password");
    } catch (MinetraException e) {
      assertEquals(MinetraException.AUTHENTICATION_ERROR, e.getErrorCode());
    }
    MinetraDriverIf driver = TestFederation.open(bootstrap);
    MinetraSessionIf session = TestFederation.superuser(driver);
    assertEquals("r1", session.getFederation().getReplicators().next());
    session.rollback();
    driver.close();
  }

  @Test
  public void checkOptionPresentNamesTheOption() throws Exception {
    Tool tool = new Tool();
    tool.parseArguments(new String[] {"out"});
    try {
      tool.checkOptionPresent("log");
      fail();
    } catch (MinetraToolException e) {
      assertEquals("Expected option: -log", e.getMessage());
    }
  }
}
