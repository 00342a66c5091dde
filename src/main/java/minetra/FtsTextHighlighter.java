package minetra;

import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.MinetraFtsTextHandlerIf;
import com.minetra.util.interfaces.MinetraFtsUtilIf;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The full-text utility the driver hands out: reads the XML document whose system id (a file
 * name or URL) is given, selects the nodes that the XPath expression finds in it, and passes the
 * text of each, in document order, to the handler together with the terms that the analyzer
 * finds in that text.
 */
public class FtsTextHighlighter implements MinetraFtsUtilIf {

    public void getTextAndTerms(String xpath, String documentId, Analyzer analyzer, MinetraFtsTextHandlerIf handler)
            throws IOException {
        Document document = parse(documentId);
        NodeList nodes;
        try {
            nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new MinetraException(3902, e, "Invalid xpath expression " + xpath);
        }
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            String text = node.getTextContent();
            if (text != null) {
                handler.handleText(text, terms(analyzer, text));
            }
        }
    }

    private static Document parse(String documentId) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(documentId);
        } catch (ParserConfigurationException e) {
            throw new MinetraException(2, e);
        } catch (SAXException e) {
            throw new IOException("Cannot read document " + documentId + ": " + e.getMessage(), e);
        }
    }

    /**
     * The terms of the text in the order the analyzer gives them, each with its offsets in the
     * text.
     */
    private static Token[] terms(Analyzer analyzer, String text) throws IOException {
        TokenStream stream = analyzer.tokenStream(null, new StringReader(text));
        List<Token> terms = new ArrayList<Token>();
        try {
            for (Token token = stream.next(); token != null; token = stream.next()) {
                terms.add(token);
            }
        } finally {
            stream.close();
        }
        return terms.toArray(new Token[terms.size()]);
    }
}
