package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASDOMBuilder;
import org.w3c.dom.as.ASException;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSParserFilter;
import org.xml.sax.SAXException;

/**
 * Parser that also builds schema models; every parse goes through parseInput, which builds a new
 * MinetraXmlParser from the shared config, so parameter and filter changes apply to the next parse.
 */
public class DomLsParser implements LSParser, ASDOMBuilder {
	
	private final ExtendedDOMImplementation implementation;
	private LSParserFilter filter = null;
	private DomParser config = null;
	private MinetraDocument currentDocument = null; // Document that the next parse fills, or null

	/**
	 * A null schemaType leaves the config's own schema-type setting untouched.
	 */
	public DomLsParser(ExtendedDOMImplementation domImplementation, String schemaType) {
		this.implementation = domImplementation;
		this.config = new DomParser(domImplementation);
		if (schemaType != null) {
			config.setParameter("schema-type", schemaType);
		}
	}

	/**
	 * Returns the media type of the URI when it is not an XML type and only
	 * supported media types are allowed, else null.
	 */
	private String checkMediaType(String uri) {
		// When the check is on, this opens a connection to the URI before any parsing. Any
		// IOException, including MalformedURLException for a bad or null URI, counts as
		// acceptable; parseURI rejects malformed URIs afterwards.
		if (config.getBooleanParameter("supported-media-types-only") == true) {
			URLConnection connection = null;
			try {
				URL uriObject = new URL(uri);
				connection = uriObject.openConnection();
				if (connection == null) {
					return null;
				} else {
					String contentType = connection.getContentType();
					if (contentType == null) {
						return null;
					} else {
						// Some content types are for example: text/xml; charset="iso-8859-1"
						contentType = new StringTokenizer(contentType, ";").nextToken();
						// Only the part before ';' is compared. For example "text/xml; charset=x"
						// gives "text/xml" and passes, "image/svg+xml" passes, "text/html" is
						// returned. "application/xml-dtd" does not end in xml, so it is allowed by
						// name.
						if (contentType.endsWith("xml") || contentType.startsWith("application/xml-dtd")) {
							return null;
						} else {
							return contentType;
						}
					}
				}
			} catch (IOException ioe) {
				return null;
			} finally {
				if (connection instanceof HttpURLConnection) {
					((HttpURLConnection) connection).disconnect();
				}
			}
		} else {
			return null;
		}
	}

	// Start: implementation of LSParser methods
	
	public DOMConfiguration getDomConfig() {
		return config;
	}
	
	public LSParserFilter getFilter() {
		return filter;
	}

	/**
	 * Kept here for getFilter and also handed to config, which is what each new parser reads.
	 */
	public void setFilter(LSParserFilter filter) {
		this.filter = filter;
		config.setFilter(filter);
	}

	/**
	 * The media type check comes first, so a non-XML type is reported even for a URI that would
	 * also fail URL parsing. A null uri reaches parseInput with no URL and no source.
	 */
	public Document parseURI(String uri) {
		String mimeTypeCheckResult = checkMediaType(uri);
		if(mimeTypeCheckResult != null) {
			throw new LSException((short) 81,
					"The MiMe-type of this URI "+mimeTypeCheckResult+" is incorrect.");
		}

		URL url = null;
		if (uri != null) {
			try {
				url = new URL(uri);
			} catch (MalformedURLException e) {
				throw new LSException((short) 81,
						"The URI is not specified correctly: "+uri);
			}
		}
		return parseInput(url, null);
	}
	
	public Document parse(LSInput dis) {
		return parseInput(null, DomInputSource.toXmlInputSource(dis));
	}
	
	/**
	 * Parsing is always synchronous, so the parser is never busy between calls and abort has
	 * nothing to stop.
	 */
	public boolean getAsync() {
		return false;
	}

	public boolean getBusy() {
		return false;
	}

	/**
	 * Two paths. A Document with REPLACE or REPLACE_CHILDREN is filled in place. Anything else is
	 * parsed into a separate document and its nodes are imported next to or under cnode.
	 */
	public Node parseWithContext(LSInput dis, Node cnode, short action) {
	    Document result = null;

	    Node resultNode;
		if ((cnode instanceof MinetraDocument) && (action == LSParser.ACTION_REPLACE || action == LSParser.ACTION_REPLACE_CHILDREN)) {
			// Parse straight into the document
			MinetraDocument doc = (MinetraDocument)cnode;
			// Children are removed before parsing, so they are already gone if the parse throws.
			doc.removeAllChildren();
			setCurrentDocument(doc);
			// Schema settings are copied from the document only when this parser has no
			// schema-location of its own. They remain in this parser's config after the call.
			if(getDomConfig().getParameter("schema-location") == null && doc.getConfig().getParameter("schema-location") != null) {
			    getDomConfig().setParameter("schema-type", doc.getConfig().getParameter("schema-type"));
			    getDomConfig().setParameter("schema-location", doc.getConfig().getParameter("schema-location"));
			}
			try {
				Document thisDoc = parse(dis);
				resultNode = thisDoc;
			} finally {
				// Reset in finally so that a failed parse does not leave later parse calls writing
				// into this document.
				setCurrentDocument((MinetraDocument)null);
			}
		} else {
			//  1. parse the input into a separate document
			//  2. import the resulting nodes
			//  3. place the imported nodes relative to the given node

			if (config.getBooleanParameter("validate") == true || config.getBooleanParameter("validate-if-schema") == true) {
				// Raised before the input is read, so the input is left unchanged.
				throw new MinetraDomException(
						DOMException.NOT_SUPPORTED_ERR, 
						"parseWithContext with VALIDATION is only supported for complete documents");				
			}		

			try {
				boolean documentFragment;
				String inputData = DomInputSource.readStringData(dis);
				// Input with an XML declaration at the start, or a DOCTYPE anywhere, is treated as
				// a whole document. Anything else is wrapped, so "<a/><b/>" becomes "<fakeRoot
				// xmlns:p='u'><a/><b/></fakeRoot>". This lets several top-level nodes parse and
				// lets prefixes declared above cnode resolve.
				if (inputData.startsWith("<?xml") ||			// There is an XML header
					inputData.indexOf("<!DOCTYPE") != -1) {	// or there is a document type
					documentFragment = false;
					// readStringData has consumed any stream, so the text is stored back as string
					// data for the second read.
					if (dis.getByteStream() != null || dis.getCharacterStream() != null) {
						dis.setStringData(inputData);
					}
				} else {
					documentFragment = true;
					// This is a document fragment, create a fakeRoot from it
					inputData = "<fakeRoot" + collectNamespaces(cnode) + ">" + 
						inputData + "</fakeRoot>";
					dis.setStringData(inputData); // Replace input stream with the new data
				}

				result = parseInput(null, DomInputSource.toXmlInputSource(dis));
				
				Document targetDocument;
				// DOM gives a null owner document for a Document node, so a Document is used as
				// its own target.
				if (cnode.getNodeType() == Node.DOCUMENT_NODE) {
					targetDocument = (Document)cnode;
				} else {
					targetDocument = cnode.getOwnerDocument();
				}
				Node cnodeParent = cnode.getParentNode();
				Node newNode;
				if (documentFragment) {
					// For a fragment, only the children of fakeRoot are taken. For a whole
					// document, every top-level child is taken.
					newNode = result.getDocumentElement().getFirstChild();
				} else {
					newNode = result.getFirstChild();
				}
				resultNode = null;

				// Old children are cleared from the end before any new node is appended.
				if (action == LSParser.ACTION_REPLACE_CHILDREN) {
					// Delete subtree under cnode
					while (cnode.getFirstChild() != null) {
						cnode.removeChild(cnode.getLastChild());
					}
				}
				// cnodeParent is read once, before the loop. Without a parent, REPLACE and both
				// INSERT actions import nodes but never place them; the first one is still
				// returned.
				while (newNode != null) {
					if (newNode.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
						newNode = newNode.getNextSibling();
						continue;
					}
					Node importedNode = targetDocument.importNode(newNode, true);
					if (resultNode == null) {
						// Mark the first newly created node
						resultNode = importedNode;
					}
					switch (action) {
					case LSParser.ACTION_REPLACE: // Replace node with new nodes
						if (cnodeParent != null) {
							cnodeParent.replaceChild(importedNode, cnode);
							// Now set the insertion point at where this newNode is
							cnode = importedNode;
							// After the first replacement, the remaining nodes follow in input
							// order after the node just placed.
							action = LSParser.ACTION_INSERT_AFTER;
						}
						break;
					case LSParser.ACTION_INSERT_AFTER:
						if (cnodeParent != null) {
							if (cnode.getNextSibling() == null) {
								cnodeParent.appendChild(importedNode);
							} else {
								cnodeParent.insertBefore(importedNode, cnode.getNextSibling());
							}
							// Now set the insertion point at where this newNode is
							cnode = importedNode;
						}
						break;
					case LSParser.ACTION_INSERT_BEFORE:
						if (cnodeParent != null) {
							// cnode stays fixed, so successive nodes keep their input order in
							// front of it.
							cnodeParent.insertBefore(importedNode, cnode);
						}
						break;
					case LSParser.ACTION_APPEND_AS_CHILDREN:
					case LSParser.ACTION_REPLACE_CHILDREN:
						cnode.appendChild(importedNode);
						break;
					default:
						// The action is only checked once a node exists, so empty input returns
						// null without rejecting a bad action. For REPLACE_CHILDREN, the children
						// have already been removed by then.
						throw new MinetraDomException(DOMException.SYNTAX_ERR, 
								"Incorrect action specified ("+action+")");
					}
					newNode = newNode.getNextSibling();
				}
			} catch (IOException e) {
				throw new DOMException((short) 24, e.getMessage());
			}
		}
		// The first imported node, the parsed document on the direct path, or null when nothing
		// was imported.
		return resultNode;
	}
	
	/**
	 * This method iterates from node up to the root and keeps track of all namespaces
	 * that are found. Those are returned in a string.
	 * 
	 * @param node Start iterating from here up to the root
	 * @return A string with namespace declarations
	 */
	private String collectNamespaces(Node node) {
		// Walks from node up to the root. Each prefix is written once, at its first sighting, so
		// the nearest declaration wins over outer ones. The default namespace is tracked under the
		// key "xmlns".
		StringBuffer result = new StringBuffer();
		Vector<String> foundPrefixes = new Vector<String>();

		while (node != null) { // We have not reached the root yet
			if (node.getNamespaceURI() != null) {
				String prefix = node.getPrefix();
				if (prefix == null) {
					prefix = "xmlns";
				}
				appendNamespace(result, foundPrefixes, prefix, node.getNamespaceURI());
			}
			// Search for attributes that define new namespaces
			NamedNodeMap attributes = node.getAttributes();
			if (attributes != null) {
				int length = attributes.getLength();
				for (int i=0; i<length; i++) {
					Node attr = attributes.item(i);
					// For xmlns:p='u' the local name is "p". For a plain xmlns declaration the
					// local name is "xmlns", which matches the default-namespace key.
					if ("http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI())) {
						String localName = attributes.item(i).getLocalName();
						appendNamespace(result, foundPrefixes, localName, attr.getNodeValue());
					}
				}
			}
			node = node.getParentNode();
		}

		return result.toString();
	}
	
	/**
	 * For example prefix "p" with "urn:x" appends " xmlns:p='urn:x'", and "xmlns" appends "
	 * xmlns='urn:x'".
	 */
	private void appendNamespace(StringBuffer result, Vector<String> foundPrefixes,
			String prefix, String nsURI) {
		if (!foundPrefixes.contains(prefix)) { // Prefix is not defined yet, so define it
			foundPrefixes.addElement(prefix);
			if (!prefix.equals("xmlns")) {
				result.append(" xmlns:" + prefix + "='" + nsURI + "'");
			} else {
				result.append(" xmlns='" + nsURI + "'");
			}
		}
	}

	private LSException wrapException(Exception e) {
		// The original exception is kept as the cause.
		LSException ls = new LSException((short) 81, e.getMessage());
		ls.initCause(e);
		return ls;
	}

	private Document parseInput(URL url, XMLInputSource source) {
		// A fresh parser for every call. currentDocument is non-null only while parseWithContext
		// fills a document in place.
		MinetraXmlParser parser = new MinetraXmlParser(implementation, config);
		parser.setDocument(currentDocument);
		try {
			return parser.parseDocument(url, source);
		} catch (SAXException e) {
			// wrap the parser error in a DOM-LS exception
			throw wrapException(e);
		} catch (XNIException e) {
			// wrap the parser error in a DOM-LS exception
			throw wrapException(e);
		} catch (MinetraException e) {
		    int code = e.getErrorCode();
		    // Only these two error codes are turned into LSException. Every other MinetraException
		    // is rethrown unchanged.
		    if(code == 900 ||
		       code == 902) {
		        throw wrapException(e);
		    } else {
		        throw e;
		    }
		}
	}
	// End: implementation of LSParser methods

	/**
	 * Sets the document that the next parse populates.
	 * 
	 * @param doc MinetraDocument used as the current document when parsing with parse (input
	 *        is used to populate this document), or null. 
	 */
	public void setCurrentDocument(MinetraDocument doc) {
		// The setting stays in effect for every later parse until it is set back to null.
		currentDocument = doc;
	}

	// Start: implementation of ASDOMBuilder methods
	
	public ASModel getAbstractSchema() {
		throw new MinetraDomException(DOMException.NOT_SUPPORTED_ERR,
			"We do not currently support setting an ASModel for loading");
	}

	public void setAbstractSchema(ASModel abstractSchema) {
		throw new MinetraDomException(DOMException.NOT_SUPPORTED_ERR,
			"We do not currently support setting an ASModel for loading");
	}

	public ASModel parseASURI(String uri, String schemaType) throws ASException, Exception {
		// Schema parsing shares this parser's config, so its parameters apply to schema loading
		// too.
		return implementation.getCatalog().parseASModel(uri, schemaType, config);
	}
	
	public ASModel parseASInputSource(LSInput is, String schemaType) throws ASException, Exception {
		return implementation.getCatalog().parseASModel(is, schemaType, config);
	}

	public void abort() {
		// We don't support this
	}
	
	// End: implementation of ASDOMBuilder methods
}
