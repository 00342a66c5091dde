package com.minetra.util.interfaces;

import java.io.OutputStream;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Formats XML as PDF through XSL-FO. The result comes back either as a string or written to a
 * stream supplied by the caller.
 */
public interface MinetraFormatterIf {
	/** Convert the given <code>Document</code> to XSL-FO and then format as PDF.
	  * The result is returned as a string.
	  */
	public String formatAsPDF(Document document);
	
	/** Convert the given <code>Document</code> into a valid XSL-FO document
	  * using the given XSL stylesheet and then format as PDF.
	  * The result is returned as a string.
	  */
	public String formatAsPDF(DOMImplementation impl, Document document, Document xslStylesheet);
	
	/** Convert the given <code>Document</code> to XSL-FO and then format as PDF.
	  * The result is written to the given output stream.
	  */
	public void formatAsPDFToStream(Document document, OutputStream out);
	
	/** Convert the given <code>Node</code> into a valid XSL-FO document
	  * using the given XSL stylesheet and then format as PDF.
	  * The result is written to the given output stream.
	  */
	public void formatAsPDFToStream(DOMImplementation impl, Node node, Document xslStylesheet, OutputStream out);
}
