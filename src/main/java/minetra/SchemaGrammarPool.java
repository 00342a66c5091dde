package minetra;

import java.io.IOException;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.impl.xs.XSModelImpl;
import org.apache.xerces.util.DOMErrorHandlerWrapper;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMErrorHandler;

/**
 * The pool of XML Schema grammars of a catalog, which the parser is given so that a schema is
 * read once per session and catalog.
 */
public class SchemaGrammarPool extends XMLGrammarPoolImpl {

    /**
     * Reads the schema at the URI (or from the input source, when given) and keeps its grammar
     * in the pool. Errors go to the error handler of the configuration.
     */
    public void parseGrammar(String uri, XMLInputSource input, AbstractDomConfiguration config) throws IOException {
        XMLSchemaLoader loader = new XMLSchemaLoader();
        loader.setProperty("http://apache.org/xml/properties/internal/grammar-pool", this);
        Object handler = config == null ? null : config.getParameter("error-handler");
        if (handler instanceof DOMErrorHandler) {
            loader.setErrorHandler(new DOMErrorHandlerWrapper((DOMErrorHandler) handler));
        }
        XMLInputSource source = input != null ? input : new XMLInputSource(null, uri, null);
        if (source.getSystemId() == null) {
            source.setSystemId(uri);
        }
        Grammar grammar = loader.loadGrammar(source);
        if (grammar != null) {
            putGrammar(grammar);
        }
    }

    /**
     * Keeps XML Schema grammars only: a DTD grammar that the parser hands in holds a document's
     * internal subset, and a later document with the same root would be parsed against it, its
     * own internal subset skipped. DTDs are kept in the catalog itself.
     */
    public void cacheGrammars(String grammarType, Grammar[] grammars) {
        if (!XMLGrammarDescription.XML_DTD.equals(grammarType)) {
            super.cacheGrammars(grammarType, grammars);
        }
    }

    /**
     * The schema model that a node of a document is typed against: all XML Schema grammars of
     * the pool, or null when there are none.
     */
    public XSModel getSchemaModel(AttrNode node) {
        Grammar[] grammars = retrieveInitialGrammarSet(XMLGrammarDescription.XML_SCHEMA);
        if (grammars == null || grammars.length == 0) {
            return null;
        }
        SchemaGrammar[] schemas = new SchemaGrammar[grammars.length];
        for (int i = 0; i < grammars.length; i++) {
            schemas[i] = (SchemaGrammar) grammars[i];
        }
        return new XSModelImpl(schemas);
    }

    /**
     * Drops the grammars of the given kind (an XMLGrammarDescription type), so that the schemas
     * of the document are read again when it is next validated.
     */
    public void removeGrammarsFor(String grammarType, MinetraDocument document) {
        Grammar[] grammars = retrieveInitialGrammarSet(grammarType);
        for (int i = 0; grammars != null && i < grammars.length; i++) {
            removeGrammar(grammars[i].getGrammarDescription());
        }
    }

    /** The XML Schema grammar of the pool whose target namespace is that of the schema document, or null. */
    public Grammar getGrammar(SchemaDocument schema) {
        String namespace = schema.getTargetNamespace();
        Grammar[] grammars = retrieveInitialGrammarSet(XMLGrammarDescription.XML_SCHEMA);
        for (int i = 0; grammars != null && i < grammars.length; i++) {
            String target = ((SchemaGrammar) grammars[i]).getTargetNamespace();
            if (namespace == null ? target == null : namespace.equals(target)) {
                return grammars[i];
            }
        }
        return null;
    }
}
