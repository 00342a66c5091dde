package com.minetra.util.interfaces;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;

/**
 * Extracts text and analyzer terms from stored document content. The results are pushed to a
 * handler rather than returned.
 */
public interface MinetraFtsUtilIf {
	/** Get the text and terms found in a document's content using the given Analyzer.
	  * For XML content, xpath selects the text per node in document order.
	  *
	  * @param xpath  an xpath expression, e.g. <code>"//p/(text()|em)"</code>.
	  * @param documentId  the id of the document(s).
	  * @param analyzer the <code>Analyzer</code> for extracting terms from documents.
	  * @param handler  an object that receives text blocks.
	  */
	void getTextAndTerms(String xpath, String documentId, Analyzer analyzer, MinetraFtsTextHandlerIf handler) throws IOException;
}
