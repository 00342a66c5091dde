/*
 * Filters an underlying term enumeration, exposing only terms accepted by the subclass's matches
 * test. Enumeration stops when the subclass reports exhaustion.
 */
package minetra;

public abstract class TermFilterEnum extends TermEnumeration
{
  private String term = null;
  private TermEnumeration source = null;

  public TermFilterEnum(IndexReader reader, String term)  {
  }

  public abstract boolean isExhausted();
  public abstract boolean matches(String value);
  public abstract float getScore();

  /**
   * Setting the source advances to the first matching term, so getName is valid immediately
   * afterwards.
   */
  public void setSource(TermEnumeration actualEnum)
  {
    source = actualEnum;
    nextTerm();
  }

  public boolean nextTerm() {
    if(source == null) {
      return false;
    } else {
      term = null;
      // Non-matching terms are skipped. When the source runs out or isExhausted is true, term
      // stays null and false is returned.
      while(term == null) {
        if(isExhausted() || !source.nextTerm()) {
          return false;
        } else {
          String candidate = source.getName();
          if(matches(candidate)) {
            term = candidate;
            return true;
          }
        }
      }
      term = null;
      return false;
    }
  }

  public String getName() {
    return term;
  }
}
