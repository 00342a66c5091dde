package com.minetra.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MinetraCDRunnerTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  static String[] mainArgs;

  public static class Application {
    public static void main(String[] args) {
      mainArgs = args;
    }
  }

  @Test(timeout = 60000)
  public void copiesLocalFilesRegistersDatabasesAndRunsTheClass() throws Exception {
    File data = folder.newFolder("data");
    File local = new File(data, "local");
    local.mkdir();
    Files.write(new File(local, "settings.txt").toPath(), "kept".getBytes());
    new File(local, "work.db").createNewFile();
    new File(data, "catalog.db").createNewFile();
    String tmp = folder.newFolder("tmp").getPath() + File.separator;

    new MinetraCDRunner().runUnprotected(new String[] {"-tmpdir", tmp, "-datadir", data.getPath(),
        "-xhivedir", "stubs", Application.class.getName()});

    assertEquals("kept", new String(Files.readAllBytes(new File(tmp, "settings.txt").toPath())));
    List<String> catalog = Files.readAllLines(new File(tmp, "minetraDatabase.bootstrap").toPath());
    assertEquals(3, catalog.size());
    assertTrue(catalog.get(0).startsWith("installfd "));
    assertTrue(catalog.get(1).contains("-db catalog ") && catalog.get(1).contains(data.getPath() + "/catalog.db"));
    assertTrue(catalog.get(2).contains("-db work ") && catalog.get(2).contains(tmp + "/work.db"));
    assertArrayEquals(new String[] {tmp}, mainArgs);
  }

  @Test(timeout = 60000)
  public void withoutTmpdirTheFilesLandInsideJavaIoTmpdir() throws Exception {
    File data = folder.newFolder("data");
    new File(data, "local").mkdir();
    File tmp = folder.newFolder("tmp");
    String saved = System.getProperty("java.io.tmpdir");
    System.setProperty("java.io.tmpdir", tmp.getPath());
    try {
      new MinetraCDRunner().runUnprotected(new String[] {"-datadir", data.getPath(), "-xhivedir", "stubs",
          Application.class.getName()});
    } finally {
      System.setProperty("java.io.tmpdir", saved);
    }
    String catalog = new String(Files.readAllBytes(new File(tmp, "minetraDatabase.bootstrap").toPath()));
    assertTrue(catalog.contains(" -fdfilepath " + tmp.getPath() + File.separator + "xhivedatabase.fdb "));
    assertArrayEquals(new String[] {tmp.getPath() + File.separator}, mainArgs);
  }
}
