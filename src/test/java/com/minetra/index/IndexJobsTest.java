package com.minetra.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraCCIndexIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.index.interfaces.MinetraIndexNodeFilterIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import minetra.LicenceFreeLogin;
import minetra.TestFederation;
import minetra.StandardStopAnalyzer;

import org.apache.lucene.analysis.Token;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ls.LSInput;

/**
 * The index jobs: index lists on a library, lookups by key and key range, queries through an
 * index and full-text search. Indexes live in libraries of a database, so the session is a
 * database user's, connected behind the licence check.
 */
public class IndexJobsTest {

  private static final String IDS = "<!DOCTYPE shop [<!ATTLIST item id ID #IMPLIED>]>";
  private static final String SHOP = "<shop>"
      + "<item id='a' price='10'><desc>The quick brown fox</desc></item>"
      + "<item id='b' price='30'><desc>A lazy dog sleeps</desc></item>"
      + "<item id='c' price='20'><desc>Brown bread and a dog</desc></item></shop>";

  private static String bootstrap;
  private static MinetraDriverIf driver;
  private static MinetraSessionIf session;
  private MinetraLibraryIf lib;
  private final ByteArrayOutputStream debug = new ByteArrayOutputStream();

  @BeforeClass
  public static void open() throws Exception {
    bootstrap = TestFederation.create();
    driver = TestFederation.open(bootstrap);
    TestFederation.createDatabase(driver, "db");
    login();
  }

  private static void login() {
    session = driver.createSession();
    LicenceFreeLogin.connect(session, "Administrator", "adminpw", "db");
  }

  @AfterClass
  public static void close() {
    session.disconnect();
    driver.close();
  }

  @Before
  public void library() {
    session.begin();
    MinetraLibraryIf root = session.getDatabase().getRoot();
    lib = root.createLibrary();
    root.appendChild(lib);
  }

  @After
  public void commit() {
    session.commit();
  }

  private MinetraDocumentIf store(String name, String xml) {
    LSInput in = lib.createLSInput();
    in.setStringData(xml);
    MinetraDocumentIf doc = (MinetraDocumentIf) lib.createLSParser().parse(in);
    doc.setName(name);
    lib.appendChild(doc);
    return doc;
  }

  /** Keys, or the text of nodes and query results, separated by spaces. */
  private static String text(Iterator<?> it) {
    StringBuilder s = new StringBuilder();
    while (it.hasNext()) {
      Object o = it.next();
      if (s.length() > 0) s.append(' ');
      s.append(o instanceof Node ? ((Node) o).getTextContent()
          : o instanceof MinetraXQueryValueIf ? ((MinetraXQueryValueIf) o).asString() : String.valueOf(o));
    }
    return s.toString();
  }

  /** Runs the query on the library; the index lookups of its plan go to debug. */
  private String query(String query) {
    PrintStream out = System.out;
    System.setOut(new PrintStream(debug, true));
    try {
      return text(lib.executeXQuery("declare option minetra:index-debug 'stdout'; " + query));
    } finally {
      System.setOut(out);
    }
  }

  /** The ids of the items whose desc the full-text query finds. */
  private String fts(String query) {
    return query("//desc[minetra:fts(., '" + query + "')]/../@id");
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
  public void indexListFollowsStoredChangedAndRemovedDocuments() throws Exception {
    MinetraIndexListIf list = lib.getIndexList();
    MinetraIndexIf price = list.addValueIndex("price", null, "item", null, "price", MinetraIndexIf.TYPE_INT);
    MinetraIndexIf names = list.addElementNameIndex("names");
    MinetraIndexIf words = list.addFullTextIndex("words", null, "desc", null, null,
        "org.apache.lucene.analysis.WhitespaceAnalyzer", 0);
    MinetraIndexIf ids = list.addIdAttributeIndex("ids");
    MinetraIndexIf children = list.addLibraryIdIndex("children");
    MinetraIndexIf childNames = list.getIndex("Library Name Index"); // every library has one
    MinetraIndexIf meta = list.addMetadataValueIndex("meta", "k", 0);
    MinetraIndexIf metaWords = list.addMetadataFullTextIndex("meta words", "k", null, 0);
    MinetraIndexIf paths = list.addPathValueIndex("paths", "/shop/item[@price<INT>]", 0);
    MinetraCCIndexIf filtered = list.addNodeFilterIndex(PriceFilter.class.getName(), "filtered");
    assertEquals(10, list.size());
    assertEquals(MinetraIndexIf.FULL_TEXT_INDEX, words.getType());

    MinetraDocumentIf doc = store("shop", IDS + SHOP);
    assertEquals("10 20 30", text(price.getKeys()));
    assertEquals("30", ((Element) paths.getNodeByKey(30)).getAttribute("price"));
    assertEquals("desc item shop", text(names.getKeys()));
    assertEquals("Brown bread and a dog", text(words.getNodesByKey("bread")));
    assertEquals("A lazy dog sleeps", ids.getNodeByKey("b").getTextContent());
    assertEquals(1, count(children.getKeys()));
    assertEquals(doc, childNames.getNodeByKey("shop"));
    doc.getMetadata().put("k", "v w");
    assertEquals("v w | v w", text(meta.getKeys()) + " | " + text(metaWords.getKeys()));
    assertEquals("shop", query("for $d in collection('')[minetra:fts(minetra:metadata(., 'k'), 'w')]"
        + " return minetra:document-name($d)"));
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    lib.serialize(copy); // each index read back finds its owner document
    MinetraIndexListIf read = ((MinetraLibraryIf) session.getDatabase().getRoot()
        .deserialize(new ByteArrayInputStream(copy.toByteArray()))).getIndexList();
    assertEquals("desc item shop | v w | v w", text(read.getIndex("names").getKeys()) + " | "
        + text(read.getIndex("meta").getKeys()) + " | " + text(read.getIndex("meta words").getKeys()));
    assertTrue(filtered.indexDocument(doc));
    assertEquals("10 20 30", text(filtered.getKeys()));

    Element b = (Element) ids.getNodeByKey("b");
    b.setAttribute("price", "25");
    ((Text) b.getFirstChild().getFirstChild()).setData("A lazy cat");
    assertEquals("10 20 25 | 25", text(price.getKeys()) + " | " + text(paths.getKeysFrom(25)));
    assertEquals("A lazy cat", text(words.getNodesByKey("cat")));
    assertEquals("Brown bread and a dog", text(words.getNodesByKey("dog")));

    filtered.removeDocument(doc);
    lib.removeChild(doc);
    assertEquals("", text(price.getKeys()) + text(names.getKeys()) + text(words.getKeys()) + text(ids.getKeys())
        + text(paths.getKeys()) + text(filtered.getKeys()));
    assertNull(childNames.getNodeByKey("shop"));
    assertEquals(0, count(meta.getKeys()) + count(metaWords.getKeys()));

    list.removeIndex(price);
    assertEquals(9, list.size());
    assertNull(list.getIndex("price"));
  }

  /** An element without children passes the content check of an index on it. */
  @Test(timeout = 60000)
  public void anAttributeSetOnAnEmptyIndexedElement() {
    lib.getIndexList().addFullTextIndex("words", null, "desc", null, null, null, MinetraIndexIf.FTI_INCLUDE_ATTRIBUTES);
    Element desc = (Element) store("shop", "<shop><desc/></shop>").getDocumentElement().getFirstChild();
    desc.setAttribute("k", "v");
    assertEquals("v", desc.getAttribute("k"));
  }

  /** Keys a node filter index by the price of each element that has one. */
  public static class PriceFilter implements MinetraIndexNodeFilterIf {
    public short acceptNode(Node n) {
      return n instanceof Element && ((Element) n).hasAttribute("price") ? FILTER_ACCEPT : FILTER_SKIP;
    }

    public Vector<String> getKeys(Node n) {
      return new Vector<String>(Arrays.asList(((Element) n).getAttribute("price")));
    }
  }

  private static int count(Iterator<?> it) {
    int n = 0;
    for (; it.hasNext(); it.next()) n++;
    return n;
  }

  @Test(timeout = 60000)
  public void indexesAreReadBackAfterARestart() {
    lib.setName("restart");
    MinetraIndexListIf list = lib.getIndexList();
    list.addValueIndex("price", null, "item", null, "price", MinetraIndexIf.TYPE_INT | MinetraIndexIf.KEY_SORTED);
    list.addFullTextIndex("words", null, "desc", null, null, null, MinetraIndexIf.FTI_SUPPORT_PHRASES);
    list.addPathValueIndex("pairs", "//item[@price<INT> + desc]", 0);
    store("shop", SHOP);
    session.commit();
    session.disconnect();
    driver.close();
    driver = TestFederation.open(bootstrap);
    login();
    session.begin();
    lib = (MinetraLibraryIf) session.getDatabase().getRoot().get("restart");
    list = lib.getIndexList();
    assertEquals("10 20 30", text(list.getIndex("price").getKeysFrom(5)));
    assertEquals("b", ((Element) list.getIndex("pairs").getNodeByKey(Arrays.asList(30, "A lazy dog sleeps"))).getAttribute("id"));
    assertEquals("b", query("//desc[minetra:fts(., '\"lazy dog\"')]/../@id"));
    assertTrue(debug.toString(), debug.toString().contains("in index \"words\""));
  }

  @Test(timeout = 60000)
  public void indexKindsRefusedWhereNotAllowed() {
    final MinetraIndexListIf list = lib.getIndexList();
    list.addIdAttributeIndex("ids");
    final MinetraIndexListIf documentList = store("shop", IDS + SHOP).getIndexList();
    assertEquals(1814, errorCode(() -> list.addElementNameIndex("none", new String[0])));
    list.addElementNameIndex("names", new String[] {"item"});
    assertEquals(1808, errorCode(() -> list.addElementNameIndex("names2")));
    assertEquals(1808, errorCode(() -> list.addLibraryNameIndex("names3")));
    assertEquals(1809, errorCode(() -> documentList.addLibraryIdIndex("children")));
    assertEquals(106, errorCode(() -> list.addValueIndex("ids", null, "item", null, "price")));
    assertEquals(1813, errorCode(() -> list.addValueIndex("v", null, "", null, null)));
    assertEquals("a b c", text(documentList.addIdAttributeIndex("document ids").getKeys()));
  }

  @Test(timeout = 60000)
  public void keysAndKeyRanges() {
    MinetraIndexIf pairs = lib.getIndexList().addPathValueIndex("pairs", "//item[@price<INT> + desc]",
        MinetraIndexIf.KEY_SORTED);
    store("shop", SHOP);
    // A range on the first value scans on, so the second value's equality is checked on each node.
    assertEquals("b", query("//item[@price > 10 and desc = 'A lazy dog sleeps']/@id"));
    assertTrue(debug.toString(), debug.toString().contains("in index \"pairs\""));
    MinetraIndexIf price = lib.getIndexList().addValueIndex("price", null, "item", null, "price",
        MinetraIndexIf.TYPE_INT | MinetraIndexIf.KEY_SORTED);
    assertEquals("[10, The quick brown fox] [20, Brown bread and a dog] [30, A lazy dog sleeps]", text(pairs.getKeys()));
    assertEquals("c", ((Element) pairs.getNodeByKey(Arrays.asList(20, "Brown bread and a dog"))).getAttribute("id"));
    assertTrue(price.isKeySorted());
    assertEquals("10 20 30", text(price.getKeys()));
    assertEquals("20 30", text(price.getKeysFrom(15)));
    assertEquals("30 20 10", text(price.getKeysDescending()));
    assertEquals("20 10", text(price.getKeysDescendingFrom(25)));
    assertEquals("c", ((Element) price.getNodeByKey(20)).getAttribute("id"));
    MinetraIndexKeyIteratorIf keys = price.getKeysFrom(30);
    assertEquals(30, keys.next());
    assertEquals("A lazy dog sleeps", text(keys.getNodes()));
  }

  /** A key walk goes on after the key it last gave is compacted away with the rest of its page. */
  @Test(timeout = 60000)
  public void keyWalkGoesOnPastKeysCompactedUnderIt() {
    lib.setName("walk");
    lib.getIndexList().addValueIndex("k", null, "v", null, "k", MinetraIndexIf.CONCURRENT);
    String v = "<v k='%d" + new String(new char[900]).replace('\0', 'x') + "'/>"; // a page holds 4
    StringBuilder r = new StringBuilder();
    for (int i = 0; i < 8; i++) r.append(String.format(v, i));
    store("d", "<r>" + r + "</r>");
    session.commit();
    Element root = begin("walk", "d");
    for (int i = 2; i < 7; i++) root.removeChild(root.getChildNodes().item(2));
    session.commit(2); // forced, so the removed keys may be compacted away
    root = begin("walk", "d");
    MinetraIndexKeyIteratorIf keys = lib.getIndexList().getIndex("k").getKeys();
    for (int i = 0; i < 3; i++) keys.next(); // 0, 1 and the removed 2
    root.removeChild(root.getChildNodes().item(1)); // compacts the page of 0, 1 and 2
    String rest = "";
    while (keys.hasNext()) rest += ((String) keys.next()).charAt(0);
    assertTrue(rest, rest.endsWith("7"));
  }

  /** A key whose first values are compacted away is found on the next leaf, by key and descending. */
  @Test(timeout = 60000)
  public void keyFoundPastItsCompactedFirstValues() {
    lib.setName("split");
    lib.getIndexList().addValueIndex("k", null, "e", null, "k", MinetraIndexIf.CONCURRENT);
    store("a", "<r>" + new String(new char[1000]).replace("\0", "<e k='w'/>") + "</r>"); // w fills leaves
    store("b", "<r><e k='s'/></r>"); // s joins w's first leaf
    session.commit();
    Element a = begin("split", "a");
    for (int i = 0; i < 300; i++) a.removeChild(a.getFirstChild());
    session.commit(2);
    Element b = begin("split", "b");
    b.removeChild(b.getFirstChild()); // compacts the first leaf: s alone stays
    MinetraIndexIf k = lib.getIndexList().getIndex("k");
    assertEquals(700, count(k.getNodesByKey("w")));
    assertEquals("w s", text(k.getKeysDescendingFrom("w")));
  }

  /** Begins a transaction and gives the root element of a document of the named library. */
  private Element begin(String library, String doc) {
    session.begin();
    lib = (MinetraLibraryIf) session.getDatabase().getRoot().get(library);
    return ((MinetraDocumentIf) lib.get(doc)).getDocumentElement();
  }

  @Test(timeout = 60000)
  public void queriesFindTheSameNodesThroughTheIndexes() {
    MinetraDocumentIf doc = store("shop", IDS + SHOP);
    String[] queries = {"//item[@price > 15]/desc", "//item[desc = 'A lazy dog sleeps']/@id",
        "//desc[minetra:fts(., 'brown')]/../@id", "//item/desc"};
    String walked = "";
    for (String q : queries) walked += query(q) + "|";
    String byId = text(doc.executeXQuery("id('b')/@price"));
    MinetraIndexListIf list = lib.getIndexList();
    list.addValueIndex("price", null, "item", null, "price", MinetraIndexIf.TYPE_INT | MinetraIndexIf.KEY_SORTED);
    list.addValueIndex("descs", null, "desc", null, null);
    list.addFullTextIndex("words", null, "desc", null, null, null, MinetraIndexIf.FTI_SA_ADJUST_TO_LOWERCASE);
    list.addElementNameIndex("names");
    doc.getIndexList().addIdAttributeIndex("ids");
    debug.reset();
    String indexed = "";
    for (String q : queries) indexed += query(q) + "|";
    assertEquals("A lazy dog sleeps Brown bread and a dog|b|a c|The quick brown fox A lazy dog sleeps Brown bread and a dog|", walked);
    assertEquals(walked, indexed);
    assertEquals("30", byId);
    assertEquals(byId, text(doc.executeXQuery("id('b')/@price")));
    for (String index : new String[] {"price", "descs", "words", "names"}) {
      assertTrue(debug.toString(), debug.toString().contains("in index \"" + index + "\""));
    }
  }

  /** id() ends where the first id index above the document holds no node of it for the key. */
  @Test(timeout = 60000)
  public void idStaysInItsDocumentPastAnIndexWithoutTheKey() {
    MinetraLibraryIf sub = lib.createLibrary();
    lib.appendChild(sub);
    sub.getIndexList().addIdAttributeIndex("ids");
    LSInput in = sub.createLSInput();
    in.setStringData(IDS + "<shop><item id='x'/></shop>");
    MinetraDocumentIf doc = (MinetraDocumentIf) sub.createLSParser().parse(in);
    doc.setName("x");
    sub.appendChild(doc);
    store("shop", IDS + SHOP);
    assertEquals("x|", text(doc.executeXPathQuery("id('x')/@id").getNodeSetValue()) + "|"
        + text(doc.executeXPathQuery("id('b')/@id").getNodeSetValue()));
  }

  @Test(timeout = 60000)
  public void fullTextQueriesFindTheirNodes() {
    MinetraIndexIf words = lib.getIndexList().addFullTextIndex("words", null, "desc", null, null, null,
        MinetraIndexIf.FTI_SUPPORT_PHRASES | MinetraIndexIf.FTI_SA_ADJUST_TO_LOWERCASE
        | MinetraIndexIf.FTI_SA_FILTER_ENGLISH_STOP_WORDS);
    store("shop", SHOP);
    assertEquals("bread brown dog fox lazy quick sleeps", text(words.getKeys()));

    assertEquals("a c", fts("brown"));
    assertEquals("b c", fts("do* OR sleeping"));
    assertEquals("a", fts("\"quick brown\""));
    assertEquals("", fts("\"brown quick\""));
    assertEquals("c", fts("brown AND dog"));
    assertEquals("b", fts("dog AND NOT bread"));
    assertEquals("a", fts("+brown -bread"));
    assertEquals(4001, errorCode(() -> fts("AND OR")));
    assertTrue(debug.toString(), debug.toString().contains("Looking up \"dog AND NOT bread\" in index \"words\""));
  }

  @Test(timeout = 60000)
  public void ftsUtilGivesTheTermsOfAText() throws Exception {
    File xml = File.createTempFile("fts", ".xml");
    Files.write(xml.toPath(), "<doc><p>The Quick fox</p><q>skipped</q><p>lazy DOGS</p></doc>".getBytes("UTF-8"));
    final StringBuilder blocks = new StringBuilder();
    driver.getFtsUtil().getTextAndTerms("//p", xml.getPath(), new StandardStopAnalyzer(), (text, terms) -> {
      blocks.append(text).append(':');
      for (Token t : terms) blocks.append(' ').append(t.termText()).append('@').append(t.startOffset());
      blocks.append(';');
    });
    assertEquals("The Quick fox: quick@4 fox@10;lazy DOGS: lazy@0 dogs@5;", blocks.toString());
  }

  @Test(timeout = 60000)
  public void ftsUtilTakesTheInterfacesExampleExpression() throws Exception {
    File xml = File.createTempFile("fts", ".xml");
    Files.write(xml.toPath(), "<doc><p>The <em>Quick</em> fox</p><p>lazy DOGS</p></doc>".getBytes("UTF-8"));
    final StringBuilder blocks = new StringBuilder();
    driver.getFtsUtil().getTextAndTerms("//p/(text()|em)", xml.getPath(), new StandardStopAnalyzer(),
        (text, terms) -> blocks.append(text).append(':').append(terms.length).append(';'));
    assertEquals("The :0;Quick:1; fox:1;lazy DOGS:2;", blocks.toString());
  }
}
