package minetra;

import java.io.Reader;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

/**
 * Letter and digit tokenizer with optional lower casing and stop word removal.
 */

public class StandardStopAnalyzer extends Analyzer {
  private Set stopWords;
  private int options;

  //------------------------------------------------------------------------------------
  /**
   * Specify options (lower case/stop words) as flags.
   */
  public StandardStopAnalyzer(int options) {
    this.options = options;
  }

  /**
   * Builds an analyzer (lower case + stop words)
   */
  public StandardStopAnalyzer() {
    // Both flags set: 536870912 (lower case) + 1073741824 (stop words) = 1610612736.
    this(1610612736);
  }

  //------------------------------------------------------------------------------------
  /**
   * Returns the standard English stop words as a Set.
   * @see StandardAnalyzer#STOP_WORDS
   */
  private Set getStopWords() {
    if (stopWords == null) {
      // Built once per analyzer, and only when the stop-word flag is set.
      stopWords= StopFilter.makeStopSet(StandardAnalyzer.STOP_WORDS);
    }
    return stopWords;
  }

  /** Constructs a letter/digit tokenizer, optionally filtered by a {@link LowerCaseFilter}
  and a {@link StopFilter}. */
  public final TokenStream tokenStream(String fieldName, Reader reader) {
    TokenStream result= new LetterDigitTokenizer(reader);
    // lower case flag
    if (BitFlags.hasFlags(options, 536870912)) {
      result= new LowerCaseFilter(result);
    }
    // stop words flag
    if (BitFlags.hasFlags(options, 1073741824)) {
      // Runs after lower casing when both flags are set, so upper-case forms of the lower-case
      // stop words are removed too.
      result= new StopFilter(result, getStopWords());
    }
    return result;
  }

}
