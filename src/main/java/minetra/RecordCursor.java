package minetra;

import java.io.IOException;

// A RecordCursor walks the entries of a TermPositions source and the
// positions within each entry. Cursors can be chained through the next
// field.

public final class RecordCursor {
  // The source of the entries and positions.
  public TermPositions source;
  // Offsets of this cursor are relative to this base value.
  public int base;
  // On which position of the source are we; Long.MAX_VALUE once the
  // source is exhausted.
  public long current;
  // How many positions of the current entry are left.
  public int remaining;
  // The kind of token it is.
  public byte kind;
  // At which position in the element are we.
  public int offset;

  public RecordCursor next;

  public RecordCursor(TermPositions source, int base) throws java.io.IOException {
    this.source = source;
    this.base = base;
  }

  // Advance the source to the next entry, copying its values into the
  // members of this cursor.
  public final boolean advance() throws java.io.IOException {
    // Long.MAX_VALUE marks an exhausted cursor; kind and offset keep the values of the last entry.
    if(!source.nextTermNode()) {
      current = Long.MAX_VALUE;
      return false;
    }
    current = source.getTermNodeId();
    kind = source.getTermNorm();
    offset = 0;

    return true;
  }

  /**
   * Loads the position count of the current entry and moves to its first position, so it is meant
   * to run after advance() returned true.
   */
  public final void reset() throws java.io.IOException {
    remaining = source.getTermFrequency();
    step();
  }

  // Move to the next position of this element, if any are left.
  public final boolean step() throws java.io.IOException {
    // remaining is decremented even when it is zero, so it goes negative and later calls keep
    // returning false. Offsets are stored relative to base, e.g. 107 with base 100 gives 7.
    if(remaining-- > 0) {
      offset = source.nextTermPosition() - base;
      return true;
    }

    return false;
  }
}
