/*
 * Builds one new element node each time the constructor's single result is read. The name comes
 * from the left operand, which must atomize to exactly one value, or else from the stored plain
 * name string. It is resolved against the stored namespace scope and created in the context's
 * document. The right operand's items pass through ElementContentResult, and each node it yields
 * is attached to the element as an attribute or a child.
 */
package minetra;

import com.minetra.error.MinetraException;

import org.w3c.dom.Node;

/**
 * Expression node for elementconstructor operator.
 */
public class ElementConstructor extends BinaryExpr {
  /**
   * XPathObjects in this constructor can be interpreted including this
   * namespace definition
   */
  private NamespaceBindings.Scope scope;

  /**
   * not null when parsing an element with its name as a string (no curly
   * braces)
   */
  private String qname;

  /**
   * Create a new elementConstructor
   * @param info the settingInfo to associate this expression with
   * @param s the current scope contains namespace bindings
   * @param qnameExpr the expression for computing the qname of the
   * Elementnode.
   * @param contentExpr Expression computing content inside
   * constructor.
   * @param qnameString the element name when given as a plain string
   */
  public ElementConstructor(ParseLocation info, NamespaceBindings.Scope s, ExpressionBase qnameExpr,
      ExpressionBase contentExpr, String qnameString) {
    super(info, qnameExpr, contentExpr);
    scope = s;
    qname = qnameString;
  }

  /**
   * Nothing is computed here; the element is built only when ElementResult's getValue runs.
   */
  public SequenceResult evaluate(QueryContext context, boolean ordered) {
    return new ElementResult(context);
  }

  public SequenceTypeInfo resultType() {
    return new SequenceTypeInfo((short) 1, (short) 0);
  }

  private class ElementResult extends SingleItemResult {
    public final ElementConstructor owner;

    private SequenceResult childResult;

    // contains result of the contentexpression.
    private ElementContentResult contentIter;

    public ElementResult(QueryContext context) {
      super(context);

      owner = ElementConstructor.this;
    }

    public boolean isOrdered() {
      return true;
    }

    public XPathValue getValue() {
      XPathValue q = null;

      if (owner.left != null) {
        childResult = owner.left.evaluate(context, true).atomize();
        q = childResult.nextValue();
        if (q == null) {
          throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
              "line " + owner.getLineNumber() + ": empty sequence as name of computed element");
        } else if (childResult.nextValue() != null) {
          throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
              "line " + owner.getLineNumber() + ": multiple values as name of a computed element");
        }
      } else if (getQname(owner) == null || getQname(owner).equals("")) {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
            "line " + owner.getLineNumber() + ": empty sequence as name of computed element");
      } else {
        q = new StringValue(getQname(owner));
      }

      QNameValue qName = q.toElementQName(getScope(owner));
      MinetraDocument d = context.getDocument();

      ElementImpl result = d.createElementNodeNS(qName
          .getNamespaceUri(), qName.getLexicalName());

      contentIter = new ElementContentResult(owner.right.evaluate(
          context, true), d);
      DomNode nextNode;
      while ((nextNode = contentIter.nextNode()) != null) {
        switch (nextNode.getNodeType()) {
        case Node.ATTRIBUTE_NODE:
          // Attributes are matched by namespace URI plus local name, so equal local names in
          // different namespaces are both kept, while an exact repeat throws.
          if (result.hasAttributeNS(nextNode.getNamespaceURI(), nextNode
              .getLocalName())) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                "line "+
                owner.getLineNumber()+
                ": duplicate attribute in element constructor: {"+
                nextNode.getNamespaceURI()+
                "}"+
                nextNode.getNodeName());
          }
          result.setAttributeNodeNS((AttrImpl)nextNode);
          break;
        case Node.TEXT_NODE:
          result.appendChild(nextNode);
          break;
        default:
          result.appendChildNode(nextNode, false);
        }
      }
      return result;
    }
  }

  private static String getQname(ElementConstructor ec) {
    return ec.qname;
  }

  private static NamespaceBindings.Scope getScope(ElementConstructor ec) {
    return ec.scope;
  }

  /**
   * Turns a content sequence into child-ready nodes: runs of atomic values and text nodes become
   * one new text node, and documents or fragments are replaced by their children.
   */
  public static class ElementContentResult extends SequenceResult {
    private final SequenceResult inner;
    /**
     * True when the last buffered item set pushSpace, so the next such item is preceded by one
     * space.
     */
    private boolean pendingSpace = false;

    private StringBuffer textBuffer = new StringBuffer();

    /**
     * Left set when buffered text is returned first, so the same item is handled on the next call.
     */
    private XPathValue current;

    private DomNode cursorNode = null;

    private final MinetraDocument document;

    private boolean finished = false;

    private final boolean alwaysImport;

    public ElementContentResult(SequenceResult inner, MinetraDocument creationDoc) {
      this(inner, creationDoc, false);
    }

    public ElementContentResult(SequenceResult inner, MinetraDocument creationDoc,
        boolean alwaysImport) {
      super(inner.context);
      this.inner = inner;
      document = creationDoc;
      this.alwaysImport = alwaysImport;
    }

    public int getFlags() {
      return inner.getFlags();
    }

    public XPathValue nextValue() {
      return nextNode();
    }

    public boolean isOrdered() {
      return true;
    }

    public DomNode nextNode() {
      if (finished) {
        return null;
      }
      while (true) {
        if (current == null) {
          current = advanceToContent();
          if (current == null)
            break;
        }
        // Atomic values and text nodes go into the buffer. Only non-node items whose node type is
        // not 400 set pushSpace, so a space separates two of those but is never placed next to
        // text; values 1, 2, text "x", then 3 buffer as "1 2x3".
        if (!current.isNode() || current.getNodeType() == Node.TEXT_NODE) {
          boolean pushSpace =
            !current.isNode() &&
            current.getNodeType() != 400;
          if (pendingSpace && pushSpace)
            // pending space and new item ==> push space
            textBuffer.append(' ');
          // push the new item
          textBuffer.append(current.asString());
          pendingSpace = pushSpace;
          current = null;
          continue;
        } else {
          // if we have a pending space, it should be removed
          pendingSpace = false;
          // The buffered text must come out before the node that ended it.
          if (textBuffer.length() > 0) {
            DomNode buffer = document.newTextNode(textBuffer.toString());
            textBuffer.setLength(0);
            return buffer;
          } else {
            DomNode result = null;
            // An ordered inner sequence without forced import hands over its node through
            // asInternalNode; otherwise a deep copy is imported into the creation document.
            if (!alwaysImport && inner.isOrdered()) {
              result = current.asInternalNode();
            } else {
              result = document.importNodeDeep(
                  (Node)current.asNode(), true);
            }
            current = null;
            return result;
          }
        }
      }
      finished = true;
      if (textBuffer.length() > 0) {
        return document.newTextNode(textBuffer.toString());
      } else {
        return null;
      }
    }

    /**
     * Steps through the siblings of the current document child before pulling from the inner
     * sequence; document and fragment items give their first child, and childless ones are
     * skipped. It also writes the current field.
     */
    private XPathValue advanceToContent() {
      if (cursorNode != null) {
        cursorNode = cursorNode.getNextSiblingNode();
        if (cursorNode != null)
          return cursorNode;
      }
      current = inner.nextValue();
      for (; (current != null)
          && (current.getNodeType() == Node.DOCUMENT_NODE || current.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE); current = inner
          .nextValue()) {
        cursorNode = (DomNode)current.getFirstChild();
        if (cursorNode != null)
          return cursorNode;
      }
      return current;
    }

  }
}
