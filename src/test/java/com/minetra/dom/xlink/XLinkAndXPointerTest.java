package com.minetra.dom.xlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.interfaces.MinetraPointIf;
import com.minetra.dom.interfaces.MinetraRangeIf;
import com.minetra.dom.xlink.interfaces.MinetraArcIf;
import com.minetra.dom.xlink.interfaces.MinetraExtendedLinkIf;
import com.minetra.dom.xlink.interfaces.MinetraLinkBaseIf;
import com.minetra.dom.xlink.interfaces.MinetraXLinkUtilIf;
import com.minetra.error.MinetraException;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import minetra.TestFederation;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * XLink through driver.getXLinkUtil() and XPointer queries on documents stored in a library of a
 * database user's session (set up behind the licence check by LicenceFreeLogin).
 */
public class XLinkAndXPointerTest {

  private static MinetraDriverIf driver;
  private static MinetraSessionIf session;
  private static MinetraLibraryIf library;

  @BeforeClass
  public static void open() throws Exception {
    driver = TestFederation.open(TestFederation.create());
    TestFederation.createDatabase(driver, "db");
    session = TestFederation.user(driver, "Administrator", "adminpw", "db");
    MinetraLibraryIf root = session.getDatabase().getRoot();
    library = root.createLibrary();
    library.setName("lib");
    root.appendChild(library);
  }

  @AfterClass
  public static void close() {
    session.rollback();
    session.disconnect();
    driver.close();
  }

  private static MinetraDocumentIf store(String name, String xml) throws Exception {
    MinetraDocumentIf doc = library.parseDocument(new InputSource(new StringReader(xml)), 3);
    doc.setName(name);
    library.appendChild(doc);
    return doc;
  }

  private static List<String> names(Iterator<?> nodes) {
    List<String> names = new ArrayList<String>();
    while (nodes.hasNext()) {
      names.add(((Node) nodes.next()).getNodeName());
    }
    return names;
  }

  private static List<Object> locations(Node node, String pointer) {
    MinetraLocationIteratorIf it = ((MinetraNodeIf) node).executeXPointerQuery(pointer).getLocationSetValue();
    List<Object> result = new ArrayList<Object>();
    while (it.hasNext()) {
      result.add(it.next());
    }
    return result;
  }

  @Test(timeout = 60000)
  public void xlinkFindsLinksArcsResourcesAndLinkingNodes() throws Exception {
    MinetraDocumentIf target = store("target", "<t><p>hello</p><p>world</p></t>");
    MinetraDocumentIf source = store("source", "<s xmlns:xlink='http://www.w3.org/1999/xlink'>"
        + "<l xlink:type='simple' xlink:role='r' xlink:href='/lib/target#xpointer(/t/p[2])' xlink:show='embed'/>"
        + "<e xlink:type='extended' xlink:role='er'><loc xlink:type='locator' xlink:href='/lib/target' xlink:label='t'/>"
        + "<res xlink:type='resource' xlink:label='r'/><go xlink:type='arc' xlink:from='r' xlink:to='t'/></e><plain/></s>");
    MinetraXLinkUtilIf util = driver.getXLinkUtil();
    assertEquals("[l, e]", names(util.getLinks(source)).toString());
    assertEquals("[l]", names(((MinetraLinkBaseIf) source).getLinksByRole("r")).toString());
    MinetraNodeIf l = (MinetraNodeIf) source.getDocumentElement().getFirstChild();
    MinetraNodeIf e = (MinetraNodeIf) l.getNextSibling();
    assertTrue(l.isLink());
    assertEquals("simple", l.getLinkType());
    assertEquals("extended", e.getLinkType());
    assertFalse(((MinetraNodeIf) e.getNextSibling()).isLink());
    MinetraExtendedLinkIf extended = (MinetraExtendedLinkIf) e;
    assertEquals("er", extended.getRole());
    assertEquals("[loc]", names(extended.getLocators()).toString());
    assertEquals("[res]", names(extended.getResources()).toString());
    MinetraArcIf arc = (MinetraArcIf) extended.getArcs().next();
    assertEquals("[res]", names(arc.getStartingResources()).toString());
    assertEquals(target, arc.getEndingResources().next());

    Node p2 = target.getDocumentElement().getLastChild();
    List<Object> resources = new ArrayList<Object>();
    for (Iterator<?> it = util.getResourcesLinkedBy(source); it.hasNext(); ) {
      resources.add(it.next());
    }
    assertTrue(resources.contains(p2));
    assertTrue(resources.contains(target));
    assertEquals("[l]", names(util.getNodesLinkingTo(p2, source)).toString());

    String uri = util.generateURI(p2);
    assertEquals("/lib/target#xpointer(t[1]/p[2])", uri);
    assertEquals(p2, library.executeFullPathXPointerQuery(uri).next());
  }

  @Test(timeout = 60000)
  public void expandDocumentEmbedsLinkedNodesAndLinksReachFiles() throws Exception {
    store("text", "<t><p>hello</p><p>world</p></t>");
    MinetraDocumentIf source = store("embedding", "<s xmlns:xlink='http://www.w3.org/1999/xlink'>"
        + "<l xlink:type='simple' xlink:href='/lib/text#xpointer(/t/p[2])' xlink:show='embed'/>"
        + "<m xlink:type='simple' xlink:href='/lib/text#xpointer(/t/p[1])'/></s>");
    MinetraXLinkUtilIf util = driver.getXLinkUtil();
    Document result = library.createDocument(null, null, null);
    util.expandDocument(source, result, false);
    Element expanded = (Element) result.getDocumentElement().getFirstChild();
    assertEquals("world", expanded.getTextContent());
    assertEquals("", result.getDocumentElement().getLastChild().getTextContent());
    result = library.createDocument(null, null, null);
    util.expandDocument(source, result, true);
    assertEquals("hello", result.getDocumentElement().getLastChild().getTextContent());
    MinetraDocumentIf self = store("self", "<s xmlns:xlink='http://www.w3.org/1999/xlink'>"
        + "<l xlink:type='simple' xlink:href='#xpointer(/s)' xlink:show='embed'/></s>");
    try {
      util.expandDocument(self, library.createDocument(null, null, null), false);
      fail("a link embedding its own ancestor was expanded");
    } catch (MinetraException expected) {
      assertEquals(2902, expected.getErrorCode());
    }

    File file = File.createTempFile("linked", ".xml");
    file.deleteOnExit();
    Files.write(file.toPath(), "<f><g/></f>".getBytes("UTF-8"));
    assertEquals("[g]", names(util.resolveLinkedResources(file.getPath() + "#xpointer(/f/g)", library)).toString());
    try {
      util.resolveLinkedResources(file.getPath() + ".none", library);
      fail("a missing file was resolved");
    } catch (MinetraException expected) {
      assertEquals(2903, expected.getErrorCode());
    }
  }

  @Test(timeout = 60000)
  public void xpointerSchemesRangesAndPoints() throws Exception {
    MinetraDocumentIf doc = store("doc", "<!DOCTYPE r [<!ATTLIST b id ID #IMPLIED>]><r><a>alpha beta</a><b id='k'><c>gamma</c></b><!--tail--></r>");
    Node a = doc.getDocumentElement().getFirstChild();
    Node b = a.getNextSibling();
    Node c = b.getFirstChild();
    assertEquals(c, locations(doc, "xpointer(/r/b/c)").get(0));
    assertEquals(c, locations(doc, "/1/2/1").get(0));
    assertEquals(c, locations(doc, "k/1").get(0));
    assertEquals(b, locations(doc, "k").get(0));
    assertEquals(c, locations(doc, "element(/1/2/1)").get(0));
    assertEquals(c, locations(doc, "element(k/1)").get(0));
    assertEquals(b, locations(doc, "xpointer(id('k'))").get(0));
    MinetraDocumentIf spaced = store("spaced", "<r xmlns='urn:x'><a/></r>");
    assertEquals(spaced.getDocumentElement().getFirstChild(), locations(spaced, "xmlns(p=urn:x)xpointer(/p:r/p:a)").get(0));
    Element level1 = spaced.createElement("old"); // DOM level 1: no local name of its own
    spaced.getDocumentElement().appendChild(level1);
    assertEquals(level1, locations(spaced, "xpointer(/*/*[local-name() = 'old'])").get(0));
    MinetraPointIf start = (MinetraPointIf) locations(doc, "xpointer(start-point(/r/b))").get(0);
    assertEquals(b, start.getContainerNode());
    assertEquals(0, start.getIndex());
    assertEquals(10, ((MinetraPointIf) locations(doc, "xpointer(end-point(/r/a/text()))").get(0)).getIndex());
    MinetraRangeIf beta = (MinetraRangeIf) locations(doc, "xpointer(string-range(/r/a,'beta'))").get(0);
    assertEquals(a.getFirstChild(), beta.getStartPoint().getContainerNode());
    assertEquals(6, beta.getStartPoint().getIndex());
    assertEquals(10, beta.getEndPoint().getIndex());
    MinetraRangeIf inComment = (MinetraRangeIf) locations(doc, "xpointer(string-range(/r/comment(),'ai'))").get(0);
    assertEquals(1, inComment.getStartPoint().getIndex());
    // The empty string matches before each character and after the last, across text nodes.
    assertEquals(16, locations(doc, "xpointer(string-range(/r,''))").size());
    MinetraRangeIf covering = (MinetraRangeIf) locations(doc, "xpointer(range(/r/b))").get(0);
    assertEquals(doc.getDocumentElement(), covering.getStartPoint().getContainerNode());
    assertEquals(1, covering.getStartPoint().getIndex());
    assertEquals(2, covering.getEndPoint().getIndex());
    MinetraRangeIf inside = (MinetraRangeIf) locations(doc, "xpointer(range-inside(/r/b))").get(0);
    assertEquals(b, inside.getStartPoint().getContainerNode());
    assertEquals(0, inside.getStartPoint().getIndex());
    assertEquals(1, inside.getEndPoint().getIndex());
    String uri = driver.getXLinkUtil().generateURI(b);
    assertEquals("/lib/doc#xpointer(id(\"k\"))", uri);
    assertEquals(b, doc.executeFullPathXPointerQuery(uri).next());
    assertEquals(b, locations(doc, "xpointer(/r/none)xpointer(/r/b)").get(0));
    String[] pointers = {"xpointer(/r/a", "xpointer(/r/none)", "/1/9"};
    int[] codes = {1001, 1012, 1012};
    for (int i = 0; i < pointers.length; i++) {
      try {
        doc.executeXPointerQuery(pointers[i]);
        fail(pointers[i] + " was evaluated");
      } catch (MinetraException expected) {
        assertEquals(codes[i], expected.getErrorCode());
      }
    }
  }

  @Test(timeout = 60000)
  public void stepBeyondTheIntRangeFindsNoNode() throws Exception {
    MinetraDocumentIf doc = store("wide", "<!DOCTYPE r [<!ATTLIST r id ID #IMPLIED>]><r id='w'><a/></r>");
    for (String pointer : new String[] {"element(/1/3000000000)", "element(w/3000000000)"}) {
      try {
        doc.executeXPointerQuery(pointer);
        fail(pointer + " was evaluated");
      } catch (MinetraException expected) {
        assertEquals(1012, expected.getErrorCode());
      }
    }
  }
}
