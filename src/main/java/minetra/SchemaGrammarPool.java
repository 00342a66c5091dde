package minetra;

import java.io.IOException;

import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.util.DOMErrorHandlerWrapper;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.grammars.Grammar;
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
    public void parseGrammar(String uri, XMLInputSource input, DomConfiguration2 config) throws IOException {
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
}
