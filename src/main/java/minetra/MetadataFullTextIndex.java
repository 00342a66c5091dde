/*
 * Full-text index over metadata entries: each entry's string value is split into terms by a Lucene
 * analyzer, and each term is stored or removed as a key pointing at the entry. The analyzer is
 * created once on first use, either from a configured class name or as a default stop-word
 * analyzer built from the index options. Lookups by term return the matching nodes wrapped as
 * full-text term info.
 */
package minetra;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

public class MetadataFullTextIndex extends RecordBase implements SearchIndex {
  private Analyzer analyzer;

  //------------------------------------------------------------------------------------
  public MetadataFullTextIndex(PageHandle page, int slot) {
    super(page, slot);
  }

  //------------------------------------------------------------------------------------
  public static MetadataFullTextIndex create(AbstractNodeDocument context, String name, int options,
          String keyName, String analyzerClassName) {
    MetadataFullTextIndex index = create(context, 10, name,
            options, keyName, analyzerClassName);
    index.bindToContext(context);
    return index;
  }

  //------------------------------------------------------------------------------------
  public int getTypeMask() {
    return 0;
  }

  /** Uses the configured analyzer class, or the default analyzer if none is set. */
  private Analyzer createAnalyzer() {
    String analyzerClassName= getAnalyzerClassName();
    if (analyzerClassName == null) {
      return new StandardStopAnalyzer(getOptions());
    }
    else {
      return ElementFullTextIndex.loadAnalyzer(getSession(), analyzerClassName);
    }
  }

  public Analyzer getAnalyzer() {
    // Created lazily and cached, so the analyzer class is resolved only once per instance and a
    // later change to the analyzer setting is not seen by this object.
    if (analyzer == null) analyzer= createAnalyzer();
    return analyzer;
  }

  public TokenStream tokenize(String text) {
    Reader reader= new StringReader(text);
    Analyzer analyzer= getAnalyzer();
    return analyzer.tokenStream(null, reader);
  }

  /** Adds or removes each term of the key, or hands it to the creator if one is given. */
  public void indexTerms(AttributeEntry entry, String key, PairCallback creator, boolean add) {
    try {
      TokenStream ts= tokenize(key);
      // Uses the older Lucene token API, where next() returns null once the stream is exhausted; a
      // key that produces no tokens changes nothing.
      Token t= ts.next();
      while (t != null) {
        String term= t.termText();
        // When a creator is supplied, every term goes to it and the add flag is ignored.
        if (creator == null) {
          if (add) put(term, entry); else removeEntry(term, entry);
        }
        else {
          creator.accept(term, entry);
        }
        t= ts.next();
      }
    }
    catch (IOException ioe) {
      throw new MinetraException(MinetraException.INTERNAL_ERROR, ioe);
    }
  }

  public void apply(PairCallback creator, String key, AttributeEntry value) {
    boolean doUpdate= false;
    indexTerms(value, key, creator, doUpdate);
  }

  public void addEntry(AttributeEntry entry, boolean add) {
    // The entry value must be a String; any other type fails the cast.
    String key = (String) entry.getValue();
    indexTerms(entry, key, null, add);
  }

  @Override
  public int getType() {
    return 9;
  }

  public String toString() {
    return "Metadata full text index [" + getName() + "]";
  }

  public int getKeyCount() {
    return 1;
  }

  public TermInfoIterator getTermInfo(String term) {
    MinetraNodeIteratorIf iterator =  getNodesByKey(term);
    return new ElementFullTextIndex.FullTextTermInfoIterator(iterator);
  }

  public boolean isElementIndex() {
    return false;
  }

}
