package minetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.MinetraCSVFileLoaderIf;
import com.minetra.util.interfaces.MinetraSQLDataLoaderIf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;

/**
 * The driver's loaders and formatters in a database user's session behind the licence check
 * (LicenceFreeLogin): the CSV and SQL loaders, the PDF formatter, the XSLT transformer on a stored
 * document and the XUpdate difference of two documents.
 */
public class LoadersAndFormattersTest {

  private static final String URL = "jdbc:h2:mem:loaders;DB_CLOSE_DELAY=-1";
  private static MinetraDriverIf driver;
  private static MinetraSessionIf session;
  private static Connection h2;

  @BeforeClass
  public static void open() throws Exception {
    driver = TestFederation.open(TestFederation.create());
    TestFederation.createDatabase(driver, "db");
    session = TestFederation.user(driver, "Administrator", "adminpw", "db");
    h2 = DriverManager.getConnection(URL, "sa", "");
    Statement st = h2.createStatement();
    st.execute("create table person(name varchar(20), age int)");
    st.execute("insert into person values ('ann', 31), ('bob', null)");
  }

  @AfterClass
  public static void close() throws Exception {
    h2.close();
    session.rollback();
    session.disconnect();
    driver.close();
  }

  private static Document parse(String xml) {
    DOMImplementationLS ls = (DOMImplementationLS) session.getTemporaryDOMImplementation();
    LSInput input = ls.createLSInput();
    input.setStringData(xml);
    return ls.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null).parse(input);
  }

  private static String text(Document doc) {
    return ((DOMImplementationLS) session.getTemporaryDOMImplementation()).createLSSerializer()
        .writeToString(doc.getDocumentElement());
  }

  private static void expectError(int code, Runnable job) {
    try {
      job.run();
      fail("no error " + code);
    } catch (MinetraException e) {
      assertEquals(code, e.getErrorCode());
    }
  }

  @Test
  public void csvFileLoadsIntoADocument() {
    MinetraDocumentIf doc = session.createTemporaryDocument();
    Element root = (Element) doc.appendChild(doc.createElement("people"));
    MinetraCSVFileLoaderIf loader = driver.getCSVFileLoader(
        new ByteArrayInputStream("name;age\nann;31\n\"b;b\";7\n".getBytes(StandardCharsets.UTF_8)));
    loader.setSeparator(';');
    loader.setEnclose('"');
    loader.setHeadersIncl(true);
    loader.setTargetDocument(doc, root);
    loader.loadCSVData();
    assertEquals("<people><row><name>ann</name><age>31</age></row><row><name>b;b</name><age>7</age></row></people>",
        text(doc));
    // an escape before a plain char leaves a later enclose char unescaped
    doc = session.createTemporaryDocument();
    root = (Element) doc.appendChild(doc.createElement("people"));
    loader = driver.getCSVFileLoader(
        new ByteArrayInputStream("name;age\na\\b;\"3;1\"\n".getBytes(StandardCharsets.UTF_8)));
    loader.setSeparator(';');
    loader.setEscape('\\');
    loader.setEnclose('"');
    loader.setTargetDocument(doc, root);
    loader.loadCSVData();
    assertEquals("<people><row><name>ab</name><age>3;1</age></row></people>", text(doc));
  }

  @Test
  public void csvLoadKeepsTheChildrenAlreadyThere() {
    MinetraDocumentIf doc = session.createTemporaryDocument();
    Element root = (Element) doc.appendChild(doc.createElement("t"));
    root.appendChild(doc.createElement("keep"));
    MinetraCSVFileLoaderIf loader = driver.getCSVFileLoader(
        new ByteArrayInputStream("day,amount\nmon,5\n".getBytes(StandardCharsets.UTF_8)));
    loader.setTargetDocument(doc, root);
    loader.loadCSVData();
    assertEquals("<t><keep/><row><day>mon</day><amount>5</amount></row></t>", text(doc));
  }

  @Test
  public void sqlRowsLoadIntoDocuments() {
    MinetraDocumentIf doc = session.createTemporaryDocument();
    Element root = (Element) doc.appendChild(doc.createElement("people"));
    MinetraSQLDataLoaderIf loader = driver.getSQLDataLoader("sa", "", URL);
    loader.setDriver("org.h2.Driver");
    loader.setColumn2Attribute(new boolean[] {true, false});
    loader.setTargetDocument(doc, root);
    loader.loadSQLData("select name, age from person order by name");
    assertEquals("<people><row NAME=\"ann\"><AGE>31</AGE></row><row NAME=\"bob\"/></people>", text(doc));
    // names for fewer columns than the query gives: the others get generated names
    MinetraDocumentIf named = session.createTemporaryDocument();
    Element people = (Element) named.appendChild(named.createElement("people"));
    loader = driver.getSQLDataLoader("sa", "", URL);
    loader.setDriver("org.h2.Driver");
    loader.setColumnNames(new String[] {"who"});
    loader.setTargetDocument(named, people);
    loader.loadSQLData("select name, age from person where age > 30");
    assertEquals("<people><row><who>ann</who><column2>31</column2></row></people>", text(named));

    DOMImplementation impl = session.getTemporaryDOMImplementation();
    Document loaded = driver.getSqlLoader().loadSqlData(impl, "org.h2.Driver", "sa", "", URL,
        "select name from person where age > 30", "adults", 0, "person");
    assertEquals("<adults><person><NAME>ann</NAME></person></adults>", text(loaded));
  }

  @Test
  public void csvQuotesByDoublingAndIgnoresOnlyAHeaderThatIsThere() {
    MinetraDocumentIf doc = session.createTemporaryDocument();
    Element root = (Element) doc.appendChild(doc.createElement("t"));
    MinetraCSVFileLoaderIf loader = driver.getCSVFileLoader(
        new ByteArrayInputStream("h1,h2\n\"a\"\"b\",1\n".getBytes(StandardCharsets.UTF_8)));
    loader.setEscape('"');
    loader.setEnclose('"');
    loader.setIgnoreHeader(true);
    loader.setTargetDocument(doc, root);
    loader.loadCSVData();
    assertEquals("<t><row><column1>a\"b</column1><column2>1</column2></row></t>", text(doc));
    loader.setHeadersIncl(false);
    expectError(2005, loader::loadCSVData);
    expectError(902, () -> driver.getSqlLoader().loadSqlData(session.getTemporaryDOMImplementation(),
        "/no/such.csv", ',', '"', '"', true, "t"));
  }

  @Test
  public void sqlLoaderIgnoresTheHeaderAndReportsFailures() {
    DOMImplementation impl = session.getTemporaryDOMImplementation();
    Document doc = driver.getSqlLoader().loadSqlData(impl, "org.h2.Driver", "sa", "", URL,
        "select name from person where age > 30", null, 1);
    assertEquals("<document><row><column1>ann</column1></row></document>", text(doc));
    expectError(2000, () -> driver.getSqlLoader().loadSqlData(impl, "no.such.Driver", "sa", "", URL, "select 1"));
    expectError(2004, () -> driver.getSqlLoader().loadSqlData(impl, "org.h2.Driver", "sa", "", URL, "select x from none"));
  }

  @Test
  public void xslFoBecomesPdf() {
    Document fo = parse("<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
        + "<fo:simple-page-master master-name='p' page-height='29.7cm' page-width='21cm'><fo:region-body/>"
        + "</fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference='p'>"
        + "<fo:flow flow-name='xsl-region-body'><fo:block>Hello</fo:block></fo:flow></fo:page-sequence></fo:root>");
    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    driver.getFormatter().formatAsPDFToStream(fo, pdf);
    assertTrue(new String(pdf.toByteArray(), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
    // the string keeps every byte of the PDF: none is replaced by U+FFFD
    assertEquals(-1, driver.getFormatter().formatAsPDF(fo).indexOf('\uFFFD'));
    expectError(3200, () -> driver.getFormatter().formatAsPDF(parse("<no-fo/>")));
  }

  @Test
  public void stylesheetAppliesToAStoredDocument() {
    MinetraLibraryIf root = session.getDatabase().getRoot();
    root.appendChild(root.importNode(parse("<list><item>a</item><item>b</item></list>"), true));
    Document xml = (Document) root.getLastChild();
    Document xsl = parse("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:template match='/'><count><xsl:value-of select='count(//item)'/></count></xsl:template>"
        + "</xsl:stylesheet>");
    Document result = driver.getTransformer().transformToDocument(session.getTemporaryDOMImplementation(), xml, xsl);
    assertEquals("<count>2</count>", text(result));
  }

  @Test
  public void stylesheetReadsStoredDocumentsByTheirMinetraUri() {
    MinetraLibraryIf root = session.getDatabase().getRoot();
    MinetraLibraryChildIf names = (MinetraLibraryChildIf) root.importNode(parse("<names><n>x</n><n>y</n></names>"), true);
    names.setName("names");
    root.appendChild(names);
    Document xml = parse("<a/>");
    Document xsl = parse("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:template match='/'><out><xsl:value-of select=\"count(document('minetra:/names')//n)\"/>"
        + "<xsl:value-of select=\"document('minetra:names#//n[2]')\"/></out></xsl:template></xsl:stylesheet>");
    assertEquals("<out>2y</out>", text(driver.getTransformer().transformToDocument(session.getTemporaryDOMImplementation(), xml, xsl)));
    Document missing = parse("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:template match='/'><xsl:copy-of select=\"document('minetra:/none')\"/></xsl:template></xsl:stylesheet>");
    expectError(2100, () -> driver.getTransformer().transformToString(xml, missing));
  }

  @Test
  public void includedStoredStylesheetReadsARelativeHref() {
    MinetraLibraryIf root = session.getDatabase().getRoot();
    MinetraLibraryChildIf data = (MinetraLibraryChildIf) root.importNode(parse("<d><n/><n/></d>"), true);
    data.setName("data");
    root.appendChild(data);
    MinetraLibraryChildIf inc = (MinetraLibraryChildIf) root.importNode(parse("<xsl:stylesheet version='1.0'"
        + " xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'>"
        + "<c><xsl:value-of select=\"count(document('data')//n)\"/></c></xsl:template></xsl:stylesheet>"), true);
    inc.setName("inc.xsl");
    root.appendChild(inc);
    Document xsl = parse("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:include href='minetra:/inc.xsl'/></xsl:stylesheet>");
    assertEquals("<c>2</c>", text(driver.getTransformer().transformToDocument(session.getTemporaryDOMImplementation(), parse("<a/>"), xsl)));
  }

  @Test
  public void xupdateDiffTurnsOneDocumentIntoAnother() {
    // the document type is no child of its own: the digests end
    MinetraDocument from = (MinetraDocument) parse("<!DOCTYPE r [<!ENTITY e 'x'>]><r><a>1</a><b/><c>3</c></r>");
    MinetraDocument to = (MinetraDocument) parse("<!DOCTYPE r [<!ENTITY e 'x'>]><r><a>1</a><c>4</c><d/></r>");
    UpdateQuery query = new XUpdateDiffGenerator(from, to).diff(from);
    from.applyUpdates(query);
    assertEquals(text(to), text(from));
    // b='cd' and bc='d' run the same characters together, yet the elements differ
    MinetraDocument split = (MinetraDocument) parse("<r><e b='cd'/></r>");
    MinetraDocument joined = (MinetraDocument) parse("<r><e bc='d'/></r>");
    split.applyUpdates(new XUpdateDiffGenerator(split, joined).diff(split));
    assertEquals(text(joined), text(split));
  }
}
