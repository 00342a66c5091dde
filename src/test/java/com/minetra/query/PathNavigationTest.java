package com.minetra.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xpath.interfaces.MinetraXPathContextIf;

import java.util.Iterator;

import minetra.TestFederation;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;

/**
 * Path expressions over a document stored in a superuser session (which does not pass the licence
 * check): axes, tests, predicates and set operators, through the driver and the node API.
 */
public class PathNavigationTest {

  private static MinetraDriverIf driver;
  private static MinetraSessionIf session;
  private static MinetraDocumentIf doc;

  @Rule
  public Timeout timeout = Timeout.seconds(60);

  @BeforeClass
  public static void storeDocument() throws Exception {
    driver = TestFederation.open(TestFederation.create());
    session = TestFederation.superuser(driver);
    // <r><a id="1"><b/>t<b/><!--c--></a><a id="2"><c/><?p x?></a></r>
    doc = session.createTemporaryDocument();
    Element r = (Element) doc.appendChild(doc.createElement("r"));
    Element a1 = (Element) r.appendChild(doc.createElement("a"));
    a1.setAttribute("id", "1");
    a1.appendChild(doc.createElement("b"));
    a1.appendChild(doc.createTextNode("t"));
    a1.appendChild(doc.createElement("b"));
    a1.appendChild(doc.createComment("c"));
    Element a2 = (Element) r.appendChild(doc.createElement("a"));
    a2.setAttribute("id", "2");
    a2.appendChild(doc.createElement("c"));
    a2.appendChild(doc.createProcessingInstruction("p", "x"));
  }

  @AfterClass
  public static void close() {
    session.rollback();
    session.disconnect();
    driver.close();
  }

  /** The nodes an XPath expression selects, as name[@id] or #text and the like, joined by spaces. */
  private static String xpath(String expr) {
    return xpath(doc, expr, ((MinetraNodeIf) doc).createXPathContext());
  }

  private static String xpath(MinetraDocumentIf doc, String expr, MinetraXPathContextIf context) {
    StringBuilder s = new StringBuilder();
    for (MinetraNodeIteratorIf it = ((MinetraNodeIf) doc).executeXPathQuery(expr, context).getNodeSetValue(); it.hasNext();) {
      append(s, it.next());
    }
    return s.toString();
  }

  private static String xquery(String expr) {
    return xquery((MinetraNodeIf) doc, expr);
  }

  private static String xquery(MinetraNodeIf node, String expr) {
    StringBuilder s = new StringBuilder();
    for (Iterator<? extends MinetraXQueryValueIf> it = node.createXQuery(expr).execute(); it.hasNext();) {
      MinetraXQueryValueIf v = it.next();
      if (v.isNode()) append(s, v.asNode());
      else s.append(s.length() == 0 ? "" : " ").append(v.asString());
    }
    return s.toString();
  }

  private static void append(StringBuilder s, Node n) {
    if (s.length() > 0) s.append(' ');
    s.append(n.getNodeName());
    if (n instanceof Element && ((Element) n).hasAttribute("id")) s.append(((Element) n).getAttribute("id"));
  }

  @Test
  public void everyAxisGivesDocumentOrderWithoutRepeats() {
    assertEquals("r a1", xpath("//b/ancestor::*"));
    assertEquals("#document r a1 b", xpath("/r/a[1]/b[2]/ancestor-or-self::node()"));
    assertEquals("id", xpath("/r/a[2]/attribute::*"));
    assertEquals("b #text b #comment", xpath("/r/a[1]/child::node()"));
    assertEquals("a1 b b a2 c", xpath("/r/descendant::*"));
    assertEquals("a1 b b a2 c", xpath("/r//*"));
    assertEquals("r a1 b b a2 c", xpath("/r/descendant-or-self::*"));
    assertEquals("#comment a2 c p", xpath("/r/a[1]/b[2]/following::node()"));
    // an attribute comes before its element's children, so they follow it (XPath, XQuery)
    assertEquals("b #text b #comment a2 c p", xpath("/r/a[1]/@id/following::node()"));
    assertEquals("b b a2 c", xquery("/r/a[1]/@id/following::*"));
    assertEquals("#text b #comment", xpath("/r/a[1]/b[1]/following-sibling::node()"));
    assertEquals("a1", xpath("//b/parent::a"));
    assertEquals("a1 b #text b #comment", xpath("/r/a[2]/c/preceding::node()"));
    assertEquals("b #text", xpath("/r/a[1]/b[2]/preceding-sibling::node()"));
    assertEquals("c", xpath("//c/self::c"));
    assertEquals("#text", xpath("//text()"));
    assertEquals("#comment", xpath("//comment()"));
    assertEquals("p", xpath("//processing-instruction('p')"));
    assertEquals("a1 b b a2 c", xpath("//r//*"));
    assertEquals(10, ((MinetraNodeIf) doc).executeXPathQuery("count(/descendant-or-self::node())").getNumberValue(), 0);
    // whitespace after a slash leaves the step a step
    assertEquals("id c p", xquery("(/r/a[1]/ @id, /r/a[2]// node())"));
    // a text node and the CDATA section after it are one text node of the data model
    assertEquals("ab,c", xquery("string-join(<x>a<![CDATA[b]]><y/>c</x>/text(), ',')"));
  }

  @Test
  public void namespaceAxisGivesTheNearestDeclarationOfEachPrefix() {
    DOMImplementationLS ls = (DOMImplementationLS) session.getTemporaryDOMImplementation();
    LSInput in = ls.createLSInput();
    in.setStringData("<a xmlns:p='urn:p1' xmlns:r='urn:r'><b xmlns:q='urn:q'><c xmlns:p='urn:p2'/></b></a>");
    MinetraNodeIf ns = (MinetraNodeIf) ls.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null).parse(in);
    StringBuilder s = new StringBuilder();
    for (String axis : new String[] {"*", "node()", "p"}) {
      for (MinetraNodeIteratorIf it = ns.executeXPathQuery("/a/b/c/namespace::" + axis).getNodeSetValue(); it.hasNext();) {
        s.append(it.next().getNodeValue()).append(' ');
      }
    }
    // in the document order of the declarations
    assertEquals("urn:r urn:q urn:p2 urn:r urn:q urn:p2 urn:p2 ", s.toString());
  }

  @Test
  public void positionalAndValuePredicatesOnForwardAndReverseAxes() {
    assertEquals("a1", xpath("/r/a[1]"));
    assertEquals("a2", xpath("/r/a[last()]"));
    assertEquals("a2", xpath("/r/a[true()][last()]"));
    assertEquals("r a1 b", xpath("(//*)[position() < 4]"));
    assertEquals("a2", xpath("/r/a[position() > 1]"));
    assertEquals("a2", xpath("/r/a[@id = '2']"));
    // != holds when one node differs, from either side, though another node is equal
    assertEquals("r", xpath("/r[a/@id != '1'][1 != a/@id]"));
    // id() of a node set takes the ids of each node's value, not of their values run together
    for (Node a = doc.getDocumentElement().getFirstChild(); a != null; a = a.getNextSibling()) ((Element) a).setIdAttribute("id", true);
    assertEquals("a1 a2", xpath("id(/r/a/@id)"));
    // ... and of an element's text; normalize-space() reads the context element's text
    MinetraDocumentIf ids = session.createTemporaryDocument();
    Element x = (Element) ids.appendChild(ids.createElement("x"));
    x.setAttribute("id", "k");
    x.setIdAttribute("id", true);
    x.appendChild(ids.createElement("y")).appendChild(ids.createTextNode(" k "));
    assertEquals("xk y", xpath(ids, "id(/x/y) | /x/y[normalize-space() = 'k']", ((MinetraNodeIf) ids).createXPathContext()));
    assertEquals("#text", xpath("/r/a[1]/b[2]/preceding-sibling::node()[1]"));
    assertEquals("a1", xpath("//b/ancestor::*[1]"));
    assertEquals("r", xpath("//b/ancestor::*[last()]"));
    // a query's first step from its context node counts along a reverse axis too
    MinetraNodeIf b = (MinetraNodeIf) ((MinetraNodeIf) doc).executeXPathQuery("/r/a[1]/b[2]").getNodeSetValue().next();
    assertEquals("a1 #text", xquery(b, "(ancestor::*[1], preceding-sibling::node()[1])"));
    // a filter's positions over a reverse axis count in document order (XQuery in a step and a count, XPath)
    assertEquals("r 1", xquery("(//b[2]/(ancestor::*)[1], count((//b/ancestor::*)[1][self::r]))"));
    assertEquals(2, ((MinetraNodeIf) doc).executeXPathQuery("count(//b[(ancestor::*)[1][self::r]])").getNumberValue(), 0);
    // a step's later predicates count along its reverse axis too (boolean, numeric and constant first predicates)
    assertEquals("a1 a1 #text #text b", xpath("//b/ancestor::*[not(@x)][1]") + " " + xpath("//c/preceding::*[not(self::c)][3]")
        + " " + xpath("/r/a[1]/b[2]/preceding-sibling::node()[position() < 3][1]") + " " + xpath("/r/a[1]/b[2]/preceding-sibling::node()[true()][1]")
        + " " + xpath("/r/a[1]/b[2]/preceding-sibling::node()[position() > 0][last()]"));
    // a processing-instruction test's target name is no predicate or case result
    assertEquals("p", xquery("//processing-instruction('p')[1]") + xquery("//processing-instruction('p')[2]"));
    assertEquals("pi", xquery("typeswitch ((//node())[last()]) case processing-instruction('p') return 'pi'"
        + " default return 'x'"));
    // a self step that the node does not pass counts 0 nodes (it gave -1)
    MinetraXPathContextIf context = ((MinetraNodeIf) doc).createXPathContext();
    context.setAttribute("p", "urn:p");
    assertEquals(1, ((MinetraNodeIf) doc).executeXPathQuery("count(/r/a[1]/node()[count(self::b) = 0 and count(self::p:*) = 0"
        + " and count(self::comment()) = 0 and not(count(self::processing-instruction('p')))])", context).getNumberValue(), 0);
    MinetraDocumentIf ns = session.createTemporaryDocument();
    Element p = (Element) ns.appendChild(ns.createElementNS("urn:p", "p:r"));
    p.appendChild(ns.createElement("b"));
    p.appendChild(ns.createElementNS("urn:p", "p:a"));
    p.appendChild(ns.createElement("b"));
    context = ((MinetraNodeIf) ns).createXPathContext();
    context.setAttribute("p", "urn:p");
    assertEquals("b", xpath(ns, "//b[count(preceding::p:*) = 1]", context));
    assertEquals("p:a", xpath(ns, "/p:r/b[1]/following::p:*", context));
    // lang() reads the xml:lang nearest to each node a predicate tests, not to the step's context
    Element c = (Element) p.appendChild(ns.createElement("c"));
    p.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang", "en");
    c.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang", "de-AT");
    assertEquals("c p:r b p:a b", xpath(ns, "//*[lang('de')]", context) + " " + xpath(ns, "//*[lang('en')]", context));
  }

  @Test
  public void setOperatorsGiveDocumentOrder() {
    assertEquals("a1 b b a2", xpath("//a | //b"));
    assertEquals("a1 b b a2", xquery("//b union //a"));
    assertEquals("b b", xquery("//* intersect //b"));
    assertEquals("r a2 c", xquery("//* except //a[1]/descendant-or-self::*"));
    assertEquals("a b", xquery("(document { <a/> } | document { <b/> })/*"));
  }

  @Test
  public void pathOverAtomicValuesIsATypeError() {
    for (String path : new String[] {"(1, 2)/a", "(1, 2)/@a"}) {
      try {
        xquery(path);
        fail("no type error: " + path);
      } catch (MinetraException e) {
        // XPTY0019: the context of a path step is not a node.
      }
    }
  }
}
