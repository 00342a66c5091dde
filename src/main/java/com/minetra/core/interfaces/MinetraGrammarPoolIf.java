package com.minetra.core.interfaces;

import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;

/**
 * The pool of parsed grammars (XML Schemas and DTDs) that a catalog keeps for validation.
 */
public interface MinetraGrammarPoolIf {

  void cacheGrammars(String grammarType, Grammar[] grammars);

  Grammar[] retrieveGrammarSet(String grammarType);

  Grammar retrieveGrammar(XMLGrammarDescription desc);

  void removeGrammar(XMLGrammarDescription desc);

  void clear();
}
