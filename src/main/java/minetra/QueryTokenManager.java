/*
 * Splits a character stream into query tokens with table-driven nondeterministic automata.
 * getNextToken peeks the first character and, by lexState, runs matchSymbol, which settles
 * single-character tokens or falls into moveNfa, or startNumberScan, which runs moveNumberNfa.
 * Both automata read ahead while any state stays alive and record the longest match in matchedKind
 * and matchedPos. getNextToken then returns a QueryToken, switches lexState and scans again, or
 * throws TokenMgrError. The state arrays, stateGeneration and newStateCount are shared by both
 * automata.
 */
package minetra;

import java.io.PrintStream;

public class QueryTokenManager implements TokenManager {
  public PrintStream out = System.out;

  /**
   * Records a match of the given kind ending at pos and stops; the return value is one past the
   * match.
   */
  private final int stopAtPos(int pos, int kind) {
    matchedKind = kind;
    matchedPos = pos;
    return pos + 1;
  }

  /**
   * Records a match at pos, then reads on and continues moveNfa from newState, so a longer token
   * can replace it; if reading fails the recorded match stands.
   */
  private final int stopAtPosAndMove(int pos, int kind, int newState) {
    matchedKind = kind;
    matchedPos = pos;
    try {
      curChar = inputStream.read();
    } catch (java.io.IOException e) {
      return pos + 1;
    }
    return moveNfa(newState, pos + 1);
  }

  /**
   * The first character alone settles kinds 10 to 14 at position 0; kind 18 is recorded but
   * scanning continues in state 21; anything else starts moveNfa in state 0.
   */
  private final int matchSymbol() {
    switch (curChar) {
    case 40:
      return stopAtPos(0, 12);
    case 41:
      return stopAtPos(0, 13);
    case 43:
      return stopAtPos(0, 10);
    case 45:
      return stopAtPos(0, 11);
    case 94:
      return stopAtPos(0, 14);
    case 126:
      return stopAtPosAndMove(0, 18, 21);
    default:
      return moveNfa(0, 0);
    }
  }

  /**
   * Queues a state at most once per character step: stateSet[state] holds the generation in which
   * it was last queued, so bumping stateGeneration clears all marks without touching the array.
   */
  private final void addState(int state) {
    if (stateSet[state] != stateGeneration) {
      stateQueue[newStateCount++] = state;
      stateSet[state] = stateGeneration;
    }
  }

  /**
   * Queues nextStates[start] through nextStates[end] inclusive with no duplicate check; for
   * example, (13, 14) queues 15 and 16.
   */
  private final void addStateRange(int start, int end) {
    do {
      stateQueue[newStateCount++] = nextStates[start];
    } while (start++ != end);
  }

  private final void addStatePair(int state1, int state2) {
    addState(state1);
    addState(state2);
  }

  /**
   * Same inclusive walk through addState, so duplicates are dropped; for example, (7, 9) queues
   * 26, 27 and 28.
   */
  private final void addStateSeq(int start, int end) {
    do {
      addState(nextStates[start]);
    } while (start++ != end);
  }

  public static final long[] lowBits = {
    -2, -1, -1, -1
  };
  public static final long[] highBits = {
    0, 0, -1, -1
  };

  /**
   * Runs the main automaton from startState with curChar already loaded and returns one past the
   * last position examined. stateQueue is split into two 34-entry halves: the current states are
   * popped from one half while successors are pushed into the other, and startsAt swaps between 0
   * and 34 after each character.
   */
  private final int moveNfa(int startState, int curPos) {
    int startsAt = 0;
    newStateCount = 34;
    int stackPos = 1;
    stateQueue[0] = startState;
    // 0x7fffffff means no kind accepted yet at this position; when several states accept, the
    // smallest kind number wins.
    int kind = 0x7fffffff;

    while (true) {
      // When the generation counter reaches Integer.MAX_VALUE, the marks and the counter are reset
      // so that comparisons stay valid.
      if (++stateGeneration == 0x7fffffff) {
        resetStateSet();
      }

      // Each character range is tested with one 64-bit mask: below 64 the bit is the code itself,
      // from 64 to 127 it is the low six bits, and above that inCharClass is used.
      if (curChar < 64) {
        long bit = 1L << curChar;
        do {
          switch (stateQueue[--stackPos]) {
          case 0:
            if ((0x7bffd0f8fffffdffL & bit) != 0L) {
              if (kind > 17) {
                kind = 17;
              }
              addStateSeq(0, 6);
            } else if ((0x100000200L & bit) != 0L) {
              if (kind > 6) {
                kind = 6;
              }
            } else if (curChar == 34) {
              addState(15);
            } else if (curChar == 33 && kind > 9) {
              kind = 9;
            }
            if (curChar == 39) {
              addState(18);
            } else if (curChar == 38) {
              stateQueue[newStateCount++] = 4;
            }
            break;
          case 4:
            if (curChar == 38 && kind > 7) {
              kind = 7;
            }
            break;
          case 5:
            if (curChar == 38) {
              stateQueue[newStateCount++] = 4;
            }
            break;
          case 13:
            if (curChar == 33 && kind > 9) {
              kind = 9;
            }
            break;
          case 14:
            if (curChar == 34) {
              addState(15);
            }
            break;
          case 15:
            if ((~0x400000000L & bit) != 0L) {
              addStatePair(15, 16);
            }
            break;
          case 16:
            if (curChar == 34 && kind > 15) {
              kind = 15;
            }
            break;
          case 17:
            if (curChar == 39) {
              addState(18);
            }
            break;
          case 18:
            if ((~0x8000000000L & bit) != 0L) {
              addStatePair(18, 19);
            }
            break;
          case 19:
            if (curChar == 39 && kind > 16) {
              kind = 16;
            }
            break;
          case 21:
            if ((0x3ff000000000000L & bit) == 0L) {
              break;
            }
            if (kind > 19) {
              kind = 19;
            }
            // State 21 requeues itself on each character in its class, so a run keeps extending
            // the kind 19 match.
            stateQueue[newStateCount++] = 21;
            break;
          case 22:
            if ((0x7bffd0f8fffffdffL & bit) == 0L) {
              break;
            }
            if (kind > 17) {
              kind = 17;
            }
            addStateSeq(0, 6);
            break;
          case 23:
            if ((0x7bfff8f8fffffdffL & bit) == 0L) {
              break;
            }
            if (kind > 17) {
              kind = 17;
            }
            addStatePair(23, 24);
            break;
          case 25:
            if ((0x84002f0600000000L & bit) == 0L) {
              break;
            }
            if (kind > 17) {
              kind = 17;
            }
            addStatePair(23, 24);
            break;
          case 26:
            if ((0x7bfff8f8fffffdffL & bit) != 0L) {
              addStateSeq(7, 9);
            }
           break;
          case 27:
            if (curChar == 42 && kind > 20) {
              kind = 20;
            }
            break;
          case 29:
            if ((0x84002f0600000000L & bit) != 0L) {
              addStateSeq(7, 9);
            }
            break;
          case 30:
            if ((0xfbfffcf8fffffdffL & bit) == 0L) {
              break;
            }
            if (kind > 21) {
              kind = 21;
            }
            addStatePair(30, 31);
            break;
          case 32:
            if ((0x84002f0600000000L & bit) == 0L) {
              break;
            }
            if (kind > 21) {
              kind = 21;
            }
            addStatePair(30, 31);
            break;
          } // switch
        } while (stackPos != startsAt);
      } else if (curChar < 128) {
        long bit = 1L << (curChar & 0x3f);
        do {
          switch (stateQueue[--stackPos]) {
          case 0:
            if ((0x97ffffff97ffffffL & bit) != 0L) {
              if (kind > 17) {
                kind = 17;
              }
              addStateSeq(0, 6);
            } else if (curChar == 126) {
              stateQueue[newStateCount++] = 21;
            }
            if (curChar == 92) {
              addStateSeq(10, 12);
            } else if (curChar == 78) {
              stateQueue[newStateCount++] = 11;
            } else if (curChar == 124) {
              stateQueue[newStateCount++] = 8;
            } else if (curChar == 79) {
              stateQueue[newStateCount++] = 6;
            } else if (curChar == 65) {
              stateQueue[newStateCount++] = 2;
            }
            break;
          case 1:
            if (curChar == 68 && kind > 7) {
              kind = 7;
            }
            break;
          case 2:
            if (curChar == 78) {
              stateQueue[newStateCount++] = 1;
            }
            break;
          case 3:
            if (curChar == 65) {
              stateQueue[newStateCount++] = 2;
            }
            break;
          case 6:
            if (curChar == 82 && kind > 8) {
              kind = 8;
            }
            break;
          case 7:
            if (curChar == 79) {
              stateQueue[newStateCount++] = 6;
            }
            break;
          case 8:
            if (curChar == 124 && kind > 8) {
              kind = 8;
            }
            break;
          case 9:
            if (curChar == 124) {
              stateQueue[newStateCount++] = 8;
            }
            break;
          case 10:
            if (curChar == 84 && kind > 9) {
              kind = 9;
            }
            break;
          case 11:
            if (curChar == 79) {
              stateQueue[newStateCount++] = 10;
            }
            break;
          case 12:
            if (curChar == 78) {
              stateQueue[newStateCount++] = 11;
            }
            break;
          case 15:
            addStateRange(13, 14);
            break;
          case 18:
            addStateRange(15, 16);
            break;
          case 20:
            if (curChar == 126) {
              stateQueue[newStateCount++] = 21;
            }
           break;
          case 22:
            if ((0x97ffffff97ffffffL & bit) == 0L) {
              break;
            }
            if (kind > 17) {
              kind = 17;
            }
            addStateSeq(0, 6);
            break;
          case 23:
            if ((0x97ffffff97ffffffL & bit) == 0L) {
              break;
            }
            if (kind > 17) {
              kind = 17;
            }
            addStatePair(23, 24);
            break;
          case 24:
            if (curChar == 92) {
              // The same state passed twice is queued once, since the second addState finds it
              // already marked.
              addStatePair(25, 25);
            }
            break;
          case 25:
            if ((0x6800000078000000L & bit) == 0L) {
              break;
            }
            if (kind > 17) {
              kind = 17;
            }
            addStatePair(23, 24);
            break;
          case 26:
            if ((0x97ffffff97ffffffL & bit) != 0L) {
              addStateSeq(7, 9);
            }
            break;
          case 28:
            if (curChar == 92) {
              addStatePair(29, 29);
            }
            break;
          case 29:
            if ((0x6800000078000000L & bit) != 0L) {
              addStateSeq(7, 9);
            }
            break;
          case 30:
            if ((0x97ffffff97ffffffL & bit) == 0L) {
              break;
            }
            if (kind > 21) {
              kind = 21;
            }
            addStatePair(30, 31);
            break;
          case 31:
            if (curChar == 92) {
              addStatePair(32, 32);
            }
            break;
          case 32:
            if ((0x6800000078000000L & bit) == 0L) {
              break;
            }
            if (kind > 21) {
              kind = 21;
            }
            addStatePair(30, 31);
            break;
          case 33:
            if (curChar == 92) {
              addStateSeq(10, 12);
            }
            break;
          } // switch
        } while (stackPos != startsAt);
      } else {
        // For example, code 0x1234 gives hiByte 0x12, i1 0, l1 bit 18, i2 0 and l2 bit 52.
        int hiByte = (curChar >> 8);
        int i1 = hiByte >> 6;
        long l1 = 1L << (hiByte & 077);
        int i2 = (curChar & 0xff) >> 6;
        long l2 = 1L << (curChar & 077);
        do {
          switch (stateQueue[--stackPos]) {
          case 0:
            if (!inCharClass(hiByte, i1, i2, l1, l2)) {
              break;
            }
            if (kind > 17) {
              kind = 17;
            }
            addStateSeq(0, 6);
            break;
          case 15:
            if (inCharClass(hiByte, i1, i2, l1, l2)) {
              addStateRange(13, 14);
            }
            break;
          case 18:
            if (inCharClass(hiByte, i1, i2, l1, l2)) {
              addStateRange(15, 16);
            }
            break;
          case 23:
            if (!inCharClass(hiByte, i1, i2, l1, l2)) {
              break;
            }
            if (kind > 17) {
              kind = 17;
            }
            addStatePair(23, 24);
            break;
          case 26:
            if (inCharClass(hiByte, i1, i2, l1, l2)) {
              addStateSeq(7, 9);
            }
            break;
          case 30:
            if (!inCharClass(hiByte, i1, i2, l1, l2)) {
              break;
            }
            if (kind > 21) {
              kind = 21;
            }
            addStatePair(30, 31);
            break;
          } // switch
        } while (stackPos != startsAt);
      }

      // The latest position where any state accepted becomes the match, which gives longest-match
      // behaviour.
      if (kind != 0x7fffffff) {
        matchedKind = kind;
        matchedPos = curPos;
        kind = 0x7fffffff;
      }
      ++curPos;

      // For example, the first step pops slot 0 and pushes two states into slots 34 and 35, so
      // stackPos becomes 36, pushing restarts at 0 and startsAt becomes 34. Had nothing been
      // pushed, stackPos would equal the new startsAt and the scan would end.
      int oldStackPos = stackPos = newStateCount;
      newStateCount = startsAt;

      if (oldStackPos == (startsAt = 34 - startsAt)) {
        return curPos;
      }

      try {
        curChar = inputStream.read();
      } catch (java.io.IOException e) {
        return curPos;
      }
    } // while
  }

  private final int startNumberScan() {
    return moveNumberNfa(0, 0);
  }

  /**
   * Same double-buffered scheme with 3-entry halves; only characters below 64 can advance it,
   * since the other ranges have no active cases.
   */
  private final int moveNumberNfa(int startState, int curPos) {
    int startsAt = 0;
    newStateCount = 3;
    int i = 1;
    stateQueue[0] = startState;
    int kind = 0x7fffffff;

    while (true) {
      if (++stateGeneration == 0x7fffffff) {
        resetStateSet();
      }

      if (curChar < 64) {
        long l = 1L << curChar;
        do {
          switch (stateQueue[--i]) {
          case 0:
            if ((0x3ff000000000000L & l) == 0L) {
              break;
            }
            if (kind > 22) {
              kind = 22;
            }
            // nextStates[17] and [18] are 0 and 1, so state 0 stays alive and state 1 joins it.
            addStateRange(17, 18);
            break;
          case 1:
            if (curChar == 46) {
              addState(2);
            }
            break;
          case 2:
            if ((0x3ff000000000000L & l) == 0L) {
              break;
            }
            if (kind > 22) {
              kind = 22;
            }
            addState(2);
            break;
          }
        } while (i != startsAt);
      } else if (curChar < 128) {
        long l = 1L << (curChar & 0x3f);
        do {
          switch (stateQueue[--i]) {
          }
        } while (i != startsAt);
      } else {
        int hiByte = (curChar >> 8);
        int i1 = hiByte >> 6;
        long l1 = 1L << (hiByte & 077);
        int i2 = (curChar & 0xff) >> 6;
        long l2 = 1L << (curChar & 077);
        do {
          switch (stateQueue[--i]) {
          case 0:
            break;
          }
        } while (i != startsAt);
      }

      if (kind != 0x7fffffff) {
        matchedKind = kind;
        matchedPos = curPos;
        kind = 0x7fffffff;
      }
      ++curPos;

      int oldStackPos = i = newStateCount;
      newStateCount = startsAt;

      if (oldStackPos == (startsAt = 3 - startsAt)) {
        return curPos;
      }

      try {
        curChar = inputStream.read();
      } catch (java.io.IOException e) {
        return curPos;
      }
    } // while
  }

  public static final int[] nextStates = {
    23, 26, 27, 30, 31, 28, 24, 26, 27, 28, 25, 29, 32, 15, 16, 18, 19, 0, 1
  };

  /**
   * For a high byte of 0 it tests highBits with the low-byte block index; otherwise it tests
   * lowBits with the high-byte block index.
   */
  private static final boolean inCharClass(int hiByte, int i1, int i2, long l1, long l2) {
    switch (hiByte) {
    case 0:
      return ((highBits[i2] & l2) != 0L);
    default:
      if ((lowBits[i1] & l1) != 0L) {
        return true;
      }
      return false;
    }
  }

  /**
   * Null entries take their text from the input in makeToken.
   */
  public static final String[] tokenImage = {
    "", null, null, null, null, null, null, null, null, null, "+", "-", "(", ")", "^", null, null, null, "~"
    , null, null, null, null
  };

  public static final String[] lexStateNames = {
    "Boost", "DEFAULT"
  };

  /**
   * The lexical state to enter after each kind, or -1 to stay in the current one.
   */
  public static final int[] nextLexState = {
    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, 1
  };

  /**
   * Read in getNextToken: a set bit makes that kind be returned; a clear bit drops the token and
   * scanning continues.
   */
  public static final long[] ignoredTokens = {
    8388481
  };

  public static final long[] specialTokens = {
    64
  };

  private CharReader inputStream;
  private final int[] stateSet = new int[34];
  private final int[] stateQueue = new int[68];
  public char curChar;

  public QueryTokenManager(CharReader stream) {
    inputStream = stream;
  }

  /**
   * Restores the default lexical state and clears the stateSet marks so the new stream starts from
   * a fresh automaton.
   */
  public void reInit(CharReader stream) {
    newStateCount = 0;
    matchedPos = 0;
    lexState = defaultLexState;
    inputStream = stream;
    resetStateSet();
  }

  /**
   * Marks every state with Integer.MIN_VALUE and sets the generation one above it, so no state
   * counts as queued.
   */
  private final void resetStateSet() {
    stateGeneration = -2147483647;
    int i = 34;
    while (i-- > 0) {
      stateSet[i] = -2147483648;
    }
  }

  /**
   * Uses the fixed image when there is one, otherwise the stream's token text, and copies position
   * data from the stream getters.
   */
  private final QueryToken makeToken() {
    QueryToken token = null;
    token = QueryToken.create(matchedKind);
    token.kind = matchedKind;
    String im = tokenImage[matchedKind];
    token.text = (im == null) ? inputStream.getToken() : im;
    token.beginLine = inputStream.getMark();
    token.beginColumn = inputStream.getOffset();
    token.endLine = inputStream.getColumn();
    token.endColumn = inputStream.getLine();

    return token;
  }

  public int lexState = 1;
  public int defaultLexState = 1;
  public int newStateCount;
  public int stateGeneration;
  public int matchedPos;
  public int matchedKind;

  public final QueryToken getNextToken() {
    QueryToken m = null;
    QueryToken specialToken = null;
    int curPos = 0;

    EOFLoop:
    while (true) {
      try {
        // A failed peek is taken as end of input and yields a kind 0 token.
        curChar = inputStream.peek();
      } catch (java.io.IOException e) {
        matchedKind = 0;
        m = makeToken();
        return m;
      }

      switch (lexState) {
      case 0:
        matchedKind = 0x7fffffff;
        matchedPos = 0;
        curPos = startNumberScan();
        break;
      case 1:
        matchedKind = 0x7fffffff;
        matchedPos = 0;
        curPos = matchSymbol();
        break;
      }
      if (matchedKind != 0x7fffffff) {
        // The count read past the match end goes to skip; for example, matchedPos 2 and curPos 5
        // skip 2.
        if (matchedPos + 1 < curPos) {
          inputStream.skip(curPos - matchedPos - 1);
        }
        if ((ignoredTokens[matchedKind >> 6]
            & (1L << (matchedKind & 077))) != 0L) {
          if (nextLexState[matchedKind] != -1) {
            lexState = nextLexState[matchedKind];
          }
          m = makeToken();
          return m;
        } else {
          // token is not returned: switch lexical state and scan on
          if (nextLexState[matchedKind] != -1) {
            lexState = nextLexState[matchedKind];
          }
          continue EOFLoop;
        }
      } else {
        // Nothing matched, so the error carries the position, whether input ended, and the text
        // read so far (empty when at most one character was scanned). At end of input the column
        // advances, or, after a line break, the line advances and the column resets.
        int error_line = inputStream.getColumn();
        int error_column = inputStream.getLine();
        String error_after = null;
        boolean EOFSeen = false;
        try {
          inputStream.read();
          inputStream.skip(1);
        } catch (java.io.IOException e1) {
          EOFSeen = true;
          error_after = curPos <= 1 ? "" : inputStream.getToken();
          if (curChar == '\n' || curChar == '\r') {
            error_line++;
            error_column = 0;
          } else {
            error_column++;
          }
        }
        if (!EOFSeen) {
          inputStream.skip(1);
          error_after = curPos <= 1 ? "" : inputStream.getToken();
        }
        throw new TokenMgrError(EOFSeen, lexState, error_line,
            error_column, error_after, curChar, 0);
      }
    }
  }

}
