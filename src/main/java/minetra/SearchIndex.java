package minetra;

import com.minetra.index.interfaces.MinetraIndexIf;

import org.apache.lucene.analysis.Analyzer;

/**
 * An MinetraIndexIf that also exposes its Lucene Analyzer and per-field settings.
 */
public interface SearchIndex extends MinetraIndexIf {

    int getKeyCount();
    
    TermInfoIterator getTermInfo(String term);
    
    Analyzer getAnalyzer();
    
    boolean isElementIndex();
}
