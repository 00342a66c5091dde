package com.minetra.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraQueryResultIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryParam;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xpath.interfaces.MinetraXPathContextIf;

import java.util.Iterator;

import minetra.LicenceFreeLogin;
import minetra.TestFederation;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;

/**
 * The query jobs through the driver on a document stored in a database's library, in the session
 * of a database user connected behind the licence check (LicenceFreeLogin): XQuery, XPath, the
 * update functions with a rollback, and an extension function.
 */
public class XQueryJobsTest {

  private static MinetraDriverIf driver;
  private static MinetraSessionIf session;
  private MinetraDocumentIf doc;

  @BeforeClass
  public static void open() throws Exception {
    driver = TestFederation.open(TestFederation.create());
    TestFederation.createDatabase(driver, "db");
    session = driver.createSession();
    LicenceFreeLogin.connect(session, "Administrator", "adminpw", "db");
  }

  @AfterClass
  public static void close() {
    session.disconnect();
    driver.close();
  }

  @After
  public void rollback() {
    session.rollback();
  }

  private static MinetraDocumentIf storedDocument() {
    return (MinetraDocumentIf) session.getDatabase().getRoot().getLastChild();
  }

  /** A document parsed into the library, committed, and found again in a new transaction. */
  @Before
  public void document() {
    session.begin();
    MinetraLibraryIf library = session.getDatabase().getRoot();
    LSInput input = library.createLSInput();
    input.setStringData("<!DOCTYPE books [<!ATTLIST book id ID #IMPLIED>]><books>"
        + "<book year='2001' id='b1'><t>B</t><p>12.5</p></book><book year='1999' id='b2'><t>A</t><p>30</p></book></books>");
    library.appendChild(library.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null).parse(input));
    session.commit();
    session.begin();
    doc = storedDocument();
  }

  private static String values(Iterator<? extends MinetraXQueryValueIf> it) {
    StringBuilder s = new StringBuilder();
    while (it.hasNext()) {
      MinetraXQueryValueIf v = it.next();
      if (s.length() > 0) s.append(' ');
      s.append(v.isNode() ? v.asNode().getNodeName() + "=" + v.asString() : v.asString());
    }
    return s.toString();
  }

  private String xquery(String query) {
    return values(((MinetraNodeIf) doc).executeXQuery(query));
  }

  private static int errorCode(Runnable r) {
    try {
      r.run();
    } catch (MinetraException e) {
      return e.getErrorCode();
    }
    fail("no error");
    return 0;
  }

  @Test(timeout = 60000)
  public void flworConstructorsAndTypedValues() {
    assertEquals("A B", xquery("for $b in /books/book where $b/@year > 1990 order by $b/t return string($b/t)"));
    assertEquals("e=A:30", xquery("for $b in /books/book[t = 'A'] return <e n=\"{$b/t}\">{concat($b/t, ':', $b/p)}</e>"));
    assertEquals("42.5 true false", xquery("(sum(/books/book/p) - 0, some $y in //@year satisfies $y = '1999', every $p in //p satisfies $p > 20)"));
    assertEquals("3 true 7 big", xquery("(xs:integer('3'), 3 instance of xs:integer, 7 treat as xs:integer, if (30 gt 20) then 'big' else 'small')"));
    assertEquals("2001 1999 A", xquery("(data(//@year), string(//@id[. = 'b2']/../t))"));
    assertEquals("A", xquery("data(/books/book/t)[last()]"));
    assertEquals("urn:n r", xquery("(namespace-uri(<a xmlns='urn:n'/>), name(document { <r/> }/*))"));
    // content that a document cannot hold makes a fragment that keeps every node before it
    assertEquals("a,b,x", xquery("string-join(for $n in document { <!--a-->, <!--b-->, 'x' }/node() return string($n), ',')"));
    // a namespace declared on a start tag reaches the attributes written after it
    assertEquals("urn:x", xquery("namespace-uri(<e xmlns:x='urn:x' x:a=''/>/@*)"));
    assertEquals("#comment=c", xquery("if (1) then <!--c--> else 2"));
    // a computed processing instruction takes its target and content anew in each evaluation
    assertEquals("t1=1 t2=2", xquery("for $i in (1, 2) return processing-instruction {concat('t', $i)} {$i}"));
    // from the library: an attribute predicate on an element that has a value index on its own text
    session.getDatabase().getRoot().getIndexList().addValueIndex("p", null, "p", null, null, 0);
    assertEquals("0", values(session.getDatabase().getRoot().executeXQuery("count(//p[@c = 1])")));
    // a document's following nodes end with it, and its library siblings are not its siblings
    LSInput input = session.getDatabase().getRoot().createLSInput();
    input.setStringData("<next/>");
    MinetraNodeIf next = (MinetraNodeIf) session.getDatabase().getRoot().appendChild(
        session.getDatabase().getRoot().createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null).parse(input));
    assertEquals("0 0", xquery("count(/books/following::node())") + " " + values(next.executeXQuery("count(/preceding-sibling::node())")));
    // rewritten to a group by: a group that its where clause empties does not end the groups after it
    assertEquals("A1 C1", xquery("let $l := <l><b><u>A</u></b><b><u>B</u></b><b><u>C</u></b></l> return for $a in"
        + " distinct-values($l/b/u) where $a != 'B' return concat($a, count(for $b in $l/b where $b/u = $a return $b))"));
    // a positional variable on either for clause keeps its count: no group by
    assertEquals("1 2 1 2", xquery("(for $a at $p in distinct-values(//book/t) return for $b in //book where $b/t = $a return $p,"
        + " for $a in distinct-values(//book/t) return for $b at $i in //book where $b/t = $a return $i)"));
    // an ordered for clause that reads an outer positional variable stays below it
    assertEquals("1B 2B", xquery("for $a at $p in ('x', 'y'), $b in /books/book[@year > 1998 + $p] order by $b/@year return concat($p, $b/t)"));
  }

  @Test(timeout = 60000)
  public void externalVariablesAndErrors() {
    MinetraXQueryQueryIf q = ((MinetraNodeIf) doc).createXQuery("declare variable $n external; $n * 2");
    q.setVariable("n", 21);
    assertEquals("42", values(q.execute()));
    assertEquals("B", values(((MinetraNodeIf) doc).executeXQuery(
        "declare variable $y external; string(//book[@year = $y]/t)",
        new MinetraXQueryParam[] {new MinetraXQueryParam("y", "2001")})));
    try {
      xquery("for $b in return $b");
      fail();
    } catch (MinetraException e) {
      assertEquals(MinetraException.XQUERY_PARSE_ERROR, e.getErrorCode());
      assertTrue(e.getMessage(), e.getMessage().contains("query:1:17: unexpected token"));
    }
    assertEquals(MinetraException.XQUERY_ERROR_VALUE, errorCode(() -> xquery("'a' + 1")));
    // two attributes of one namespace and local name, under a prefix
    assertEquals(MinetraException.XQUERY_ERROR_VALUE, errorCode(() -> xquery("<x xml:lang='en' xml:lang='de'/>")));
    // validate context reads its type name before the brace: parsed, then refused as unsupported
    assertEquals(MinetraException.XQUERY_UNSUPPORTED, errorCode(() -> xquery("validate context x { 1 }")));
  }

  @Test(timeout = 60000)
  public void prologDeclarationsAndLineBreaksParse() {
    // a computed processing instruction in a predicate and in the order spec that it matches
    assertEquals("30", xquery("for $p in //p[concat(., processing-instruction t {}) = '30']"
        + " order by concat($p, processing-instruction t {}) return string($p)"));
    // the parameters of an external function are not seen after its declaration
    assertEquals("1", xquery("declare variable $x := 1; declare function local:f($x) external; $x"));
    // CRLF between the parts of keyword phrases, and a string that the query ends in
    assertEquals("1 2 true", xquery("xquery version\r\n'1.0'; (for\r\n$x in (1, 2) return $x,"
        + " () instance of empty-sequence\r\n())"));
    assertEquals(MinetraException.XQUERY_PARSE_ERROR, errorCode(() -> xquery("xquery version '1.0")));
  }

  @Test(timeout = 60000)
  public void compiledQueryRunsAgainWithItsVariables() {
    MinetraXQueryQueryIf q = ((MinetraNodeIf) doc).createXQuery("declare variable $minYear external;"
        + " declare variable $tag external; declare variable $s external; (concat($tag, //book[@year >= $minYear]/t), $s)");
    q.setVariable("minYear", 2000);
    q.setVariable("tag", "t:");
    q.setVariable("s", new Object[] {"a", "b"});
    assertEquals("t:B a b", values(q.execute()));
    assertEquals("t:B a b", values(q.execute()));
  }

  @Test(timeout = 60000)
  public void typeswitchCaseTestsTheNodeName() {
    assertEquals("2 0", xquery("(typeswitch (/books/book[1]) case element(t) return 1 case element(book) return 2 default return 0,"
        + " typeswitch (/books/book[1]/@id) case attribute(year) return 1 default return 0)"));
  }

  @Test(timeout = 60000)
  public void xpathGivesNodeSetsStringsNumbersAndBooleans() {
    MinetraNodeIf node = (MinetraNodeIf) doc;
    MinetraQueryResultIf titles = node.executeXPathQuery("//book[@year > 2000]/t");
    assertEquals(MinetraQueryResultIf.NODESET, titles.getType());
    assertEquals("B", ((Element) titles.getNodeSetValue().next()).getTextContent());
    assertEquals("A", node.executeXPathQuery("string(/books/book[2]/t)").getStringValue());
    assertEquals("books A", node.executeXPathQuery("concat(name(/*), ' ', id('b2')/t)").getStringValue());
    assertEquals(42.5, node.executeXPathQuery("sum(//p)").getNumberValue(), 0);
    // a node that the path reaches from two contexts is summed once
    assertEquals(42.5, node.executeXPathQuery("sum(//t/following::p)").getNumberValue(), 0);
    assertTrue(node.executeXPathQuery("count(//book) = 2 and //p < 20").getBooleanValue());
    assertFalse(node.executeXPathQuery("//t = 'C'").getBooleanValue());
    MinetraXPathContextIf context = node.createXPathContext();
    assertEquals(1013, errorCode(() -> node.executeXPathQuery("//y:book", context)));
    // texts on the document's later pages find their document through their page's owner
    for (int i = 0; i < 400; i++) {
      doc.getDocumentElement().appendChild(doc.createElement("x")).appendChild(doc.createTextNode("x"));
    }
    assertEquals(400, node.executeXPathQuery("count(//x[. = 'x'])").getNumberValue(), 0);
  }

  @Test(timeout = 60000)
  public void xpathSubstringFromAnInfiniteStartIsEmpty() {
    assertEquals("", ((MinetraNodeIf) doc).executeXPathQuery("substring('12345', 1 div 0)").getStringValue());
  }

  @Test(timeout = 60000)
  public void updateFunctionsChangeTheDocument() {
    xquery("minetra:insert-into(/books, <book year='2010'><t>C</t></book>)");
    xquery("minetra:remove(/books/book[t = 'A'])");
    xquery("minetra:rename-to(/books/book[1]/p, xs:QName('price'))");
    xquery("minetra:replace-value-of(/books/book[1]/t, 'B2')");
    assertEquals("B2 C", xquery("for $t in /books/book/t return string($t)"));
    assertEquals("price", xquery("name(/books/book[1]/*[2])"));
    session.rollback();
    session.begin();
    doc = storedDocument();
    assertEquals("B A", xquery("for $t in /books/book/t return string($t)"));
    assertEquals("p", xquery("name(/books/book[1]/*[2])"));
  }

  @Test(timeout = 60000)
  public void extensionFunctionIsCalledWithItsArguments() {
    MinetraXQueryQueryIf q = ((MinetraNodeIf) doc).createXQuery(
        "declare namespace e = 'urn:ext'; e:join(//t, '+')");
    q.setFunction("urn:ext", "join", new MinetraXQueryExtensionFunctionIf() {
      public Object[] call(Iterator[] args) {
        StringBuilder s = new StringBuilder();
        String separator = ((MinetraXQueryValueIf) args[1].next()).asString();
        while (args[0].hasNext()) {
          if (s.length() > 0) s.append(separator);
          s.append(((MinetraXQueryValueIf) args[0].next()).asString());
        }
        return new Object[] {s.toString()};
      }
    });
    assertEquals("B+A", values(q.execute()));
  }
}
