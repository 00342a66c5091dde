package com.minetra.util.interfaces;

import org.apache.lucene.analysis.Token;

/**
 * Receives the text blocks that MinetraFtsUtilIf.getTextAndTerms finds, one call a block, in
 * document order.
 */
public interface MinetraFtsTextHandlerIf {

	/**
	 * @param text  the text of one block.
	 * @param terms the terms that the analyzer finds in it, with their offsets in the text.
	 */
	void handleText(String text, Token[] terms);
}
