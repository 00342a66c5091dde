package minetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

/** The edit script under XUpdateDiffGenerator. */
public class LcsDiffTest {

  private static ArrayList<String> chars(String s) {
    return new ArrayList<String>(Arrays.asList(s.isEmpty() ? new String[0] : s.split("")));
  }

  @Test
  public void removedAndAddedElementsOfAShortestEditScript() {
    ArrayList<String> removed = new ArrayList<String>();
    ArrayList<String> added = new ArrayList<String>();
    assertTrue(LcsDiff.computeLcs(chars("abcabba"), chars("cbabac"), removed, added,
        Comparator.<String>naturalOrder(), false));
    assertEquals(3, removed.size());
    assertEquals(2, added.size());
    ArrayList<String> common = new ArrayList<String>();
    assertTrue(LcsDiff.computeLcs(chars("abcabba"), chars("cbabac"), common, new ArrayList<String>(),
        Comparator.<String>naturalOrder(), false, true));
    assertEquals(4, common.size());
    // two empty lists: nothing removed or added
    ArrayList<String> none = new ArrayList<String>();
    assertTrue(LcsDiff.computeLcs(chars(""), chars(""), none, none, Comparator.<String>naturalOrder(), false));
    assertTrue(none.isEmpty());
  }

  @Test
  public void givesUpBeyondTheTenthDiagonalUnlessForced() {
    ArrayList<String> removed = new ArrayList<String>();
    ArrayList<String> added = new ArrayList<String>();
    assertFalse(LcsDiff.computeLcs(chars("aaaaaaaaaaaa"), chars("bbbbbbbbbbbb"), removed, added,
        Comparator.<String>naturalOrder(), false));
    assertTrue(LcsDiff.computeLcs(chars("aaaaaaaaaaaa"), chars("bbbbbbbbbbbb"), removed, added,
        Comparator.<String>naturalOrder(), true));
    assertEquals(12, removed.size());
    assertEquals(12, added.size());
  }
}
