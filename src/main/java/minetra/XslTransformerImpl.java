package minetra;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.interfaces.MinetraTransformerIf;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Runs XSLT through a JAXP TransformerFactory. Every failure is rethrown as MinetraException code
 * 2100.
 */
public class XslTransformerImpl implements MinetraTransformerIf {

    /**
     * Apply an XSLT transform to the given XML data. The result is stored in a
     * new document.
     *
     * @param docCreator the factory used to create the result document
     * @param xmlSource the node to transform
     * @param xslSource A source document containing the stylesheet to apply
     * @return a newly created document with the transformed contents of the
     * source document
     */
    public Document transformToDocument(DOMImplementation docCreator, Node xmlSource
            , Document xslSource
            ) {
        // createDocument needs a root element name. The placeholder "Result" root is removed next,
        // so the transform writes into an empty document.
        Document result = docCreator.createDocument("", "Result", null);
        Node rootElem = result.getDocumentElement();
        result.removeChild(rootElem);

        // DOMResult fills this document in place, so the same object is returned.
        transform(xmlSource, xslSource, new DOMResult(result));
        return result;
    }

    /**
     * Apply an XSLT transform to the given XML data. The result is streamed
     * to the given Writer.
     *
     * @param xmlSource A source document.
     * @param xslSource A source document.
     * @param result Anywhere you want to put the results.
     */
    public void transformToStream(Node xmlSource, Document xslSource
            , Writer result
            ) {
        transform(xmlSource, xslSource, new StreamResult(result));
    }

    /**
     * Apply an XSLT transform to the given XML data. The result is serialized
     * into a String.
     *
     * @param xmlSource A source document.
     * @param xslSource A source document.
     * @return The complete result of the transformation.
     */
    public String transformToString(Node xmlSource, Document xslSource) {
        // The whole output is buffered in memory before it is returned.
        StringWriter result = new StringWriter();
        transformToStream(xmlSource, xslSource, result);
        return result.toString();
    }

    private void transform(Node xmlSource, Document xslSource, Result result) {
        try {
            URIResolver myResolver;
            try {
                // A database resolver is only possible for DomNode sources. If getting the session
                // fails, resolution falls back to the processor default.
                if ((xmlSource instanceof DomNode)) {
                    AbstractSession session = ((DomNode) xmlSource).getSession();
                    myResolver = new MinetraURIResolver(session);
                } else {
                    myResolver = null;
                }
            } catch (Exception e) {
                myResolver = null;
            }
            // Compile the stylesheet into a transformer.
            TransformerFactory tFactory = TransformerFactory.newInstance();
            if (myResolver != null) {
                // The factory resolver serves xsl:include and xsl:import while the stylesheet
                // compiles.
                tFactory.setURIResolver(myResolver);
            }
            Transformer transformer = tFactory.newTransformer(new DOMSource(xslSource));
            if (myResolver != null) {
                // The transformer resolver serves document() calls during the run.
                transformer.setURIResolver(myResolver);
            }
            // Warnings are ignored. Errors and fatal errors abort the transform.
            transformer.setErrorListener(new MinetraXalanErrorListener());

            // Run the transformation into the given result.
            transformer.transform(new DOMSource(xmlSource), result);
        } catch (Exception e) {
            // Also catches the TransformerException thrown by the error listener.
            throw new MinetraException(MinetraException.TRANSFORM_EXCEPTION, e);
        }
    }

    /**
     * Resolves minetra: URIs against the database of a session.
     */
    private static class MinetraURIResolver implements URIResolver {

        private MinetraSessionIf session;

        public MinetraURIResolver(MinetraSessionIf session) {
            this.session = session;
        }

        /**
         * Handles only minetra: hrefs, or relative hrefs under an minetra: base. Returning null lets
         * the processor use its default resolution.
         */
        public Source resolve(String href, String base)
                throws TransformerException {
            if ((base != null && base.startsWith("minetra:"))
                    || href.startsWith("minetra:")) {
                if (!href.startsWith("minetra:")) {
                    // The href is appended to the base's directory with no separator added: base
                    // "minetra:/lib/b.xsl" plus "a.xml" gives "minetra:/lib/a.xml".
                    href = base.substring(0, Math.max(base.lastIndexOf('/') + 1,
                            "minetra:".length())) + href;
                }
                // Drops the scheme and forces a leading slash: "minetra:lib/a.xml" becomes
                // "/lib/a.xml".
                href = href.substring("minetra:".length());
                String path, query;
                if (!href.startsWith("/")) {
                    href = "/" + href;
                }
                path = null;
                query = null;
                // Splits at the first '#': "/lib/a.xml#//item" gives path "/lib/a.xml" and query
                // "//item". Later '#' characters stay in the query.
                if (href.indexOf("#") != -1) {
                    path = href.substring(0, href.indexOf("#"));
                    query = href.substring(href.indexOf("#") + 1);
                } else {
                    path = href;
                }
                // The path is looked up from the database root.
                MinetraLibraryChildIf contextNode = session.getDatabase().getRoot().getByPath(path);
                if (contextNode == null) {
                    throw new TransformerException("MinetraXalanTransformer: Could not resolve "
                            + href);
                } else if (query == null) {
                    // With no query, a document is returned as DOM and a blob as a byte stream.
                    // Anything else is an error.
                    if (contextNode instanceof MinetraDocumentIf) {
                        return new DOMSource(contextNode);
                    } else if (contextNode instanceof MinetraBlobNodeIf) {
                        return new StreamSource(((MinetraBlobNodeIf) contextNode).getContents());
                    } else {
                        throw new TransformerException("MinetraXalanTransformer: " + href
                                + " is not a document");
                    }
                } else {
                    return executeQuery(contextNode, query, href);
                }
            }
            return null;
        }

        /**
         * Executes the query and returns a Source. A surrounding
         * 'xpointer(' ... ')' is stripped before the query is run.
         *
         * @param contextNode The node the query is executed on
         * @param query The query to execute
         * @param href Just needed for error messages.
         * @return a source representing the first result of the query.
         */
        private Source executeQuery(MinetraLibraryChildIf contextNode, String query, String href)
                throws TransformerException {
            // "xpointer(//x)" becomes "//x". Any other query is run as given.
            if (query.startsWith("xpointer(") && query.endsWith(")")) {
                query = query.substring("xpointer(".length(), query.length() - 1);
            }
            Iterator<? extends MinetraXQueryValueIf> queryResult = null;
            try {
                queryResult = contextNode.executeXQuery(query);
            } catch (MinetraException e) {
                throw new TransformerException("MinetraXalanTransformer: Problem with query "
                        + href + ": " + e.getMessage(), e);
            }
            // Only the first result is used, and an empty result is an error.
            if (queryResult.hasNext()) {
                MinetraXQueryValueIf queryValue = queryResult.next();
                try {
                    return new DOMSource(queryValue.asNode());
                } catch (MinetraException e) {
                }
                return new StreamSource(new StringReader(queryValue.asString()));
            } else {
                throw new TransformerException("MinetraXalanTransformer: Query " + href + ": "
                        + " has no results");
            }
        }
    }

    /**
     * Warnings are swallowed; both error levels rethrow so the transform stops.
     */
    private static class MinetraXalanErrorListener implements ErrorListener {

        private MinetraXalanErrorListener() {
        }

        public void warning(TransformerException te)
                throws TransformerException {
        }

        public void error(TransformerException te)
                throws TransformerException {
            throw te;
        }

        public void fatalError(TransformerException te)
                throws TransformerException {
            throw te;
        }
    }
}
