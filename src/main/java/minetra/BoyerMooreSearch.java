/*
 * Finds a fixed pattern in a text range with a Boyer-Moore-Horspool style scan. The constructor
 * builds a skip table once, and each search compares a window from its end backwards, then shifts
 * the window by the table entry for the mismatching text character. Entries are indexed by
 * character modulo the table size, so colliding characters keep the smaller, safe shift.
 */
package minetra;

public class BoyerMooreSearch {
    public char[] pattern;
    public int[] skipTable;
    public boolean ignoreCase;

    /**
     * Entries default to the pattern length; for "abc" without collisions, 'a' gets 2, 'b' 1 and
     * 'c' 0.
     */
    public BoyerMooreSearch(String patternString, int tableSize, boolean ignoreCase) {
        pattern = patternString.toCharArray();
        skipTable = new int[tableSize];
        this.ignoreCase = ignoreCase;
        int length = pattern.length;
        for (int i = 0; i < skipTable.length; ++i) {
            skipTable[i] = length;
        }
        for (int i = 0; i < length; ++i) {
            char ch = pattern[i];
            int diff = length - i - 1;
            int index = ch % skipTable.length;
            if (diff < skipTable[index]) {
                skipTable[index] = diff;
            }
            // Case variants get the same distance, so a text char of either case never shifts past
            // a possible match.
            if (this.ignoreCase) {
                ch = Character.toUpperCase(ch);
                index = ch % skipTable.length;
                if (diff < skipTable[index]) {
                    skipTable[index] = diff;
                }
                ch = Character.toLowerCase(ch);
                index = ch % skipTable.length;
                if (diff < skipTable[index]) {
                    skipTable[index] = diff;
                }
            }
        }
    }

    public int indexOf(String text, int start, int limit) {
        if (ignoreCase) {
            return indexOfIgnoreCase(text, start, limit);
        }
        int patternLength = pattern.length;
        if (patternLength == 0) {
            return start;
        }
        // index is the window's exclusive end, so a match must end at or before limit.
        int index = start + patternLength;
        while (index <= limit) {
            int patternIndex = patternLength;
            int nextIndex = index + 1;
            char ch;
            do {
                --index;
                if ((ch = text.charAt(index)) != pattern[--patternIndex]) {
                    break;
                }
                if (patternIndex == 0) {
                    return index;
                }
            } while (patternIndex > 0);
            // The nextIndex floor makes each shift at least one. For "abc" in "xxabc" with limit
            // 5, the first window mismatches 'a' at 2, so index becomes 2+2+1=5 and the next
            // window finds the match at 2.
            index += skipTable[ch % skipTable.length] + 1;
            if (index < nextIndex) {
                index = nextIndex;
            }
        }
        return -1;
    }

    public int indexOfIgnoreCase(String text, int start, int limit) {
        int patternLength = pattern.length;
        if (patternLength == 0) {
            return start;
        } else {
            int index = start + patternLength;
            while (index <= limit) {
                int patternIndex = patternLength;
                int nextIndex = index + 1;
                char ch;
                do {
                    --index;
                    char ch1 = ch = text.charAt(index);
                    char ch2 = pattern[--patternIndex];
                    // Characters match when equal as-is, after upper-casing, or after lower-casing
                    // both upper-cased forms.
                    if (ch1 != ch2) {
                        ch1 = Character.toUpperCase(ch1);
                        ch2 = Character.toUpperCase(ch2);
                        if (ch1 != ch2 && Character.toLowerCase(ch1) != Character.toLowerCase(ch2)) {
                            break;
                        }
                    }
                    if (patternIndex == 0) {
                        return index;
                    }
                } while (patternIndex > 0);
                index += skipTable[ch % skipTable.length] + 1;
                if (index < nextIndex) {
                    index = nextIndex;
                }
            }
            return -1;
        }
    }
}
