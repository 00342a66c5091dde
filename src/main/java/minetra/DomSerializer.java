/*
 * Writes a DOM node and its subtree as XML text to a Writer, reading its options by parameter name
 * from a configuration object. write resets the per-call state, settles the XML version and the
 * output encoding, and hands the node to writeNode. writeNode recurses through writeChildren and
 * dispatches by node type to the text, CDATA, attribute and character-reference writers.
 * Characters the chosen encoder cannot encode, and characters that must not appear literally,
 * become hexadecimal character references. When namespace fixup is on, a stack of prefix bindings,
 * each tagged with its declaring element, lets missing declarations be written and dropped again
 * when the element closes. An optional LSSerializerFilter can drop or skip nodes and drop
 * attributes.
 */
package minetra;

import com.ibm.icu.text.UTF16;
import com.rc.retroweaver.runtime.Autobox;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Iterator;
import java.util.Stack;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSSerializerFilter;
import org.w3c.dom.traversal.NodeFilter;

public class DomSerializer {
  private Writer writer;
  /**
   * Spaces added per nesting level when pretty printing; writeIndent multiplies it by the depth.
   */
  private int indentStep = 2;

  private DefaultSerializerConfig config;
  /**
   * Line terminator used for line feeds in text and CDATA, after the XML declaration and DOCTYPE,
   * inside the internal subset and before indents.
   */
  private String newLine = "\n";
  /**
   * Explicit output encoding; when null, write falls back to the encoding recorded on the
   * document.
   */
  private String encoding = null;
  /**
   * When set, writeNode asks it about each node whose type its whatToShow mask covers.
   */
  private LSSerializerFilter filter = null;

  /**
   * Set by each write call; switches the rules for control characters, 0x7F–0x9F and U+2028, and
   * the version in the declaration.
   */
  private boolean xml11;

  /**
   * Generated prefixes are this base followed by a number, as ns1, ns2.
   */
  private String prefixBase = "ns";
  /**
   * Lowest number generatePrefix tries first; reset to 1 by each write.
   */
  private int prefixCounter = 1;

  /**
   * In-scope prefix bindings, innermost last; each entry remembers the element that declared it,
   * so updateNamespaces can drop it when that element closes.
   */
  private Stack<NamespaceDeclaration> namespaceStack;
    
  /**
   * Number of ']' characters just written as text; two or more make a following '>' be escaped, so
   * text never contains ]]>.
   */
  private int consecutiveBrackets;
  /**
   * True after markup that ends a line in pretty-print mode (start and end tags, PIs, comments);
   * text, CDATA and entity references clear it, so mixed content stays inline, as in <a>x</a>.
   */
  private boolean pendingNewline;

  /**
   * Encoding named in the XML declaration and used to build encoder.
   */
  private String declaredEncoding;
  /**
   * Null for UTF encodings or when there is no encoding, meaning every character is written
   * directly; otherwise it is consulted per character.
   */
  private CharsetEncoder encoder;

  /**
   * Builds a one-off serializer with the default configuration, so beautify only controls pretty
   * printing.
   */
  public static void serialize(Node node, Writer writer, int indentSpaces, boolean beautify)
      throws java.io.IOException
  {
    DomSerializer serializer = new DomSerializer(writer, beautify);
    serializer.setIndentStep(indentSpaces);
    serializer.write(node);
  }

  /**
   * Starts from a default configuration that keeps default content, turns namespace fixup off,
   * writes entity references as references and pretty prints as requested; other parameters keep
   * that configuration's own defaults.
   */
  public DomSerializer(Writer writer, boolean beautify) {
    setWriter(writer);
    config = new DefaultSerializerConfig();
    config.setParameter("discard-default-content", Boolean.FALSE);
    config.setParameter("namespaces", Boolean.FALSE);
    config.setParameter("entities", Boolean.TRUE);
    config.setParameter("format-pretty-print", Autobox.valueOf(beautify));
  }

  public void setEncoding(String anEncoding) {
    encoding = anEncoding;
  }

  private String getEncoding() {
    return encoding;
  }

  /**
   * Uses the given configuration for every parameter lookup, including the error handler and
   * whether namespace fixup runs.
   */
  public DomSerializer(Writer writer, DefaultSerializerConfig config) {
    setWriter(writer);
    this.config = config;
  }

  /**
   * Also gives the serializer an empty namespace stack; both constructors go through here before
   * write can use it.
   */
  private void setWriter(Writer aWriter) {
    writer = aWriter;
    namespaceStack = new Stack<>();
  }

  public void setIndentStep(int indent) {
    indentStep = indent;
  }

  /**
   * Looks up getXmlVersion reflectively on the owning document's runtime class; no owner, a
   * missing method or any other failure counts as XML 1.0.
   */
  private boolean isXml11(Node node) {
    try {
      Document owner =
	(node.getNodeType() == Node.DOCUMENT_NODE)
	? (Document) node
	: node.getOwnerDocument();
      if (owner == null)
	return false;
      else {
	Method getXmlVersion =
	  owner.getClass().getMethod("getXmlVersion", (java.lang.Class[])null);
	String version = (String) getXmlVersion.invoke(owner, (Object[])null);
	return "1.1".equals(version);
      }
    } catch (Exception noMinetraDocument) {
      return false;
    }
  }

  /**
   * Same reflective lookup for getXmlEncoding; null when it cannot be read, which leaves the
   * output with no encoder and no encoding declaration.
   */
  private String readXmlEncoding(Node node) {
    try {
      Document owner =
	(node.getNodeType() == Node.DOCUMENT_NODE)
	? (Document) node
	: node.getOwnerDocument();
      if (owner == null)
	return null;
      else {
	Method getEncoding =
	  owner.getClass().getMethod("getXmlEncoding", (java.lang.Class[])null);
	return (String) getEncoding.invoke(owner, (Object[])null);
      }
    } catch (Exception noMinetraDocument) {
      return null;
    }
  }

  /**
   * Resets all per-call state first, so one instance can serialize several trees in turn;
   * synchronized keeps concurrent calls from sharing that state mid-write. Always returns true,
   * and failures surface as exceptions.
   */
  public synchronized boolean write(Node node) throws IOException {
    // resolve the XML version
    xml11 = isXml11(node);

    // the xmlns and xml prefixes are always bound
    namespaceStack.clear();
    // Pushed with a null element, so updateNamespaces never removes these two bindings.
    pushNamespace(null, "xmlns", "http://www.w3.org/2000/xmlns/");
    pushNamespace(null, "xml", "http://www.w3.org/XML/1998/namespace");

    consecutiveBrackets = 0;
    pendingNewline = false;

    // resolve the output encoding
    declaredEncoding = getEncoding();
    if (declaredEncoding == null)
      declaredEncoding = readXmlEncoding(node);
    encoder = null;
    if (declaredEncoding != null) {
      // Charset.forName throws for an unknown or malformed name, so a bad encoding stops the write
      // before anything is output.
      Charset charset = Charset.forName(declaredEncoding);
      // UTF encodings can represent every character, so no per-character check is made for them.
      if (!charset.name().startsWith("UTF")) {
	encoder = charset.newEncoder();
      }
    }

    // Numbering of generated prefixes restarts at ns1 for each tree.
    prefixCounter = 1;
    writeNode(node, 0);
    return true;
  }

  public void setNewLine(String eol) {
      newLine = eol;
  }

  public void setFilter(LSSerializerFilter filter) {
      this.filter = filter;
  }

  /**
   * Writes nothing unless a line break is pending and pretty printing is on; level 3 with step 2
   * gives newLine and then 6 spaces. It leaves pendingNewline for the caller's next step to set.
   */
  private void writeIndent(int indentLevel) throws IOException {
    if (pendingNewline && this.config.getBooleanParameter("format-pretty-print")) {
      writer.write(newLine);
      for (int spaces = indentLevel * indentStep; spaces-- > 0; ) {
	writer.write(' ');
      }
    }
  }

  /**
   * Serializes each child in document order at the given depth; used for element content and for
   * nodes whose own markup is not written.
   */
  private void writeChildren(Node node, int indentLevel)
  throws IOException {
    for (Node pointer = node.getFirstChild();
	 pointer != null;
	 pointer = pointer.getNextSibling()) {
      writeNode(pointer, indentLevel);
    }
  }

    /**
     * Node types excluded here are never passed to the filter's acceptNode.
     */
    private boolean isSerializable(Node node) {
      int nodeType = node.getNodeType();
      return (nodeType != Node.DOCUMENT_NODE &&
              nodeType != Node.DOCUMENT_TYPE_NODE &&
              nodeType != Node.DOCUMENT_FRAGMENT_NODE &&
              nodeType != Node.NOTATION_NODE &&
              nodeType != Node.ENTITY_NODE);
    }

  private void writeNode(Node node, int indentLevel)
      throws IOException
  {
      // The filter is consulted only when its whatToShow mask covers the node and the type is
      // serializable; otherwise the node is written as usual.
      if (filter != null &&
          FilteredTraversal.isShowableType(node,
                                           filter.getWhatToShow()) &&
          isSerializable(node)) {
          short acceptCode = filter.acceptNode(node);
          switch (acceptCode) {
          // Rejecting drops the node together with its whole subtree.
          case NodeFilter.FILTER_REJECT:
              return;
          // Skipping omits the node's own markup but still writes its children at the same depth.
          case NodeFilter.FILTER_SKIP:
              writeChildren(node, indentLevel);
              return;
          // FILTER_ACCEPT and any other code write the node normally.
          default:
          }
      }

      // Node types with no case here, such as entities and notations, produce no output.
      switch (node.getNodeType()) {
      case Node.ELEMENT_NODE: { 
              writeIndent(indentLevel);
              writer.write('<');
              writer.write(node.getNodeName());
              NamedNodeMap attributes = node.getAttributes();

              // Prefix ("" for the default namespace) of a declaration declareNamespaces already
              // wrote, so the element's own matching xmlns attribute is not written twice.
              String addedNamespaceAttributePrefix = null;
              if (config.getBooleanParameter("namespaces")) {
                  // Declarations the element needs go out before its own attributes.
                  addedNamespaceAttributePrefix = declareNamespaces((Element)node);
              }
              if (attributes != null && attributes.getLength() > 0) {
                  for (int i = 0; i < attributes.getLength(); i++) {
                      Attr attribute = (Attr) attributes.item(i);
                      boolean outputAttr = true;

                      // Unlike nodes, an attribute is written only on FILTER_ACCEPT; skip and
                      // reject both drop it.
                      if (filter != null &&
                          FilteredTraversal.isShowableType(attribute,
                                                           filter.getWhatToShow())) {
                          short acceptCode = filter.acceptNode(attribute);
                          if (acceptCode != NodeFilter.FILTER_ACCEPT) {
                              outputAttr = false;
                          }
                      }

                      if (addedNamespaceAttributePrefix != null &&
                          DomBuilder.isNamespaceDeclaration(attribute)) {
                          String prefix;
                          if (attribute.getName().equals("xmlns")) {
                              prefix="";
                          } else {
                              prefix=attribute.getLocalName();
                          }

                          if (addedNamespaceAttributePrefix.equals(prefix)) {
                              outputAttr = false;
                          }
                      }
                      // With discard-default-content on, attributes that were not explicitly
                      // specified are omitted.
                      if (outputAttr && (attribute.getSpecified() ||
                                          !config.getBooleanParameter("discard-default-content"))) {
                          writeAttribute(attribute);
                      }
                  }
              }
              // Childless elements use the short form <a/>; an element with any child, even empty
              // text, gets separate start and end tags.
              if (node.hasChildNodes()) {
                  writer.write('>');
                  // Lets the first child element start on a new indented line when pretty
                  // printing.
                  pendingNewline = true;
                  writeChildren(node, indentLevel + 1);
                  // The end tag is indented only if the last child left a newline pending; after
                  // text it follows directly.
                  writeIndent(indentLevel);
                  writer.write("</");
                  writer.write(node.getNodeName());
                  writer.write('>');
              } else {
                  writer.write("/>");
              }

              if (config.getBooleanParameter("namespaces")) {
                  // Drops the bindings this element declared, which went out of scope with its end
                  // tag.
                  updateNamespaces((Element)node, false);
              }
              pendingNewline = true;
              // A run of ']' in text before this element cannot join a '>' in text after it.
              consecutiveBrackets = 0;
          }
          break;
      case Node.ATTRIBUTE_NODE: {
              // A lone attribute node is written in its name="value" form with a leading space.
              writeAttribute((Attr)node);
              consecutiveBrackets = 0;
          }
          break;
      case Node.TEXT_NODE:
          boolean writeText = true;
          // Ignorable whitespace is recognised only on this package's TextNode; other text
          // implementations are always written.
          if (node instanceof TextNode) {
              TextNode textNode = (TextNode)node;
              // Whitespace marked as element content is dropped unless element-content-whitespace
              // is on.
              if ( textNode.isElementContentWhitespace() &&
                      ! config.getBooleanParameter("element-content-whitespace")) {
                  writeText = false;
              }
          }
          if (writeText) {
              writeText(node, indentLevel);
          }
          break;
      case Node.CDATA_SECTION_NODE:
          // With cdata-sections off, CDATA content is escaped like ordinary text.
          if (config.getBooleanParameter("cdata-sections")) {
              writeCData(node);
              consecutiveBrackets = 0;
              pendingNewline = false;
          } else {
              writeText(node, indentLevel);
          }
          break;
      case Node.ENTITY_REFERENCE_NODE:
          // With entities on, the reference is kept as &name;, otherwise its replacement children
          // are written in its place.
          if (config.getBooleanParameter("entities")) {
              writer.write('&');
              writer.write(node.getNodeName());
              writer.write(';');
              consecutiveBrackets = 0;
              pendingNewline = false;
          } else {
              writeChildren(node, indentLevel);
          }
          break;
      // Written as <?target data?> with exactly one space between target and data.
      case Node.PROCESSING_INSTRUCTION_NODE:
              writeIndent(indentLevel);
              writer.write("<?");
              writer.write(node.getNodeName());
              writer.write(' ');
              writer.write(node.getNodeValue());
              writer.write("?>");
              consecutiveBrackets = 0;
              pendingNewline = true;
          break;
      case Node.COMMENT_NODE:
          // Comments are written only when the comments parameter is on.
          if (config.getBooleanParameter("comments")) {
              writeIndent(indentLevel);
              writer.write("<!--");
              String value = node.getNodeValue();
              // A comment containing -- is reported but still written unchanged.
              if (value != null && value.indexOf("--") != -1) {
                  reportError(DOMError.SEVERITY_ERROR,
                              "Illegal comment content (--) encountered, output is not well-formed",
                              node);
              }
              writer.write(node.getNodeValue());
              writer.write("-->");
              consecutiveBrackets = 0;
              pendingNewline = true;
          }
          break;
      case Node.DOCUMENT_NODE:
          // Example output: <?xml version="1.0" encoding="ISO-8859-1"?>, with the encoding part
          // left out when declaredEncoding is null.
          if (config.getBooleanParameter("xml-declaration")) {
              writer.write("<?xml version=\"1.");
              writer.write(xml11?'1':'0');
              if (declaredEncoding != null) {
                  writer.write("\" encoding=\"");
                  writer.write(declaredEncoding);
              }
              writer.write("\"?>");
              writer.write(newLine);
          }
          consecutiveBrackets = 0;
          pendingNewline = false;
          // The declaration already ended its own line, so no newline is pending before the first
          // child.
          writeChildren(node, indentLevel);
          break;
      case Node.DOCUMENT_TYPE_NODE: {
              // A doctype that comes after an element sibling is not written.
              if (!(node.getPreviousSibling() instanceof Element)) {
                  DocumentType documentType = (DocumentType)node;
                  if (documentType != null) {
                      String rootName = documentType.getName();
                      String systemId = documentType.getSystemId();
                      String publicId = documentType.getPublicId();

                      // A public id needs a system literal after it, so a missing system id
                      // becomes an empty one, as in <!DOCTYPE html PUBLIC "id" "">.
                      if (systemId == null && publicId != null) {
                          systemId = "";
                      }

                      // Nothing is written for a doctype without a name.
                      if (rootName != null) {
                          writeIndent(indentLevel);
                          writer.write("<!DOCTYPE ");
                          writer.write(rootName);
                          if (publicId != null) {
                              writer.write(" PUBLIC \"");
                              writer.write(publicId);
                              writer.write('"');
                          }
                          if (systemId != null) {
                              // SYSTEM appears only without a public id; after PUBLIC the system
                              // literal follows directly.
                              if (publicId == null) {
                                  writer.write(" SYSTEM");
                              }
                              writer.write(" \"");
                              writer.write(systemId);
                              writer.write('"');
                          }
                          String internalSubset = documentType.getInternalSubset();
                          // The internal subset goes between brackets, with its line feeds
                          // converted to newLine.
                          if (internalSubset != null) {
                              writer.write(" [");
                              writer.write(newLine);
                              writeInternalSubset(internalSubset);
                              writer.write("]");
                          }
                          writer.write('>');
                          writer.write(newLine);
                          consecutiveBrackets = 0;
                          pendingNewline = false;
                      }
                  }
              }
      }
          break;
      // Fragments have no markup of their own; only their children are written.
      case Node.DOCUMENT_FRAGMENT_NODE: {
              writeChildren(node, indentLevel);
          }
          break;
      }
  }

  /**
   * Prints uppercase hex digits most significant first, without leading zeros: 0xE9 recurses on
   * 0xE and then writes 9, giving "E9"; 0 gives "0".
   */
  private void writeHex(int ch) throws IOException {
      int next = ch>>>4;
      if (next != 0) {
          writeHex(next);
      }
      int digit = ch & 0xF;
      final char d = (char)"0123456789ABCDEF".charAt(digit);
      writer.write(d);
  }

  /**
   * For example 0xD becomes &#xD; and U+1F600 becomes &#x1F600;.
   */
  private void writeCharRef(int ch) throws IOException {
      writer.write("&#x");
      writeHex(ch);
      writer.write(';');
  }

  /**
   * Code points above 0xFFFF are written as their surrogate pair and checked against the encoder
   * as a whole string.
   */
  private void writeChar(int ch) throws IOException {
      if (ch <= 0xFFFF) {
          char c = (char)ch;
          if (encoder == null ||
              encoder.canEncode(c)) {
              writer.write(c);
              return;
          }
      }
      else {
          String c = UTF16.valueOf(ch);
          if (encoder == null ||
              encoder.canEncode(c)) {
              writer.write(c);
              return;
          }
      }
      // Reached only when an encoder exists and cannot encode the character. For example, 'é'
      // under US-ASCII becomes "&#xE9;".
      writeCharRef(ch);
  }

  /**
   * Walks the value by code point, so a valid surrogate pair is handled as one character; a null
   * value writes nothing. It always clears pendingNewline, so markup that follows is not indented.
   */
  private void writeText(Node node, int indentLevel)
          throws IOException
  {
      String value = node.getNodeValue();
      if (value != null) {
          int n = value.length();
          for (int i = 0; i < n;) {
              int ch = UTF16.charAt(value, i);
              i += UTF16.getCharCount(ch);

              ScanLoop: {
                  // In the control range, tab and space go out literally and a line feed becomes
                  // newLine.
                  if (ch <= 0x20) {
                      switch (ch) {
                      case 0x9: case 0x20:
                          writer.write((char)ch);
                          break ScanLoop;
                      case 0xA: 
                          writer.write(newLine);
                          break ScanLoop;
                      // A parser would normalise a literal CR to a line feed, so it is kept as
                      // "&#xD;".
                      case 0xD: 
                          writeCharRef(ch);
                          break ScanLoop;
                      default:
                          // Other control characters are illegal in XML 1.0, and XML 1.1 allows
                          // them only as references; NUL is reported in both. Either way a
                          // character reference is written.
                          if (!xml11 || ch==0) {
                              reportError(DOMError.SEVERITY_ERROR,
                                          "Illegal character encountered", node);
                          }
                          writeCharRef(ch);
                          break ScanLoop;
                      }
                  } else 
                  if (ch <= 0x7E) {
                      switch (ch) {
                      default:
        // Printable ASCII other than &, < and > passes through writeChar.
        writeChar(ch);
                          break ScanLoop;
                      case '&':
                          writer.write("&amp;");
                          break ScanLoop;
                      case '<':
                          writer.write("&lt;");
                          break ScanLoop;
                      case '>':
                          // special case: element content should not contain ]]>
                          if (consecutiveBrackets > 1) {
                              writer.write("&gt;");
                          } else {
                              writer.write('>');
                          }
                          break ScanLoop;
                      }
                  } else 
                  if (ch <= 0xD7FF) {
                      // XML 1.1: 0x7F - 0x9F and LINE SEPARATOR are written as references
                      if (xml11 && (ch<=0x9F || ch == 0x2028)) {
                          writeCharRef(ch);
                      } else {
                          writeChar(ch);
                      }
                      break ScanLoop;
                  } else
                  if (ch <= 0xDFFF) {
                      // A lone surrogate is reported and written as a reference, since a valid
                      // pair would already have been combined into one code point.
                      reportError(DOMError.SEVERITY_ERROR,
                                  "Illegal UTF-16 sequence encountered", node);
                      writeCharRef(ch);
                      break ScanLoop;
                  } else
                  if (ch <= 0xFFFD) {
                      // From U+E000 up to U+FFFD the characters are ordinary ones.
                      writeChar(ch);
                  } else
                  if (ch <= 0xFFFF) {
                      // U+FFFE and U+FFFF are not XML characters; they are reported and written as
                      // references.
                      reportError(DOMError.SEVERITY_ERROR,
                                  "Illegal character encountered", node);
                      writeCharRef(ch);
                      break ScanLoop;
                  } else {
                    // Supplementary code points go out as a pair, or as a reference if the encoder
                    // cannot take them.
                    writeChar(ch);
                  }
              } /* ScanLoop */
              // Counts consecutive ']' across characters and across adjacent text nodes, since
              // only other output resets it. For "a]]>" the '>' is written as "&gt;", giving
              // "a]]&gt;".
              if (ch == ']')
                  consecutiveBrackets++;
              else
                  consecutiveBrackets=0;
          }
      }
      pendingNewline = false;
  }

  /**
   * Writes CDATA content, opening a section only before the first literal character. Each
   * character gets a code: 0 literal, 1 a ']' that counts towards ]]>, 2 a string (newLine or a
   * surrogate pair), 3 a character reference, 4 dropped with an error. inCdata is 0 before any
   * section opened, 1 while one is open and 2 after a split closed it.
   */
  private void writeCData(Node node)
      throws IOException
  {
    final String start = "<![CDATA[";
    final String end = "]]>";

    String value = node.getNodeValue();
    // With split-cdata-sections on, ]]> and characters that need references end the current
    // section instead of raising an error.
    boolean split = config.getBooleanParameter("split-cdata-sections");

    int inCdata = 0;
    // Run of consecutive ']' just written; two or more before '>' would form ]]>.
    int brackets = 0;
    int represent;
    int n = value.length();
    for (int i = 0; i < n;) {
      int ch = UTF16.charAt(value, i);
      i += UTF16.getCharCount(ch);
      String charString = null;

      ScanLoop: {
          if (ch <= 0x1F) {
              switch (ch) {
              default:
                // Other control characters can only be written as references, which XML 1.1
                // allows; in XML 1.0 they are dropped.
                if (xml11) {
                    represent = 3;
                }
                else {
                    represent = 4;
                }
                break ScanLoop;
              // A literal CR would be normalised by a parser, so it needs a reference too.
              case 0xD:
                represent = 3;
                break ScanLoop;
              case 0xA:
                charString = newLine;
                represent = 2;
                break ScanLoop;
              case 0x9:
                  represent = 0;
                  break ScanLoop;
              case 0:
                  represent = 4;
                  break ScanLoop;
              }
          }
          else if (ch <= 0xFFFD) {
              switch (ch) {
              default:
                  // In XML 1.1, 0x7F–0x9F and U+2028 are written as references.
                  if (xml11 && ((ch >= 0x7F && ch <= 0x9F) || ch == 0x2028)) {
                      represent = 3;
                      break ScanLoop;
                  }
                  // Lone surrogates are dropped.
                  if (ch >= 0xD800 && ch <= 0xDFFF) {
                      represent = 4;
                      break ScanLoop;
                  }
                  // Characters the target encoding cannot represent need a reference.
                  represent = (encoder != null && !encoder.canEncode((char)ch))?3:0;
                  break ScanLoop;
              case ']':
                  represent = 1;
                  break ScanLoop;
              case '>':
                  // Split example: "a]]>b" becomes <![CDATA[a]]]]><![CDATA[>b]]>, because the
                  // section is closed after ]] and the '>' opens a new one.
                  if (brackets > 1) {
                      // Illegal
                      if (split) {
                          reportError(DOMError.SEVERITY_WARNING,
                                  "Splitting CDATA Sections",
                                  node);
                          writer.write(end);
                          inCdata = 2;
                      } else {
                          reportError(DOMError.SEVERITY_ERROR,
                                  "Illegal CDATA Section content (]]>) encountered, output is not well-formed",
                                  node);
                      }
                  }
                  // The '>' itself is always written literally, opening a new section if one was
                  // just closed.
                  represent = 0;
                  break ScanLoop;
              }
          }
          else if (ch <= 0xFFFF) {
              // U+FFFE and U+FFFF are dropped.
              represent = 4;
          }
          else {
              charString = UTF16.valueOf(ch);
              // Supplementary characters go out as a pair, or as a reference if the encoder cannot
              // take them.
              represent = (encoder != null && !encoder.canEncode(charString))?3:2;
          }
      } /* ScanLoop */
      switch (represent) {
      case 0: // normal char
          // Opens a section at the first literal character or again after a split.
          if (inCdata != 1) {
            writer.write(start);
              inCdata = 1;
          }
          writer.write(ch);
          brackets = 0;
          break;
      case 1: // ]
          if (inCdata != 1) {
            writer.write(start);
              inCdata = 1;
          }
          writer.write(ch);
          brackets++;
          break;
      case 2: // newline or supplementary character, written as a string
          if (inCdata != 1) {
            writer.write(start);
              inCdata = 1;
          }
          writer.write(charString);
          brackets = 0;
          break;
      case 3: // character needs to be written as character reference
          // A reference cannot appear inside CDATA, so an open section is closed first and the
          // reference is written outside it.
          if (split) {
            if (inCdata == 1) {
              reportError(DOMError.SEVERITY_WARNING,
                  "Splitting CDATA Sections",
                  node);
              writer.write(end);
              inCdata = 2;
            }
          }
          else {
              // Without splitting, the character is reported as an error and the reference is
              // written regardless.
              reportError(DOMError.SEVERITY_ERROR,
                  "Illegal CDATA Section content encountered",
                  node);
          }
          writeCharRef(ch);
          brackets = 0;
          break;
      case 4: // illegal character
          // Nothing is written for the character.
          reportError(DOMError.SEVERITY_ERROR,
              "Illegal character encountered",
              node);
          break;
      }
    }
    // If no section was ever opened (an empty value, or only dropped or referenced characters),
    // case 0 falls through and writes an empty <![CDATA[]]>; an open section is closed; state 2
    // needs nothing.
    switch (inCdata) {
    case 0:
      writer.write(start);
    case 1:
      writer.write(end);
    }
  }

    /**
     * Writes the subset unchanged when newLine is a line feed; otherwise each line feed is
     * replaced, so with CR LF as newLine the text a, LF, b becomes a, CR LF, b.
     */
    private void writeInternalSubset(String value) throws IOException {
        if ("\n".equals(newLine)) {
            writer.write(value);
        } else {
            int start, end;
            start = 0;
            while ((end = value.indexOf('\n', start)) != -1) {
                writer.write(value, start, end - start);
                writer.write(newLine);
                start = end + 1;
            }
            writer.write(value, start, value.length() - start);
        }
    }

    /**
     * With add true, records each namespace declaration attribute already on the element as a
     * binding it owns, with xmlns itself as the default (null) prefix. With add false, removes
     * every binding the element owns, including those from declareNamespace and generatePrefix.
     */
    private void updateNamespaces(Element elt, boolean add) {

        if (add) {
            NamedNodeMap attributes = elt.getAttributes();

            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attribute = (Attr) attributes.item(i);

                if ( DomBuilder.isNamespaceDeclaration(attribute) ) {

                    String prefix;

                    if (attribute.getName().equals("xmlns")) {
                        prefix = null;
                    } else {
                        prefix = attribute.getLocalName();
                    }

                    pushNamespace(elt, prefix, attribute.getValue());
                }
            }
        } else {
            // drop the declarations made on this element
            for ( Iterator declarations = namespaceStack.iterator(); declarations.hasNext(); ) {
                NamespaceDeclaration declaration =
                        (NamespaceDeclaration) declarations.next();
                // Bindings are matched by element, not by stack position; the built-in bindings
                // have a null element and stay.
                if (elt.equals(declaration.getElement())) {
                    declarations.remove();
                }
            }
        }
    }

    /**
     * With namespace fixup on, a namespaced attribute whose prefix is missing or bound in scope to
     * another URI is renamed to an in-scope prefix for its URI, or to a new prefix declared just
     * before it. For example, an unprefixed attribute id in urn:x with urn:x unbound is written as
     * xmlns:ns1="urn:x" ns1:id="v".
     */
    private void writeAttribute(Attr attr) throws IOException {
        String attrName = attr.getNodeName();

        if ( config.getBooleanParameter("namespaces") &&
                ! DomBuilder.isNamespaceDeclaration(attr) ) {

            if (attr.getNamespaceURI() != null) {
                String prefix = attr.getPrefix();
                String namespace = attr.getNamespaceURI();
                String scopedNamespace = resolveNamespace(prefix);

                // Attributes never take the default namespace, so a missing prefix always needs
                // one.
                if (prefix == null || !namespace.equals(scopedNamespace)) {
                    // we need to declare a namespace

                    String scopedPrefix = findPrefix(namespace);

                    if (scopedPrefix == null) {
                        // The new binding is pushed under the owner element, so it is dropped when
                        // that element closes.
                        scopedPrefix = generatePrefix(attr.getOwnerElement(),
                                                      namespace,
                                                      prefix);
                        writeAttributeText("xmlns:" + scopedPrefix, namespace, attr);
                    }

                    attrName = scopedPrefix + ":" + attr.getLocalName();
                }
            } else if (attr.getNodeName().indexOf(":") != -1) {
                // prefixed names without a namespace URI are written unchanged
            }
        }

        String attrValue = attr.getValue();

        writeAttributeText(attrName, attrValue, attr);
    }

    /**
     * Writes name="value" with a leading space, escaping by code point; node only locates reported
     * errors.
     */
    private void writeAttributeText(String attrName, String attrValue, Node node)
            throws IOException
    {
        writer.write(' ');
        writer.write(attrName);
        writer.write("=\"");
        int n = attrValue.length();
        for (int i = 0; i < n;) {
              int ch = UTF16.charAt(attrValue, i);
              i += UTF16.getCharCount(ch);
            if (ch <= 0x1F) {
                // Tab, LF and CR become references so attribute-value normalisation does not turn
                // them into spaces; other control characters become references too but are
                // reported in XML 1.0, and NUL is reported in both versions.
                if (ch != 0 && (xml11 || ch == 0x9 || ch == 0xA || ch == 0xD)) {
                    writeCharRef(ch);
                } else {
                    // Serialize errors
                    reportError(DOMError.SEVERITY_ERROR,
                            "Illegal character encountered", node);
                    writeCharRef(ch);
                }
            } else if (xml11 && (ch>=0x7F && ch <= 0x9F || ch==0x2028)) {
                writeCharRef(ch);
                continue;
            } else {
                // Values are double-quoted, so only &, < and the double quote are escaped; '>' and
                // apostrophes are written as they are.
                switch (ch) {
                case '&': {
                    writer.write("&amp;");
                    continue;
                }
                // U+FFFE and U+FFFF are reported but still passed to writeChar.
                case 0xFFFE:
                case 0xFFFF:
                    // Serialize errors
                    reportError(DOMError.SEVERITY_ERROR,
                            "Illegal character encountered", node);
                    writeChar(ch);
                    continue;
                case '<': {
                    writer.write("&lt;");
                    continue;
                }
                case '"': {
                    writer.write("&quot;");
                    continue;
                }
                default: {
                    // Lone surrogates are reported and then written through writeChar like any
                    // other character.
                    if (ch >= 0xD800 && ch <= 0xDFFF) {
                        // Serialize errors
                        reportError(DOMError.SEVERITY_ERROR,
                                "Illegal UTF-16 sequence encountered", node);
                    }
                  writeChar(ch);
                    continue;
                }
                }
            }
        }
        writer.write('"');
    }

    /**
     * Records the element's own declarations first, then writes any declaration its name needs,
     * returning that prefix ("" for the default) or null if none was added. An unprefixed element
     * in no namespace under a non-empty default namespace gets xmlns="", so a plain <b> inside <a
     * xmlns="urn:x"> is written <b xmlns="">.
     */
    private String declareNamespaces(Element elt) throws IOException {
        String result = null;
        updateNamespaces(elt, true);

        if (elt.getNamespaceURI() != null) {
            if (! isInScope(elt.getPrefix(), elt.getNamespaceURI())) {
                declareNamespace(elt, elt.getPrefix(), elt.getNamespaceURI());
                result = (elt.getPrefix() == null) ? "" : elt.getPrefix();
            }
        } else if (elt.getNodeName().indexOf(':') == -1) {
            String inScopeURI = resolveNamespace(elt.getPrefix());
            if (inScopeURI != null && !inScopeURI.equals("")) {
                declareNamespace(elt, null, "");
                result = "";
            }
        }
        return result;
    }

    private String resolveNamespace(String prefix) {
        return lookupNamespace(prefix, true);
    }

    private String findPrefix(String namespaceURI) {
        return lookupNamespace(namespaceURI, false);
    }

    /**
     * Searches from the innermost binding outward. By prefix, it returns the first matching URI.
     * By URI, it skips bindings whose prefix has been rebound further in: with p bound to u1
     * outside and to u2 inside, findPrefix("u1") returns null.
     */
    private String lookupNamespace(String value, boolean isPrefix) {
        for (int i = namespaceStack.size() - 1; i >= 0; i--) {
            NamespaceDeclaration namespaceDecl =
                    namespaceStack.elementAt(i);

            if (isPrefix) {
                if (namespaceDecl.matchesPrefix(value)) {
                    return namespaceDecl.getUri();
                }
            } else {
                if (value.equals(namespaceDecl.getUri()) &&
                        isInScope(namespaceDecl.getPrefix(), value)) {
                    return namespaceDecl.getPrefix();
                }
            }
        }

        return null;
    }

    private void declareNamespace(Element elt, String prefix, String namespace) throws IOException {
        writeAttributeText((prefix == null) ? "xmlns" : "xmlns:" + prefix, namespace, elt);
        pushNamespace(elt, prefix, namespace);
    }

    /**
     * The innermost binding for the prefix decides; an unbound prefix counts as not in scope.
     */
    private boolean isInScope(String prefix, String namespace) {
        for (int i = namespaceStack.size() - 1; i >= 0; i--) {
            NamespaceDeclaration namespaceDecl =
                    namespaceStack.elementAt(i);

            if (namespaceDecl.matchesPrefix(prefix)) {
                return namespace.equals(namespaceDecl.getUri());
            }
        }

        return false;
    }

    private void pushNamespace(Element elt, String prefix, String namespaceURI) {
        namespaceStack.push(new NamespaceDeclaration(elt, namespaceURI, prefix));
    }

    /**
     * Keeps the attribute's own prefix when it is unbound, else takes the first unbound nsN from
     * prefixCounter upward. The counter advances only when that first candidate is used: with ns1
     * free, ns1 is returned and the counter becomes 2; with ns1 bound and ns2 free, ns2 is
     * returned and the counter stays 1.
     */
    private String generatePrefix(Element elt,
                                  String namespaceURI,
                                  String originalPrefix)
    {
        String prefix;

        if (originalPrefix != null && resolveNamespace(originalPrefix) == null) {
            // Use the original prefix if it is not bound in scope
            prefix = originalPrefix;
        } else {
            // Generate the next available prefix
            for (int prefixId = prefixCounter;; prefixId++) {
                if (resolveNamespace(prefixBase + prefixId) == null) {
                    // Found an available prefix
                    prefix = prefixBase + prefixId;
                    if (prefixId == prefixCounter) {
                        prefixCounter++;
                    }
                    break;
                }
            }
        }

        // The binding is recorded here, so callers only write the declaration.
        namespaceStack.push(new NamespaceDeclaration(elt, namespaceURI, prefix));

        return prefix;
    }

    /**
     * One prefix binding; element is null for the xml and xmlns bindings made by write.
     */
    private class NamespaceDeclaration {

        private Element element;
        private String uri;
        private String prefix;
    
        public NamespaceDeclaration(Element elt, String namespaceURI, String prefix) {
            this.element = elt;
            this.uri = namespaceURI;
            this.prefix = prefix;
        }

        public Element getElement() {
            return element;
        }

        public String getUri() {
            return uri;
        }

        public String getPrefix() {
            return prefix;
        }

        /**
         * A null prefix stands for the default namespace and matches only another null.
         */
        public boolean matchesPrefix(String p) {
        if (p == null) {
                return prefix == null;
            }

        return p.equals(prefix);
        }
    }

    /**
     * Errors only notify the configured error-handler, if there is one, and never stop
     * serialization.
     */
    private void reportError(short severity, String message, Node position) {
        if (config.getParameter("error-handler") != null) {
            DomLocatorImpl location = new DomLocatorImpl(position);
            DOMErrorImpl error = new DOMErrorImpl(severity, message, null, null, null, location);
            ((DOMErrorHandler)config.getParameter("error-handler")).handleError(error);
        }
    }
}
