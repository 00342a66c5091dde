package minetra;

import java.io.Reader;

import org.apache.lucene.analysis.CharTokenizer;

/**
 * Any character that is not a letter or digit splits tokens, so "abc-123" gives "abc" and "123".
 */
public class LetterDigitTokenizer extends CharTokenizer {

  /** Construct a new LetterDigitTokenizer. */
  public LetterDigitTokenizer(Reader in) {
    super(in);
  }

  /** Collects only characters which satisfy
   * {@link Character#isLetterOrDigit(char)}.
   */
  public boolean isTokenChar(char c) {
    return Character.isLetterOrDigit(c);
  }
}
