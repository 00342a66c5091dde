/*
 * Runs full-text queries either against a stored SearchIndex or against a single string tokenized
 * into a temporary in-memory index. Both paths end in searchWithAnalyzer, which reads the option
 * string and swaps in a named analyzer when one is given. It then parses the query text into a
 * WeightedQuery and executes it through TermQueryResult. Options is the shared parser for the
 * ';'-separated option string.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.StringReader;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

public class FullTextQueries {
   public static NodeIteratorIf searchIndex(String queryString, SearchIndex index, String options, AbstractSession session) {
      // The index supplies both the analyzer and whether it is an element index.
      return searchWithAnalyzer(queryString, new IndexTermReader(index), index.getAnalyzer(), options, session, index.isElementIndex());
   }

   /**
    * An analyzer named in the options replaces the one passed in. Query syntax errors surface as
    * MinetraException 4001 carrying the query string.
    */
   public static NodeIteratorIf searchWithAnalyzer(String queryString, IndexReader indexReader, Analyzer analyzer, String options, AbstractSession session, boolean isElementIndex) {
      try {
         FullTextQueries.Options opts = new FullTextQueries.Options(options);
         if (opts.analyzerName != null) {
            analyzer = ElementFullTextIndex.loadAnalyzer(session, opts.analyzerName);
         }

         TermQueryResult searcher = new TermQueryResult(indexReader, isElementIndex);
         // The analyze-wildcards option decides how the parser treats wildcard terms through
         // opts.analyzeWildcards.
         WeightedQuery query = TextQueryParser.parseQuery(queryString, analyzer, opts.analyzeWildcards);
         return searcher.executeQuery(query, session);
      } catch (ParseException pe) {
         throw new MinetraException(MinetraException.FTS_QUERY_PARSE_ERROR, pe, queryString);
      } catch (IOException e) {
         throw new MinetraException(MinetraException.INTERNAL_ERROR, "Did not see this one comming");
      }
   }

   private static Analyzer resolveAnalyzer(AbstractSession session, String analyzerClassName) {
      // Without a class name, the StandardStopAnalyzer is built with its fixed argument; with one,
      // the class is loaded through ElementFullTextIndex.
      return analyzerClassName != null ? ElementFullTextIndex.loadAnalyzer(session, analyzerClassName) : new StandardStopAnalyzer(1610612736);
   }

   public static NodeIteratorIf searchText(String queryString, String text, String analyzerClassName, String options, AbstractSession session) {
      Analyzer analyzer = resolveAnalyzer(session, analyzerClassName);
      // The text is tokenized with the chosen analyzer, postings are gathered per term in a sorted
      // TreeMap, and the resulting TermIndex serves as the IndexReader, searched as a non-element
      // index.
      TokenStream ts = analyzer.tokenStream(null, new StringReader(text));
      TreeMap<String, TermPostings> postings = new TreeMap<>();
      int totalPostings = TermPostings.indexTokens(ts, postings);
      IndexReader reader = new TermIndex(postings, totalPostings);
      return searchWithAnalyzer(queryString, reader, analyzer, options, session, false);
   }

   public static boolean includesAttributes(String options) {
      // The whole option string is parsed, so an unknown option throws here too.
      FullTextQueries.Options opts = new FullTextQueries.Options(options);
      return opts.includeAttributes;
   }

   // Parses a ';'-separated option list; a token containing '.' names an analyzer class.
   private static final class Options {
      public String analyzerName;
      public boolean includeAttributes;
      public boolean analyzeWildcards;

      /**
       * A null string leaves both flags false and the analyzer null. Tokens must match exactly;
       * when several contain '.', the last one becomes the analyzer, and any other unrecognized
       * token throws.
       */
      public Options(String options) {
         if (options != null) {
            StringTokenizer st = new StringTokenizer(options, ";");

            while(true) {
               while(st.hasMoreTokens()) {
                  String tok = st.nextToken();
                  if (tok.length() > 0) {
                     if ("include-attrs".equals(tok)) {
                        this.includeAttributes = true;
                     } else if ("analyze-wildcards".equals(tok)) {
                        this.analyzeWildcards = true;
                     } else {
                        if (tok.indexOf(46) == -1) {
                           throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Unknown fts option " + tok);
                        }

                        this.analyzerName = tok;
                     }
                  }
               }

               return;
            }
         }
      }
   }
}
