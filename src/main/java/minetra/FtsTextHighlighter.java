package minetra;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.interfaces.MinetraFtsTextHandlerIf;
import com.minetra.util.interfaces.MinetraFtsUtilIf;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;

/**
 * The full-text utility the driver hands out: reads the XML document whose system id (a file
 * name or URL) is given, selects the nodes that the XPath expression finds in it, and passes the
 * text of each, in document order, to the handler together with the terms that the analyzer
 * finds in that text.
 */
public class FtsTextHighlighter implements MinetraFtsUtilIf {

    private final MinetraDriverIf driver;

    public FtsTextHighlighter(MinetraDriverIf driver) {
        this.driver = driver;
    }

    /** The document is parsed into a temporary document of a session of the driver. */
    public void getTextAndTerms(String xpath, String documentId, Analyzer analyzer, MinetraFtsTextHandlerIf handler)
            throws IOException {
        MinetraSessionIf session = driver.createSession();
        session.begin();
        try {
            DOMImplementationLS ls = (DOMImplementationLS) session.getTemporaryDOMImplementation();
            LSInput input = ls.createLSInput();
            input.setSystemId(documentId);
            MinetraNodeIf document = (MinetraNodeIf) ls.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null).parse(input);
            for (Iterator<? extends MinetraXQueryValueIf> it = document.executeXQuery(xpath); it.hasNext();) {
                String text = it.next().asString();
                handler.handleText(text, terms(analyzer, text));
            }
        } finally {
            session.rollback();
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
