package com.minetra.dom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.interfaces.MinetraRangeIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;

import minetra.ASModelImpl;
import minetra.TestFederation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASAttributeDecl;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;

/**
 * The DOM jobs on stored documents in the libraries of a database, as its administrator (a
 * database user, connected behind the licence check): libraries, a stored document through commit
 * and a restart, schemas in the catalog, blobs, and copies and moves between libraries.
 */
public class LibraryJobsTest {

  private String bootstrap;
  private MinetraDriverIf driver;
  private MinetraSessionIf session;
  private final List<DOMError> errors = new ArrayList<DOMError>();
  private final DOMErrorHandler collect = new DOMErrorHandler() {
    public boolean handleError(DOMError error) {
      errors.add(error);
      return true;
    }
  };

  @Before
  public void open() throws Exception {
    bootstrap = TestFederation.create();
    driver = TestFederation.open(bootstrap);
    TestFederation.createDatabase(driver, "db");
    session = TestFederation.user(driver, "Administrator", "adminpw", "db");
  }

  private void restart() {
    session.commit();
    session.disconnect();
    driver.close();
    driver = TestFederation.open(bootstrap);
    session = TestFederation.user(driver, "Administrator", "adminpw", "db");
  }

  @After
  public void close() {
    session.disconnect();
    driver.close();
  }

  private MinetraLibraryIf root() {
    return session.getDatabase().getRoot();
  }

  private static MinetraLibraryIf library(MinetraLibraryIf parent, String name) {
    MinetraLibraryIf library = parent.createLibrary();
    library.setName(name);
    parent.appendChild(library);
    return library;
  }

  private LSParser parser(MinetraLibraryIf library, String... flags) {
    LSParser parser = library.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
    parser.getDomConfig().setParameter("error-handler", collect);
    for (String flag : flags) {
      parser.getDomConfig().setParameter(flag, Boolean.TRUE);
    }
    return parser;
  }

  private MinetraDocumentIf store(MinetraLibraryIf library, String name, String xml, String... flags) {
    LSInput input = library.createLSInput();
    input.setStringData(xml);
    MinetraDocumentIf doc = (MinetraDocumentIf) parser(library, flags).parse(input);
    doc.setName(name);
    library.appendChild(doc);
    return doc;
  }

  private static String file(String suffix, String content) throws Exception {
    File f = File.createTempFile("schema", suffix);
    Files.write(f.toPath(), content.getBytes("UTF-8"));
    return f.toURI().toString();
  }

  @Test(timeout = 60000)
  public void librariesNestWithNamesPathsAndRemoveTheirChildren() {
    MinetraLibraryIf a = library(root(), "a");
    MinetraLibraryIf b = library(a, "b");
    b.setDescription("second level");
    // metadata entries of one hash chain removed one after another
    for (int i = 0; i < 20; i++) {
      b.getMetadata().put("k" + i, "v");
    }
    b.getMetadata().clear();
    assertTrue(b.getMetadata().isEmpty());
    store(b, "d", "<r/>");
    session.commit();

    session.begin();
    MinetraLibraryIf back = (MinetraLibraryIf) root().getByPath("/a/b");
    assertEquals("/a/b", back.getFullPath());
    assertEquals("second level", back.getDescription());
    assertEquals("b", back.getName());
    assertTrue(root().nameExists("a"));
    assertFalse(root().nameExists("b"));
    assertEquals("/a/b/d", root().getByPath("/a/b/d").getFullPath());
    back.setName("c");
    assertNull(root().getByPath("/a/b"));
    assertEquals("/a/c/d", root().getByPath("/a/c/d").getFullPath());

    root().removeChild((Node) root().get("a"));
    session.commit();
    session.begin();
    assertFalse(root().nameExists("a"));
    assertNull(root().getByPath("/a/b/d"));
    assertEquals(0, root().getNumChildren());
    session.commit();
  }

  /** A long metadata value and a long description set back to null give their pages back: the file stops growing. */
  @Test(timeout = 60000)
  public void longValuesSetToNullLeaveNoPagesBehind() {
    store(library(root(), "a"), "d", "<r/>");
    long[] size = new long[2];
    for (int round = 0; round < 2; round++) {
      MinetraLibraryIf a = (MinetraLibraryIf) root().get("a");
      MinetraLibraryChildIf d = a.get("d");
      for (int i = 0; i < 40; i++) {
        a.getMetadata().put("k", "x".repeat(3000));
        a.getMetadata().put("k", null);
        d.setDescription("y".repeat(3000));
        d.setDescription(null);
      }
      session.commit();
      session.begin();
      size[round] = session.getDatabase().getDefaultSegment().getDefaultFile().getCurrentFileSize();
    }
    assertEquals(size[0], size[1]);
    session.commit();
  }

  @Test(timeout = 60000)
  public void aDocumentParsesOnThePageOfARemovedOneAfterASyncCommit() {
    store(root(), "a", "<a/>");
    store(root(), "b", "<b/>");
    root().removeChild((Node) root().get("b"));
    session.commit(MinetraSessionIf.COMMIT_WRITE_SYNC);
    session.begin();
    LSInput input = root().createLSInput();
    input.setStringData("<c/>");
    assertEquals("c", parser(root()).parse(input).getDocumentElement().getNodeName());
    session.commit();
  }

  @Test(timeout = 60000)
  public void rolledBackRemovalsAndRenamesLeaveTheLibraryWhole() {
    store(root(), "kept", "<k/>");
    restart();
    root().removeChild((Node) root().get("kept"));
    // a rename frees a page of the new library's name index, which the rollback frees again
    library(library(root(), "l"), "c").setName("d");
    session.rollback();
    session.begin();
    restart();
    library(root(), "after");
    assertEquals("kept", ((MinetraLibraryChildIf) root().getFirstChild()).getName());
    assertEquals(2, root().getNumChildren());
    session.commit();
  }

  @Test(timeout = 60000)
  public void collectionSkipsADocumentThatTheUserMayNotReadAtTheEnd() {
    session.getDatabase().getUserList().addUser("carl", "carlpw");
    store(root(), "open", "<r/>");
    store(root(), "hidden", "<r/>").getAuthority().setOtherAuthority(MinetraAuthorityIf.NO_ACCESS);
    MinetraBlobNodeIf blob = root().createBlob();
    blob.setName("b");
    root().appendChild(blob);
    blob.getAuthority().setOtherAuthority(MinetraAuthorityIf.READ_ACCESS);
    session.commit();
    MinetraSessionIf carl = TestFederation.user(driver, "carl", "carlpw", "db");
    MinetraNodeIf top = (MinetraNodeIf) carl.getDatabase().getRoot();
    assertEquals("1", top.executeXQuery("count(collection('/'))").next().asString());
    // a user who may only read a blob does not write it through its output stream
    try {
      ((MinetraBlobNodeIf) carl.getDatabase().getRoot().get("b")).setContents();
      fail("a blob that the user may only read is not written");
    } catch (MinetraException expected) {
      assertTrue(expected.getMessage().startsWith("ACCESS_DENIED"));
    }
    carl.rollback();
    carl.disconnect();
  }

  @Test(timeout = 60000)
  public void collectionEndsAfterADocumentOrLibraryThatTheUserMayNotReadLast() {
    session.getDatabase().getUserList().addUser("carl", "carlpw");
    MinetraLibraryIf docs = library(root(), "docs");
    MinetraLibraryIf sub = library(docs, "sub");
    store(docs, "open", "<r/>").getAuthority().setOtherAuthority(MinetraAuthorityIf.READ_ACCESS);
    library(docs, "closed").getAuthority().setOtherAuthority(MinetraAuthorityIf.NO_ACCESS);
    store(sub, "hidden", "<r/>").getAuthority().setOtherAuthority(MinetraAuthorityIf.NO_ACCESS);
    docs.getAuthority().setOtherAuthority(MinetraAuthorityIf.READ_ACCESS);
    sub.getAuthority().setOtherAuthority(MinetraAuthorityIf.READ_ACCESS);
    session.commit();
    MinetraSessionIf carl = TestFederation.user(driver, "carl", "carlpw", "db");
    assertEquals("/docs/open", ((MinetraNodeIf) carl.getDatabase().getRoot())
        .executeXQuery("string-join(for $d in collection('/docs') return document-uri($d), ' ')").next().asString());
    carl.rollback();
    carl.disconnect();
  }

  /** A stored document takes comments, processing instructions and a single element only. */
  @Test(timeout = 60000)
  public void aStoredDocumentRefusesASecondElementTextCdataAndSuchAFragment() {
    MinetraDocumentIf doc = store(root(), "d", "<r/>");
    DocumentFragment two = doc.createDocumentFragment();
    two.appendChild(doc.createElement("f"));
    two.appendChild(doc.createElement("g"));
    for (Node child : new Node[] {doc.createElement("e"), doc.createTextNode("t"), doc.createCDATASection("c"), two}) {
      for (boolean append : new boolean[] {true, false}) {
        try {
          if (append) {
            doc.appendChild(child);
          } else {
            doc.insertBefore(child, doc.getDocumentElement());
          }
          fail("the document took " + child.getNodeName());
        } catch (DOMException e) {
          assertEquals(DOMException.HIERARCHY_REQUEST_ERR, e.code);
        }
      }
    }
    doc.appendChild(doc.createComment("c"));
    session.commit();
    session.begin();
    assertEquals("1 2", ((MinetraNodeIf) root()).executeXQuery("concat(count(doc('/d')/*), ' ', count(doc('/d')/node()))").next().asString());
    session.commit();
  }

  /** A doctype goes into a document that has none, and becomes its doctype; nowhere else. */
  @Test(timeout = 60000)
  public void aDoctypeGoesOnlyIntoADocumentWithoutOne() {
    MinetraDocumentIf doc = store(root(), "d", "<r/>");
    DocumentType type = doc.getImplementation().createDocumentType("r", null, "r.dtd");
    try {
      doc.getDocumentElement().appendChild(type);
      fail("an element took a doctype");
    } catch (DOMException e) {
      assertEquals(DOMException.HIERARCHY_REQUEST_ERR, e.code);
    }
    doc.insertBefore(type, doc.getDocumentElement());
    session.commit();
    session.begin();
    MinetraDocumentIf back = (MinetraDocumentIf) root().get("d");
    assertEquals("r.dtd", back.getDoctype().getSystemId());
    try {
      back.appendChild(back.getImplementation().createDocumentType("s", null, "s.dtd"));
      fail("a document took a second doctype");
    } catch (DOMException e) {
      assertEquals(DOMException.HIERARCHY_REQUEST_ERR, e.code);
    }
    session.commit();
  }

  @Test(timeout = 60000)
  public void storedDocumentIsTheSameAfterCommitAndRestart() {
    MinetraDocumentIf doc = store(root(), "d",
        "<!DOCTYPE r [<!ELEMENT r ANY>]><r xmlns:n='u'><!--c--><n:e a='1'><![CDATA[<x>]]></n:e><?p d?><t>old</t></r>");
    Element r = doc.getDocumentElement();
    ((Element) r.getFirstChild().getNextSibling()).setAttribute("b", "2");
    r.insertBefore(doc.createElement("first"), r.getFirstChild());
    r.getLastChild().setTextContent("new");
    r.removeChild(r.getFirstChild().getNextSibling());
    // attributes removed from two parsed documents are released once each by the commit
    for (String name : new String[] {"x1", "x2"}) {
      ((Element) store(root(), name, "<r><e a='1'/></r>").getDocumentElement().getFirstChild()).removeAttribute("a");
    }
    String xml = doc.toXml();
    restart();
    assertFalse(((Element) ((MinetraDocumentIf) root().get("x2")).getDocumentElement().getFirstChild()).hasAttribute("a"));
    MinetraDocumentIf back = (MinetraDocumentIf) root().get("d");
    assertEquals(xml, back.toXml());
    assertEquals("r", back.getDoctype().getName());
    assertEquals("2", ((Element) back.getElementsByTagNameNS("u", "e").item(0)).getAttribute("b"));
    Object all = back.executeXPointerQuery("xpointer(range(/))").getLocationSetValue().next();
    assertEquals(back, ((MinetraRangeIf) all).getStartPoint().getContainerNode());
    // a generated XPointer counts a CDATA section among the text() children
    Node cdata = store(root(), "g", "<g>a<b/><![CDATA[c]]></g>").getDocumentElement().getLastChild();
    assertEquals(cdata, root().executeFullPathXPointerQuery(driver.getXLinkUtil().generateURI(cdata)).next());
    // toXml writes each stored document's internal subset back, also that of a second one alike,
    // and an entity that refers to another is stored
    String entity = "<!DOCTYPE s [<!ENTITY e 'x&f;'><!ENTITY f 'y'>]><s>&e;</s>";
    store(root(), "e1", entity, "minetra-store-schema");
    String again = store(root(), "e2", entity, "minetra-store-schema").toXml();
    assertEquals(again, store(root(), "e3", again, "minetra-store-schema").toXml());
    session.commit();
  }

  @Test(timeout = 60000)
  public void anIndexFollowsNewTextChildrenAndAppendedLibraries() {
    MinetraIndexIf index = root().getIndexList().addValueIndex("t", null, "t", null, null);
    Element t = store(root(), "d", "<t>old</t>").getDocumentElement();
    t.setTextContent("new");
    t.replaceChild(t.getOwnerDocument().createTextNode("newer"), t.getFirstChild());
    assertNull(index.getNodeByKey("old"));
    assertEquals("newer", index.getNodeByKey("newer").getTextContent());
    // an attribute replaced by one with the same value keeps its key
    MinetraIndexIf keys = root().getIndexList().addValueIndex("ak", null, "a", null, "k");
    Element a = store(root(), "k", "<a k='0'/>").getDocumentElement();
    a.setAttributeNode((Attr) a.getAttributeNode("k").cloneNode(true));
    assertEquals(a, keys.getNodeByKey("0"));
    MinetraLibraryIf sub = root().createLibrary();
    store(sub, "e", "<t>inner</t>");
    root().appendChild(sub);
    assertEquals("inner", index.getNodeByKey("inner").getTextContent());
    session.commit();
  }

  @Test(timeout = 60000)
  public void dtdGoesToTheCatalogAndValidatesAfterARestart() throws Exception {
    String dtd = file(".dtd", "<!ELEMENT r ((a?)*,b)><!ELEMENT a EMPTY><!ELEMENT b EMPTY><!ATTLIST a k CDATA 'dv'>"
        + "<!ENTITY e 'ev'>");
    store(root(), "d", "<!DOCTYPE r SYSTEM '" + dtd + "'><r><a/><b/></r>", "minetra-store-schema", "validate");
    assertTrue(errors.isEmpty());
    // validate-if-schema finds a DTD that is named only by its system id
    MinetraDocumentIf named = store(root(), "n", "<!DOCTYPE r SYSTEM '" + dtd + "'><r/>");
    named.getDomConfig().setParameter("error-handler", collect);
    named.getDomConfig().setParameter("validate-if-schema", Boolean.TRUE);
    named.normalizeDocument();
    assertEquals(1, errors.size());
    errors.clear();
    new File(new java.net.URI(dtd)).delete();
    restart();
    assertTrue(root().getCatalog().getASModels().hasNext());
    // the model holds the attribute declaration tied to its element
    assertEquals(1, ((ASModel) root().getCatalog().getASModels().next()).getAttributeDecls().getLength());
    MinetraDocumentIf doc = (MinetraDocumentIf) root().get("d");
    assertTrue(doc.validateDocument());
    // a removed attribute comes back with the DTD's default
    Element a = (Element) doc.getDocumentElement().getFirstChild();
    a.setAttribute("k", "own");
    a.removeAttribute("k");
    assertEquals("dv", a.getAttribute("k"));
    // an entity of the stored DTD keeps its text as a text child
    assertEquals("ev", doc.createEntityReference("e").getTextContent());

    doc.getDomConfig().setParameter("error-handler", collect);
    // the stored content model is (a*,b), not (a*,b)*
    doc.getDocumentElement().appendChild(doc.createElement("b"));
    assertFalse(doc.validateDocument());
    assertEquals(DOMError.SEVERITY_ERROR, errors.get(0).getSeverity());
    session.commit();
  }

  /** An attribute declared for an element that the DTD does not declare has no owner elements. */
  @Test(timeout = 60000)
  public void anAttributeOfAnUndeclaredElementHasNoOwnerElements() throws Exception {
    String dtd = file(".dtd", "<!ELEMENT r EMPTY><!ATTLIST x k CDATA #IMPLIED>");
    store(root(), "d", "<!DOCTYPE r SYSTEM '" + dtd + "'><r/>", "minetra-store-schema");
    ASModel model = (ASModel) root().getCatalog().getASModels().next();
    assertEquals(0, ((ASAttributeDecl) model.getAttributeDecls().item(0)).getOwnerElements().getLength());
    session.commit();
  }

  @Test(timeout = 60000)
  public void xmlSchemaGoesToTheCatalogAndAPsviDocumentKeepsTheTypes() throws Exception {
    String xsd = file(".xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'"
        + " elementFormDefault='qualified'><xs:element name='r'><xs:complexType><xs:sequence>"
        + "<xs:element name='n' type='xs:int'/></xs:sequence></xs:complexType></xs:element></xs:schema>");
    String xml = "<r xmlns='urn:t' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
        + " xsi:schemaLocation='urn:t " + xsd + "'><n>5</n></r>";
    // a document validated without storing its schema leaves the schema to the next to store
    LSInput input = root().createLSInput();
    input.setStringData(xml);
    assertTrue(((MinetraDocumentIf) parser(root()).parse(input)).validateDocument());
    MinetraDocumentIf doc = root().createDocumentPSVI(null, null, null);
    input = root().createLSInput();
    input.setStringData(xml);
    parser(root(), "minetra-store-schema", "validate", "minetra-psvi").parseWithContext(input, doc,
        LSParser.ACTION_REPLACE_CHILDREN);
    assertTrue(errors.isEmpty());
    Iterator<?> models = root().getCatalog().getASModels();
    assertTrue(models.hasNext());
    Element n = (Element) doc.getDocumentElement().getFirstChild();
    assertEquals("int", n.getSchemaTypeInfo().getTypeName());

    n.setTextContent("x");
    doc.getDomConfig().setParameter("error-handler", collect);
    assertFalse(doc.validateDocument());
    assertTrue(errors.get(0).getMessage().contains("'x'"));
    errors.clear();
    doc.getDomConfig().setParameter("validate-if-schema", Boolean.TRUE);
    doc.normalizeDocument();
    assertFalse(errors.isEmpty());

    // a document without schema attributes, validated by its schema-location against the catalog
    MinetraDocumentIf plain = (MinetraDocumentIf) root().createDocument("urn:t", "r", null);
    plain.getDocumentElement().appendChild(plain.createElementNS("urn:t", "n")).setTextContent("y");
    plain.getDomConfig().setParameter("error-handler", collect);
    plain.getDomConfig().setParameter("schema-location", xsd);
    plain.getDomConfig().setParameter("validate", Boolean.TRUE);
    errors.clear();
    plain.normalizeDocument();
    assertTrue(errors.get(0).getMessage().contains("'y'"));
    // a schema read from an LSInput without a URI reaches the grammar pool, and is written back, as XML
    input = root().createLSInput();
    input.setStringData("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='u'/></xs:schema>");
    input.setSystemId("u.xsd");
    ASModel model = root().getCatalog().createASDOMBuilder().parseASInputSource(input,
        XMLConstants.W3C_XML_SCHEMA_NS_URI);
    assertTrue(((ASModelImpl) model).getSchemaDocument().serializeToString().contains("<xs:element name=\"u\"/>"));
    session.commit();
  }

  @Test(timeout = 60000)
  public void blobsKeepTheirBytesAndDocumentsCopyAndMoveBetweenLibraries() throws Exception {
    MinetraLibraryIf from = library(root(), "from");
    MinetraLibraryIf to = library(root(), "to");
    MinetraBlobNodeIf blob = from.createBlob();
    blob.setContents(new ByteArrayInputStream(new byte[] {1, 2, 3, 4}));
    blob.setName("b");
    from.appendChild(blob);
    store(from, "d", "<!DOCTYPE r [<!ELEMENT r ANY><!ATTLIST a x ID #IMPLIED>]><r><a x='1'>t</a></r>");
    session.commit();

    session.begin();
    from = (MinetraLibraryIf) root().get("from");
    to = (MinetraLibraryIf) root().get("to");
    blob = (MinetraBlobNodeIf) from.get("b");
    assertEquals(4, blob.getSize());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    InputStream in = blob.getContents();
    for (int c = in.read(); c != -1; c = in.read()) {
      bytes.write(c);
    }
    assertArrayEquals(new byte[] {1, 2, 3, 4}, bytes.toByteArray());
    // an XPath path steps over the blob, which has no names
    assertEquals(1.0, ((MinetraNodeIf) from).executeXPathQuery("count(//a)").getNumberValue(), 0);

    MinetraDocumentIf original = (MinetraDocumentIf) from.get("d");
    MinetraLibraryChildIf copy = (MinetraLibraryChildIf) to.importNode(original, true);
    to.appendChild(copy);
    assertEquals(original.toXml(), ((MinetraDocumentIf) to.get("d")).toXml());
    // the copy keeps the attribute types: an ID is still an ID
    assertEquals("a", ((Document) copy).getElementById("1").getNodeName());

    try {
      to.appendChild(blob);
      fail("a child of another library is adopted first");
    } catch (DOMException expected) {
      assertEquals(DOMException.WRONG_DOCUMENT_ERR, expected.code);
    }
    MinetraLibraryChildIf moved = to.adoptNode(blob);
    to.appendChild(moved);
    assertNull(from.get("b"));
    assertEquals("/to/b", to.get("b").getFullPath());

    // a temporary document is copied into a library, but not adopted
    MinetraDocumentIf temporary = session.createTemporaryDocument();
    temporary.appendChild(temporary.createElement("t"));
    assertEquals("t", ((Document) to.importNode(temporary, true)).getDocumentElement().getNodeName());
    try {
      to.adoptNode(temporary);
      fail("a temporary document is not adopted");
    } catch (DOMException expected) {
      assertEquals(DOMException.NOT_SUPPORTED_ERR, expected.code);
    }
    // a moved child's links do not lie in the pages of its old library, which are reused
    MinetraLibraryIf old = library(root(), "old");
    root().appendChild(root().adoptNode(store(old, "moved", "<r/>")));
    root().removeChild((Node) old);
    session.checkpoint();
    library(library(root(), "next"), "child");
    assertEquals("next", ((MinetraLibraryChildIf) root().get("moved").getNextSibling()).getName());
    session.commit();
  }

  @Test(timeout = 60000)
  public void aSerializedLibraryComesBackWithItsDocumentsAndBlobs() throws Exception {
    MinetraLibraryIf from = library(root(), "from");
    String xml = store(library(from, "inner"), "d", "<!DOCTYPE r [<!ENTITY e 't'>]><r x='1'><s>&e;</s></r>",
        "minetra-store-schema").toXml();
    MinetraBlobNodeIf blob = from.createBlob();
    blob.setContents(new ByteArrayInputStream(new byte[] {5, 6}));
    blob.setName("b");
    from.appendChild(blob);
    // a phrase full-text index finds its owner when it is read back
    from.getIndexList().addFullTextIndex("f", null, "t", null, null, null, MinetraIndexIf.FTI_SUPPORT_PHRASES);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    from.serialize(out);

    MinetraLibraryIf to = library(root(), "to");
    to.appendChild(to.deserialize(new ByteArrayInputStream(out.toByteArray())));
    session.commit();
    session.begin();
    assertEquals(xml, ((MinetraDocumentIf) root().getByPath("/to/from/inner/d")).toXml());
    assertEquals(2, ((MinetraLibraryIf) root().getByPath("/to/from")).getIndexList().size());
    assertEquals(2, ((MinetraBlobNodeIf) root().getByPath("/to/from/b")).getSize());
    session.commit();
  }
}
