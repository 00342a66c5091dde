/*
 * Lets callers use one pool object while schema grammars and DTDs stay in separate stores.
 * Caching, lookup and removal go to the schema pool, and only XSD descriptions are accepted for
 * single-grammar lookup and removal.
 */
package minetra;

import com.minetra.core.interfaces.MinetraGrammarPoolIf;
import com.minetra.error.Assert;

import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;

/**
 * Presents a schema grammar pool and a DTD cache as one MinetraGrammarPoolIf. Every grammar call
 * goes to the schema pool; only clear also reaches the DTD cache.
 */
public class GrammarPoolAdapter implements MinetraGrammarPoolIf {
    /**
     * Public and mutable, so the targets can be swapped after construction.
     */
    public SchemaGrammarPool grammarPool;
    public DtdCache dtdPool;

    public GrammarPoolAdapter(SchemaGrammarPool grammarPool, DtdCache dtdPool) {
        this.grammarPool = grammarPool;
        this.dtdPool = dtdPool;
    }
    
   public void cacheGrammars(String grammarType, Grammar[] grammars) {
    	grammarPool.cacheGrammars(grammarType, grammars);
	}

    public Grammar[] retrieveGrammarSet(String grammarType) {
        // Answers with the schema pool's initial grammar set for the type.
        return grammarPool.retrieveInitialGrammarSet(grammarType);
    }

   public Grammar retrieveGrammar(XMLGrammarDescription desc) {
        // Any other description, a DTD one included, fails the assertion with code 100 before
        // reaching the pool.
        Assert.isTrue(desc instanceof XSDDescription, 100,  "Description must be an instance of org.apache.xerces.impl.xs.XSDDescription");
        return grammarPool.retrieveGrammar(desc);
		
	}

    public void removeGrammar(XMLGrammarDescription desc) {
        Assert.isTrue(desc instanceof XSDDescription, 100, "Description must be an instance of org.apache.xerces.impl.xs.XSDDescription");
        grammarPool.removeGrammar(desc);
    }

    public void clear() {
        // The schema pool is cleared first; if that throws, the DTD cache keeps its entries.
        grammarPool.clear();
        dtdPool.clear();
    } 
}
