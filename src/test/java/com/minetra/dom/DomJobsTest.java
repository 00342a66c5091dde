package com.minetra.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraFunctionIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import minetra.TestFederation;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSSerializer;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.w3c.dom.traversal.TreeWalker;
import org.xml.sax.InputSource;

/**
 * The DOM jobs on temporary documents of a superuser session (which does not pass the licence
 * check), through the driver: building and changing a stored tree, parsing with the LS parser
 * and its error handler, serializing, and the traversals.
 */
public class DomJobsTest {

  private static MinetraDriverIf driver;
  private static MinetraSessionIf session;

  @Rule
  public Timeout timeout = Timeout.seconds(60);

  @BeforeClass
  public static void open() throws Exception {
    driver = TestFederation.open(TestFederation.create());
    session = TestFederation.superuser(driver);
  }

  @AfterClass
  public static void close() {
    session.rollback();
    session.disconnect();
    driver.close();
  }

  private static Document parse(String xml) {
    DOMImplementationLS ls = (DOMImplementationLS) session.getTemporaryDOMImplementation();
    LSParser parser = ls.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
    LSInput input = ls.createLSInput();
    input.setStringData(xml);
    return parser.parse(input);
  }

  @Test
  public void domBuildsAndChangesAStoredTree() {
    MinetraDocumentIf doc = session.createTemporaryDocument();
    Element root = (Element) doc.appendChild(doc.createElement("r"));
    Element a = (Element) root.appendChild(doc.createElement("a"));
    a.setAttribute("x", "1");
    Node text = a.appendChild(doc.createTextNode("t"));
    root.insertBefore(doc.createComment("c"), a);
    root.appendChild(doc.createCDATASection("<d>"));
    root.appendChild(doc.createProcessingInstruction("p", "q"));

    assertEquals("1", a.getAttribute("x"));
    assertEquals(Node.COMMENT_NODE, root.getFirstChild().getNodeType());
    assertEquals(Node.PROCESSING_INSTRUCTION_NODE, root.getLastChild().getNodeType());
    // a text takes no child: the refused node stays where it was
    try {
      text.appendChild(root.getFirstChild());
    } catch (DOMException e) {
      assertEquals(DOMException.HIERARCHY_REQUEST_ERR, e.code);
    }
    assertEquals(Node.COMMENT_NODE, root.getFirstChild().getNodeType());
    // a prefixed name needs an NCName after its colon
    try {
      doc.createElementNS("urn:p", "p:1");
      fail("created p:1");
    } catch (DOMException e) {
      assertEquals(DOMException.NAMESPACE_ERR, e.code);
    }
    assertEquals("t<d>", root.getTextContent());
    assertEquals(Node.DOCUMENT_POSITION_CONTAINED_BY | Node.DOCUMENT_POSITION_FOLLOWING,
        a.compareDocumentPosition(a.getAttributeNode("x")));
    a.setAttribute("y", "2");
    assertEquals(Node.DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC,
        a.getAttributeNode("x").compareDocumentPosition(a.getAttributeNode("y")) & ~6);
    assertEquals(doc, a.getAttributeNode("x").getFirstChild().getOwnerDocument());
    assertEquals("1", a.getAttributeNode("x").getLastChild().getNodeValue());
    // an attribute's text moved into another attribute takes its data along
    a.getAttributeNode("y").appendChild(a.getAttributeNode("x").getFirstChild());
    assertEquals("21|", a.getAttribute("y") + "|" + a.getAttribute("x"));
    MinetraNodeIf node = (MinetraNodeIf) a;
    assertEquals(1, node.executeXPathQuery("count(/r/a)", node.createXPathContext()).getNumberValue(), 0);
    assertEquals(4, doc.executeXPathQuery("string-length()").getNumberValue(), 0);
    // insert-after a node that the same update removes is refused, as insert-before is
    try {
      ((MinetraNodeIf) parse("<r><a/></r>")).executeXQuery("(minetra:remove(/r/a), minetra:insert-after(/r/a, <n/>))");
      fail();
    } catch (DOMException e) {
      assertEquals(DOMException.NOT_FOUND_ERR, e.code);
    }
    // DOM: splitText at the end of the data gives an empty text node after it
    assertEquals("", ((Text) text).splitText(1).getData());
    a.removeChild(a.getLastChild());

    a.removeChild(text);
    a.removeAttribute("x");
    assertNull(a.getFirstChild());
    assertTrue(!a.hasAttribute("x"));
    root.removeChild(root.getFirstChild());
    assertEquals(a, root.getFirstChild());

    DOMImplementation impl = session.getTemporaryDOMImplementation();
    Document typed = impl.createDocument(null, "r", impl.createDocumentType("r", null, "r.dtd"));
    assertEquals("r.dtd", typed.getDoctype().getSystemId());
  }

  /** DOM: a text without a parent is split too; the new text is returned, not inserted. */
  @Test
  public void splitTextOfAnUnattachedTextReturnsTheRest() {
    Text text = session.createTemporaryDocument().createTextNode("abc");
    assertEquals("bc", text.splitText(1).getData());
    assertEquals("a", text.getData());
  }

  @Test
  public void lsParserStoresDoctypeNamespacesCommentsCdataAndPis() {
    Document doc = parse("<!DOCTYPE r [<!ELEMENT r ANY>]><r xmlns:n='u'><!--c--><n:e>&lt;<![CDATA[x>]]></n:e><?p d?></r>");
    assertEquals("r", doc.getDoctype().getName());
    Element e = (Element) doc.getDocumentElement().getElementsByTagNameNS("u", "e").item(0);
    assertEquals("<x>", e.getTextContent());
    assertTrue(!((Text) e.getLastChild()).isElementContentWhitespace());
    assertEquals(Node.COMMENT_NODE, doc.getDocumentElement().getFirstChild().getNodeType());
    assertEquals("d", doc.getDocumentElement().getLastChild().getNodeValue());
    // DOM Level 3: a document looks namespaces up on its document element
    assertEquals("u", doc.lookupNamespaceURI("n"));
    // a prefix declared again below for another namespace is no prefix of the first there
    assertNull(parse("<r xmlns:n='u'><e xmlns:n='v'/></r>").getDocumentElement().getFirstChild().lookupPrefix("u"));
    // minetra:fts without an index reads all text below an element, no comments, attributes on request
    MinetraNodeIf node = (MinetraNodeIf) doc;
    assertTrue(node.executeXQuery("/r[minetra:fts(., 'x')]").hasNext());
    assertTrue(!node.executeXQuery("/r[minetra:fts(., 'c')]").hasNext());
    assertTrue(node.executeXQuery("/r[minetra:fts(., 'u', 'include-attrs')]").hasNext());
    assertEquals(2, node.executeXPathQuery("count(//*[string-length() = 3])").getNumberValue(), 0);
    // deep-equal: namespace declarations are no attributes, a text and a CDATA section one text node,
    // and a document type no child
    assertTrue(node.executeXQuery("/r[deep-equal(/, document {<r><n:e xmlns:n='u'>&lt;x></n:e></r>})"
        + " and deep-equal(*/text(), text {'<x>'})]").hasNext());
    // regular expressions of the query dialect: class subtraction, escapes, the x flag, ^ in replace
    assertTrue(node.executeXQuery("/r[matches('a', '^[a-c-[b]]$') and not(matches('b', '^[a-c-[b]]$'))"
        + " and matches('n:1', '^\\i\\c*$') and matches('x', '^\\p{IsBasicLatin}$')"
        + " and matches('a c#', '^a [ ]c #$', 'x') and matches('\u00e9\u0663,', '^\\w\\d\\W$')"
        + " and replace('aaa', '^a', 'b') = 'baa']").hasNext());
    // a date without time zone has none
    assertTrue(node.executeXQuery("/r[empty(timezone-from-date(xs:date('2004-02-29')))]").hasNext());
    // parseWithContext takes a whole document with a DOCTYPE and places its element, not its doctype
    DOMImplementationLS ls = (DOMImplementationLS) session.getTemporaryDOMImplementation();
    LSInput input = ls.createLSInput();
    input.setStringData("<!DOCTYPE x [<!ELEMENT x ANY>]><x/>");
    Node placed = ls.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null).parseWithContext(input,
        doc.getDocumentElement(), LSParser.ACTION_APPEND_AS_CHILDREN);
    assertEquals("x", placed.getNodeName());
    assertEquals(placed, doc.getDocumentElement().getLastChild());
  }

  @Test
  public void malformedXmlGoesToTheErrorHandler() {
    DOMImplementationLS ls = (DOMImplementationLS) session.getTemporaryDOMImplementation();
    LSParser parser = ls.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
    final List<DOMError> errors = new ArrayList<DOMError>();
    parser.getDomConfig().setParameter("error-handler", new DOMErrorHandler() {
      public boolean handleError(DOMError error) {
        errors.add(error);
        return false;
      }
    });
    LSInput input = ls.createLSInput();
    input.setStringData("<r><a></r>");
    try {
      parser.parse(input);
    } catch (RuntimeException expected) {
      // the parse fails; what counts is the report to the handler
    }
    assertTrue(!errors.isEmpty());
    assertEquals(DOMError.SEVERITY_FATAL_ERROR, errors.get(0).getSeverity());
    // a dangling IDREF, reported by the validator after the root element ends
    errors.clear();
    parser.getDomConfig().setParameter("validate", Boolean.TRUE);
    input.setStringData("<!DOCTYPE r [<!ELEMENT r EMPTY><!ATTLIST r f IDREF #IMPLIED>]><r f='x'/>");
    parser.parse(input);
    assertEquals(1, errors.size());
    // minetra-sync-features hands the parser's error handler on to the parsed document
    parser.getDomConfig().setParameter("minetra-sync-features", Boolean.TRUE);
    assertEquals(parser.getDomConfig().getParameter("error-handler"),
        parser.parse(input).getDomConfig().getParameter("error-handler"));
  }

  @Test
  public void serializedXmlParsesToTheSameTree() throws Exception {
    Document doc = parse("<r a='1'><b>t</b><!--c--><c/></r>");
    String xml = ((MinetraDocumentIf) doc).toXml();
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document back = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    assertTrue(back.getDocumentElement().isEqualNode(doc.getDocumentElement()));
    String viaLs = ((DOMImplementationLS) session.getTemporaryDOMImplementation()).createLSSerializer()
        .writeToString(doc.getDocumentElement());
    assertTrue(viaLs.contains("<b>t</b>"));
    // a prefix shadowed by an inner declaration is not reused for an attribute of the outer one
    Document shadowed = parse("<r xmlns:a='u'><e xmlns:a='v'/></r>");
    ((Element) shadowed.getDocumentElement().getFirstChild()).setAttributeNS("u", "b:x", "1");
    back = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
        ((DOMImplementationLS) session.getTemporaryDOMImplementation()).createLSSerializer().writeToString(shadowed))));
    assertEquals("1", ((Element) back.getDocumentElement().getFirstChild()).getAttributeNS("u", "x"));
    // an output without a destination is reported as no-output-specified
    DOMImplementationLS ls = (DOMImplementationLS) session.getTemporaryDOMImplementation();
    LSSerializer serializer = ls.createLSSerializer();
    final List<String> types = new ArrayList<String>();
    serializer.getDomConfig().setParameter("error-handler", new DOMErrorHandler() {
      public boolean handleError(DOMError error) {
        types.add(error.getType());
        return false;
      }
    });
    assertTrue(!serializer.write(doc, ls.createLSOutput()));
    assertEquals("[no-output-specified]", types.toString());
    // a file URI's escaped space is a space in the name of the file written
    File dir = Files.createTempDirectory("ls").toFile();
    assertTrue(ls.createLSSerializer().writeToURI(doc, new File(dir, "a b.xml").toURI().toString()));
    assertTrue(new File(dir, "a b.xml").isFile());
  }

  /** An HTTP destination whose encoding Java rejects is never opened, so no request is sent. */
  @Test
  public void writeWithAnUnknownEncodingSendsNoPut() throws Exception {
    final List<String> requests = new ArrayList<String>();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws java.io.IOException {
        requests.add(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
      }
    });
    server.start();
    try {
      DOMImplementationLS ls = (DOMImplementationLS) session.getTemporaryDOMImplementation();
      LSOutput output = ls.createLSOutput();
      output.setSystemId("http://127.0.0.1:" + server.getAddress().getPort() + "/d.xml");
      assertTrue(ls.createLSSerializer().write(parse("<r/>"), output));
      output.setEncoding("no-such-encoding");
      assertTrue(!ls.createLSSerializer().write(parse("<r/>"), output));
    } finally {
      server.stop(0);
    }
    assertEquals("[PUT]", requests.toString());
  }

  @Test
  public void traversalsWalkInTheirOrders() {
    MinetraDocumentIf doc = (MinetraDocumentIf) parse("<!DOCTYPE r [<!ELEMENT r ANY>]><r><a><b/></a><c/></r>");
    final StringBuilder order = new StringBuilder();
    ((MinetraNodeIf) doc.getDocumentElement()).traverseDocumentOrder(new MinetraFunctionIf() {
      public void call(Node node) {
        order.append(node.getNodeName());
      }
    });
    assertEquals("rabc", order.toString());

    assertNull(doc.getDoctype().getFirstChild());
    TreeWalker walker = doc.createTreeWalker(doc, NodeFilter.SHOW_ELEMENT, null, true);
    assertEquals("r", walker.nextNode().getNodeName());
    assertEquals("a", walker.nextNode().getNodeName());
    assertEquals("b", walker.nextNode().getNodeName());
    assertEquals("c", walker.nextNode().getNodeName());
    assertNull(walker.nextNode());
    // a walker stays below its root, and lastChild passes over an unexpanded entity reference
    Document refs = parse("<!DOCTYPE r [<!ENTITY e 'E'>]><r><p>x</p><a><b>t</b>&e;</a></r>");
    Node a = refs.getDocumentElement().getLastChild();
    TreeWalker texts = ((DocumentTraversal) refs).createTreeWalker(a, NodeFilter.SHOW_TEXT, null, true);
    assertEquals("t", texts.firstChild().getNodeValue());
    assertNull(texts.previousSibling());
    TreeWalker elements = ((DocumentTraversal) refs).createTreeWalker(a, NodeFilter.SHOW_ELEMENT, null, false);
    assertEquals("b", elements.lastChild().getNodeName());

    assertEquals("b", doc.getDocumentElement().getElementsByTagName("b").item(0).getNodeName());

    // a node iterator moves its reference off a removed node
    NodeIterator iterator = doc.createNodeIterator(doc.getDocumentElement(), NodeFilter.SHOW_ELEMENT, null, false);
    iterator.nextNode();
    doc.getDocumentElement().removeChild(iterator.nextNode());
    assertEquals("c", iterator.nextNode().getNodeName());
    // after a commit, the iterator's closed nodes are not asked about later removals
    session.commit();
    session.begin();
    Node r = parse("<r><a/></r>").getDocumentElement();
    r.removeChild(r.getFirstChild());
  }

  @Test
  public void importNodeCopiesAndAdoptNodeDetaches() {
    Document from = parse("<r><a x='1'><b>t</b></a></r>");
    MinetraDocumentIf to = session.createTemporaryDocument();
    Element root = (Element) to.appendChild(to.createElement("s"));
    Node copy = to.importNode(from.getDocumentElement().getFirstChild(), true);
    root.appendChild(copy);
    assertEquals("1", ((Element) copy).getAttribute("x"));
    assertEquals("t", copy.getTextContent());
    assertEquals("a", from.getDocumentElement().getFirstChild().getNodeName());
    // an attribute's text child is imported and cloned as any text
    Node value = ((Element) from.getDocumentElement().getFirstChild()).getAttributeNode("x").getFirstChild();
    assertEquals("11", to.importNode(value, true).getNodeValue() + value.cloneNode(false).getNodeValue());
    // a deep clone of a reference to an entity that the doctype does not hold keeps its children
    Node ref = parse("<!DOCTYPE r [<!ENTITY e '<x>E</x>'>]><r>&e;</r>").getDocumentElement().getFirstChild();
    assertEquals("E", ref.cloneNode(true).getTextContent());
    assertEquals("E", ref.getParentNode().cloneNode(true).getTextContent());

    Node a = from.getDocumentElement().getFirstChild();
    assertNull(to.adoptNode(a));
    assertEquals(a, from.adoptNode(a));
    assertNull(a.getParentNode());
    assertNull(from.getDocumentElement().getFirstChild());
    assertEquals(1, root.getChildNodes().getLength());
  }

  @Test
  public void validateDocumentReportsDtdErrorsToTheErrorHandler() {
    MinetraDocumentIf doc = (MinetraDocumentIf) parse(
        "<!DOCTYPE r [<!ELEMENT r (a)><!ELEMENT a EMPTY>]><r><a/></r>");
    final List<DOMError> errors = new ArrayList<DOMError>();
    doc.getDomConfig().setParameter("error-handler", new DOMErrorHandler() {
      public boolean handleError(DOMError error) {
        errors.add(error);
        return true;
      }
    });
    doc.getDocumentElement().appendChild(doc.createElement("z"));
    doc.getDomConfig().setParameter("validate", Boolean.TRUE);
    doc.normalizeDocument();
    assertTrue(!errors.isEmpty());
    assertEquals(DOMError.SEVERITY_ERROR, errors.get(0).getSeverity());
    // DOM Level 3 Core: validate-if-schema sets validate false, infoset sets cdata-sections false
    // and is true only while element-content-whitespace is
    doc.getDomConfig().setParameter("validate-if-schema", Boolean.TRUE);
    doc.getDomConfig().setParameter("infoset", Boolean.TRUE);
    assertEquals(Boolean.FALSE, doc.getDomConfig().getParameter("validate"));
    assertEquals(Boolean.FALSE, doc.getDomConfig().getParameter("cdata-sections"));
    doc.getDomConfig().setParameter("element-content-whitespace", Boolean.FALSE);
    assertEquals(Boolean.FALSE, doc.getDomConfig().getParameter("infoset"));
  }
}
