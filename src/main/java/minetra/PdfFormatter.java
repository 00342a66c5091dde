/*
 * Renders XSL-FO documents to PDF with Apache FOP's Driver. The variants that take XML and XSL
 * first run an XSLT transform to produce the FO document. The String variants collect the output
 * bytes in memory.
 */
package minetra;

import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.MinetraFormatterIf;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.fop.apps.Driver;
import org.apache.fop.apps.Version;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class PdfFormatter implements MinetraFormatterIf {

    public void formatAsPDFToStream(Document fo, OutputStream os) {
        final PrintStream oldErr = System.err;
        try {
            // System.err points at System.out only for the duration of rendering and is restored
            // in finally, even on failure. The switch is JVM-wide, so other threads' error output
            // moves during that time as well.
            System.setErr(System.out);
            Driver driver = new org.apache.fop.apps.Driver();
            driver.setRenderer("org.apache.fop.render.pdf.PDFRenderer", Version.getVersion());
            driver.addElementMapping("org.apache.fop.fo.StandardElementMapping");
            driver.addElementMapping("org.apache.fop.svg.SVGElementMapping");

            driver.setOutputStream(os);

            driver.render(fo);
        } catch (Exception e) {
            // Any failure from FOP, including a bad renderer or mapping class name, surfaces as a
            // MinetraException carrying the cause.
            throw new MinetraException(MinetraException.FORMAT_EXCEPTION, e);
        }finally{
        	System.setErr(oldErr);
        }
    }    

    /**
     * The PDF bytes are turned into a String using ISO-8859-1, one char per byte.
     */
    public String formatAsPDF(Document fo){
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        formatAsPDFToStream(fo, result);        
        // Calling getBytes with ISO_8859_1 on the result gives back the exact PDF bytes.
        return new String(result.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    public String formatAsPDF(DOMImplementation docCreator, Document xml, Document xsl){
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        formatAsPDFToStream(docCreator, xml, xsl, result);
        return new String(result.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    public void formatAsPDFToStream(DOMImplementation docCreator, Node xml, Document xsl, OutputStream os) {
        XslTransformerImpl t = new XslTransformerImpl();
        // The transform result must be an FO document that FOP can render.
        Document foDoc = t.transformToDocument(docCreator, xml, xsl);
        formatAsPDFToStream(foDoc, os);
    }
}
