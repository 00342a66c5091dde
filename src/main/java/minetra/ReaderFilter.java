package minetra;

/**
 * The terms of a reader that are like a given term: those whose edit distance to it, taken
 * against the shorter of the two lengths, leaves a similarity above one half. Each term's score
 * grows with its similarity, from 0 at one half to 1 for the term itself.
 */
public final class ReaderFilter extends TermFilterEnum {

  private static final float MINIMUM_SIMILARITY = 0.5f;

  private final String text;
  private float similarity;

  public ReaderFilter(IndexReader reader, String term) {
    super(reader, term);
    this.text = term;
    setSource(reader.termsFrom(""));
  }

  public boolean isExhausted() {
    return false;
  }

  public boolean matches(String value) {
    if (value == null) {
      return false;
    }
    int shorter = Math.min(text.length(), value.length());
    if (shorter == 0) {
      similarity = text.length() == value.length() ? 1.0f : 0.0f;
    } else {
      similarity = 1.0f - ((float) editDistance(text, value) / (float) shorter);
    }
    return similarity > MINIMUM_SIMILARITY;
  }

  public float getScore() {
    return (similarity - MINIMUM_SIMILARITY) / (1.0f - MINIMUM_SIMILARITY);
  }

  /** The least number of characters to insert, delete or replace to turn s into t. */
  private static int editDistance(String s, String t) {
    int[] previous = new int[t.length() + 1];
    int[] current = new int[t.length() + 1];
    for (int j = 0; j <= t.length(); j++) {
      previous[j] = j;
    }
    for (int i = 1; i <= s.length(); i++) {
      current[0] = i;
      for (int j = 1; j <= t.length(); j++) {
        int replace = previous[j - 1] + (s.charAt(i - 1) == t.charAt(j - 1) ? 0 : 1);
        current[j] = Math.min(replace, Math.min(previous[j] + 1, current[j - 1] + 1));
      }
      int[] swap = previous;
      previous = current;
      current = swap;
    }
    return previous[t.length()];
  }
}
