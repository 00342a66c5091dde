package com.minetra.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Iterator;

import minetra.TestFederation;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The function library called by name from queries through the driver, a superuser session and a
 * database user's session, one test a family of functions, then the argument errors and the user,
 * module and Java functions.
 */
public class FunctionLibraryTest {

  private static final String MODULE = "module namespace m = 'urn:m';"
      + " declare function m:twice($x as xs:integer) as xs:integer { 2 * $x };";

  private static File dir;
  private static MinetraDriverIf driver;
  private static MinetraSessionIf session;
  private MinetraDocumentIf doc;

  @Rule
  public Timeout timeout = Timeout.seconds(60);

  /** Called from queries by minetra:java: twice its first argument. */
  public static class Twice implements MinetraXQueryExtensionFunctionIf {
    public Object[] call(Iterator[] args) {
      return new Object[] {Integer.valueOf(2 * ((MinetraXQueryValueIf) args[0].next()).asInt())};
    }
  }

  @BeforeClass
  public static void open() throws Exception {
    String bootstrap = TestFederation.create();
    dir = new File(bootstrap).getParentFile();
    driver = TestFederation.open(bootstrap);
    session = TestFederation.superuser(driver);
  }

  @AfterClass
  public static void close() {
    session.rollback();
    session.disconnect();
    driver.close();
  }

  /** <books><book year="2001"><t>B</t></book><book year="1999"><t>A</t></book></books> */
  @Before
  public void document() {
    doc = session.createTemporaryDocument();
    books(doc, (Element) doc.appendChild(doc.createElement("books")));
  }

  private static void books(MinetraDocumentIf doc, Element books) {
    for (String[] b : new String[][] {{"2001", "B"}, {"1999", "A"}}) {
      Element book = (Element) books.appendChild(doc.createElement("book"));
      book.setAttribute("year", b[0]);
      book.appendChild(doc.createElement("t")).appendChild(doc.createTextNode(b[1]));
    }
  }

  private String xquery(String query) {
    return xquery((MinetraNodeIf) doc, query);
  }

  private static String xquery(MinetraNodeIf context, String query) {
    StringBuilder s = new StringBuilder();
    Iterator<? extends MinetraXQueryValueIf> it = context.executeXQuery(query);
    while (it.hasNext()) {
      if (s.length() > 0) s.append(' ');
      s.append(it.next().asString());
    }
    return s.toString();
  }

  private String error(String query) {
    try {
      xquery(query);
    } catch (MinetraException e) {
      return e.getMessage();
    }
    fail("no error for " + query);
    return null;
  }

  @Test
  public void stringsAndRegularExpressions() {
    assertEquals("abc ell 5 AB true a xyc bANANa true a|b||c",
        xquery("(concat('a', 'b', 'c'), substring('hello', 2, 3), string-length('h\u00e9llo'), upper-case('ab'),"
            + " starts-with('hello', 'he'), substring-before('a-b', '-'), translate('abc', 'ab', 'xy'),"
            + " replace('banana', 'an', 'AN'), matches('Hello', '^h', 'i'), string-join(tokenize('a,b,,c', ','), '|'))"));
    assertEquals("a-b b bc A", xquery("(translate(normalize-space('  a   b '), ' ', '-'), replace('ab', '(a)|(b)', '$2'),"
        + " substring-after('assbc', '\u00df', xs:anyURI('en/1')), string(//book[contains(@year, '99')]/t))"));
    assertEquals("100%25%20a%0A", xquery("escape-uri(concat('100% a', codepoints-to-string(10)), true())"));
    assertEquals("%E2%82%AC", xquery("escape-uri(codepoints-to-string(8364), true())"));
  }

  @Test
  public void numbersAndAggregates() {
    assertEquals("3 2 3 3 2 6 1.5 7 3 2",
        xquery("(abs(-3), floor(2.5), ceiling(2.1), round(2.5), round-half-to-even(2.5),"
            + " sum((1, 2, 3)), avg((1, 2)), max((3, 7, 5)), min((3, 7, 5)), count(//book))"));
    assertEquals("PT45M P2M", xquery("(avg((xdt:dayTimeDuration('PT1H'), xdt:dayTimeDuration('PT30M'))),"
        + " avg((xdt:yearMonthDuration('P1M'), xdt:yearMonthDuration('P2M'))))"));
    assertEquals("1.0E20 3.0E9", xquery("(round(1e20), round(xs:float('3e9')))"));
  }

  @Test
  public void sequences() {
    assertEquals("3 2 1 | 2 3 | 1 3 | 1 2 3 | 1 3 | 4 0 0",
        xquery("(reverse((1, 2, 3)), '|', subsequence((1, 2, 3, 4), 2, 2), '|', remove((1, 2, 3), 2), '|',"
            + " insert-before((1, 3), 2, 2), '|', index-of((5, 6, 5), 5), '|', exactly-one(4), zero-or-one(()),"
            + " count(item-at((), 1)), count(subsequence((), 2)))"));
  }

  @Test
  public void nodesAndNames() {
    assertEquals("books t element B 1999 x urn:a p true 0 document cd,e",
        xquery("(name(/books), local-name(//book[1]/t), node-kind(/books), string(//book[@year = '2001']/t),"
            + " string(//book[descendant::text() = 'A']/@year),"
            + " local-name-from-QName(QName('urn:a', 'p:x')), namespace-uri-from-QName(QName('urn:a', 'p:x')),"
            + " prefix-from-QName(QName('urn:a', 'p:x')), op:is-same-node(//book[1], //book[1]),"
            + " count(minetra:document-name(/)), node-kind(root(//book[1]/@year)),"
            + " string-join(<x>a<![CDATA[b]]><y/>c<![CDATA[d]]><z/>e</x>/y/following-sibling::text(), ','))"));
    assertEquals("p false true []", xquery("(prefix-from-QName(node-name(<p:x xmlns:p='urn:a'/>)),"
        + " lang('fr', <a xml:lang='fr'><b xml:lang='en'/></a>/b), lang('fr', <a xml:lang='fr' b=''/>/@b),"
        + " concat('[', name((//t)[1]/text()), local-name(/), ']'))"));
    doc.getDocumentElement().setAttribute("xmlns", "urn:d"); // declared on elements in no namespace
    assertEquals("xml  urn:d", xquery("(in-scope-prefixes((//t)[1]), namespace-uri-for-prefix('', (//t)[1]))"));
  }

  @Test
  public void ifEmptyGivesASingleAttribute() {
    assertEquals("2001", xquery("minetra:if-empty(//book[1]/@year, 'e')"));
  }

  @Test
  public void datesAndDurations() {
    assertEquals("2004 2 10 30.5 3 4 1 2 +02:00 0 2004",
        xquery("(year-from-date(xs:date('2004-02-29')), month-from-dateTime(xs:dateTime('2004-02-29T10:20:30Z')),"
            + " hours-from-time(xs:time('10:20:30')), seconds-from-time(xs:time('10:20:30.5')),"
            + " days-from-duration(xdt:dayTimeDuration('P3DT4H')), hours-from-duration(xdt:dayTimeDuration('P3DT4H')),"
            + " years-from-duration(xdt:yearMonthDuration('P14M')), months-from-duration(xdt:yearMonthDuration('P14M')),"
            + " timezone-from-time(xs:time('10:00:00+02:00')),"
            + " count(timezone-from-dateTime(xs:dateTime('2004-02-29T10:20:30'))), year-from-date(<d>2004-02-29</d>))"));
  }

  @Test
  public void constructorsAndCasts() {
    assertEquals("6 1.5 true P1Y2M PT1H30M 2004-02-29 P0M",
        xquery("(xs:integer('5') + 1, xs:decimal('1.50'), xs:boolean('true'), string(xdt:yearMonthDuration('P14M')),"
            + " string(xdt:dayTimeDuration('PT90M')), string(xs:date('2004-02-29')),"
            + " string(xdt:dayTimeDuration('PT36H') cast as xdt:yearMonthDuration))"));
    assertEquals("PT0S P1D", xquery("(string(xs:duration('PT0S')), string(xs:date('1500-03-01') - xs:date('1500-02-28')))"));
    assertTrue(error("xs:duration('P1.5D')").contains("duration/1"));
  }

  /**
   * A database user's library /lib of two stored documents d1 and d2, as the temporary one, and a
   * module m.xq: documents and collections, the engine's own functions (index, metadata, versions,
   * library updates) and a module imported from the database.
   */
  @Test
  public void documentsAndTheEnginesOwnOverStoredDocuments() throws Exception {
    session.getFederation().createDatabase("db", "adminpw");
    session.commit();
    session.begin();
    MinetraSessionIf user = TestFederation.user(driver, "Administrator", "adminpw", "db");
    try {
      MinetraLibraryIf root = user.getDatabase().getRoot();
      MinetraLibraryIf lib = root.createLibrary();
      lib.setName("lib");
      root.appendChild(lib);
      for (String name : new String[] {"d1", "d2"}) {
        MinetraDocumentIf stored = (MinetraDocumentIf) lib.createDocument(null, "books", null);
        books(stored, stored.getDocumentElement());
        stored.setName(name);
        lib.appendChild(stored);
      }
      MinetraDocumentIf module = (MinetraDocumentIf) lib.createDocument(null, "module", null);
      module.getDocumentElement().appendChild(module.createTextNode(MODULE));
      module.setName("m.xq");
      lib.appendChild(module);
      lib.getIndexList().addValueIndex("years", null, "book", null, "year");
      lib.get("d2").makeVersionable();
      lib.get("d2").getMetadata().put("author", "bob");
      user.commit();
      user.begin();
      MinetraNodeIf at = (MinetraNodeIf) user.getDatabase().getRoot().get("lib");
      assertEquals("3 0 A true false false A /lib/d1 /lib/d2 d1 d2 m.xq",
          xquery(at, "(count(collection('/lib')), count(doc('/lib/d1')/following-sibling::node()),"
              + " string(doc('/lib/d1')//book[@year = '1999']/t),"
              + " doc-available('/lib/d2'), doc-available('/lib/nope'), doc-available('/lib/d1/x'),"
              + " string(doc('/lib/d2##1.1')//book[2]/t), document-uri(doc('/lib/d1')),"
              + " base-uri(document('d2')), for $d in collection('/lib') return minetra:document-name($d))"));
      assertEquals("A bob 1.1 B Administrator x y 1 2 2",
          xquery(at, "(string(minetra:get-nodes-by-key('/lib', 'years', '1999')), minetra:metadata(collection('/lib'), 'author'),"
              + " minetra:version-ids(doc('/lib/d2')),"
              + " string(minetra:version(doc('/lib/d2'), '1.1')//t), minetra:version-property(doc('/lib/d2'), '1.1', 'creator'),"
              + " minetra:if-empty((), 'x'), minetra:if-absent((), 'y'), minetra:force((1, 2)), minetra:evaluate('1 + 1'))"));
      assertEquals("8", xquery(at, "import module namespace m = 'urn:m' at '/lib/m.xq'; m:twice(4)"));
      assertEquals("8", xquery(at, "import module namespace m = 'urn:m' at 'm.xq'; m:twice(4)"));
      MinetraDocumentIf ids = ((MinetraLibraryIf) at).parseDocument(new InputSource(new StringReader("<!DOCTYPE r"
          + " [<!ATTLIST e id ID #IMPLIED> <!ATTLIST f ref IDREF #IMPLIED refs IDREFS #IMPLIED>]>"
          + "<r><e id='a'>x</e><f ref='a' refs='b a'/></r>")), MinetraLibraryIf.PARSER_NO_VALIDATION);
      assertEquals("x ref refs", xquery(ids, "(string(id('a')), for $a in idref('a') return name($a))"));
      xquery(at, "minetra:create-library('sub')");
      xquery(at, "minetra:insert-document('sub/d3', doc('/lib/d1'))");
      assertEquals("2", xquery(at, "count(doc('/lib/sub/d3')//t)"));
      xquery(at, "minetra:remove-library('sub')");
      assertEquals("false", xquery(at, "doc-available('/lib/sub')"));
    } finally {
      user.rollback();
      user.disconnect();
    }
  }

  @Test
  public void argumentErrorsNameTheFunction() {
    assertTrue(error("count(1, 2)").contains("count/2"));
    assertTrue(error("year-from-date('x')").contains("year-from-date"));
    assertTrue(error("resolve-QName('p', /)").contains("resolve-QName/2")); // a document node is no element
    String inner = error("count(abs('x'))"); // a conversion error in abs names abs alone
    assertTrue(inner, inner.contains("abs/1") && !inner.contains("count"));
  }

  @Test
  public void userModuleAndJavaFunctions() throws Exception {
    assertEquals("120", xquery("declare function local:fact($n as xs:integer) as xs:integer"
        + " { if ($n le 1) then 1 else $n * local:fact($n - 1) }; local:fact(5)"));
    File module = new File(dir, "m.xq");
    Files.write(module.toPath(), MODULE.getBytes("UTF-8"));
    assertEquals("8", xquery("import module namespace m = 'urn:m' at '" + module.toURI() + "'; m:twice(4)"));
    assertEquals("42", xquery("minetra:java('" + Twice.class.getName() + "', 21)"));
  }
}
