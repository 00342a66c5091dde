package minetra;

import java.io.IOException;

/**
 * The terms of a reader that match a pattern in which '*' stands for any run of characters and
 * '?' for one character. The terms are read from the first one that starts with the pattern's
 * text before its first wildcard, and the scan ends at the first term that does not.
 */
public final class TermTokenStream extends TermFilterEnum {

  private final String pattern;
  private final String prefix;
  private boolean exhausted = false;

  public TermTokenStream(IndexReader reader, String pattern) throws IOException {
    super(reader, pattern);
    this.pattern = pattern;
    int star = pattern.indexOf('*');
    int mark = pattern.indexOf('?');
    int end = star == -1 ? mark : (mark == -1 ? star : Math.min(star, mark));
    this.prefix = end == -1 ? pattern : pattern.substring(0, end);
    setSource(reader.termsFrom(prefix));
  }

  public boolean isExhausted() {
    return exhausted;
  }

  public boolean matches(String value) {
    if (value == null || !value.startsWith(prefix)) {
      exhausted = true;
      return false;
    }
    return wildcardEquals(pattern, prefix.length(), value, prefix.length());
  }

  public float getScore() {
    return 1.0f;
  }

  /** Whether the pattern from patternIndex matches the text from textIndex to its end. */
  private static boolean wildcardEquals(String pattern, int patternIndex, String text, int textIndex) {
    while (patternIndex < pattern.length()) {
      char p = pattern.charAt(patternIndex);
      if (p == '*') {
        // A run of '*' matches any rest of the text that the pattern after it matches.
        for (int i = textIndex; i <= text.length(); i++) {
          if (wildcardEquals(pattern, patternIndex + 1, text, i)) {
            return true;
          }
        }
        return false;
      }
      if (textIndex >= text.length() || (p != '?' && p != text.charAt(textIndex))) {
        return false;
      }
      patternIndex++;
      textIndex++;
    }
    return textIndex == text.length();
  }
}
