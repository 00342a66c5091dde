package minetra;

import antlr.collections.AST;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class SchemaContentBuilder {
  private MinetraDocument dtdDocument;
  private AST productionTree;
  
  public SchemaContentBuilder(MinetraDocument dtdDoc, AST productionTree) {
    this.dtdDocument = dtdDoc;
    this.productionTree = productionTree;
  }

  public void buildDeclaration(Element eltDeclaration) throws Exception {
    buildComplexContent(this.productionTree, eltDeclaration);
  }

  private void buildComplexContent(AST root, Element eltDeclaration) throws Exception{
    int rootType = root.getType();
    if (rootType == 5) {
      eltDeclaration.appendChild(createElement("complexType"));
    }
    else if (rootType == 4 ) {
      Element typeElt = createElement ("complexType");
      eltDeclaration.appendChild(typeElt);
      createAttribute(typeElt, "content", "empty");
    }
    else if ( rootType == 7) {
      createAttribute(eltDeclaration, "type", "string");
    }
    else if ( findNodes(root, 7).size() != 0) {
      // mixed
      Element typeElt = createElement ("complexType");
      eltDeclaration.appendChild(typeElt);
      createAttribute(typeElt, "content", "mixed");
      // Every type-14 node at any depth becomes a flat element child named by its text, in walk
      // order; a name found twice yields two children, and the structure and occurrence nodes
      // around the names are dropped.
      Enumeration elementNames = findNodes(root, 14).elements();
      while (elementNames.hasMoreElements()) {
        String eltName = ((AST)elementNames.nextElement()).getText();
        Element mixedElt = createElement("element");
        typeElt.appendChild(mixedElt);
        createAttribute(mixedElt, "name", eltName);
      }
    }
    else {
      // ElementOnly
      Element typeElt = createElement ("complexType");
      eltDeclaration.appendChild(typeElt);
      createAttribute(typeElt, "content", "elementOnly");
      // -1 matches no token type, so the root's own particle gets no occurrence attributes.
      buildParticle(root, typeElt, -1);
    }
  }

  private Vector<AST> findNodes(AST root, int tokenType) {
    Vector<AST> result = new Vector<AST>();
    collectNodes(root, tokenType, result);
    return result;
  }
  
  /**
   * Pre-order walk: a node is added before its descendants, so results follow the order of the
   * tree.
   */
  private void collectNodes(AST node, int tokenType, Vector<AST> result) {
    if (node.getType() == tokenType) {
      result.addElement(node);
    }
    if (node.getFirstChild() != null) {
      for (AST child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
        collectNodes(child, tokenType, result);
      }
    }
  }
  
  private void buildParticle(AST node, Element declaration, int parentType) throws Exception {
    Element particle;
    int nodeType = node.getType();
    switch (nodeType) {
      case 13 : {
        // A type-13 node directly under another type-13 node reuses the outer sequence, so nested
        // sequences flatten into one; choices (8) are treated the same way.
        if (parentType == 13) {
          particle = declaration;
        }
        else {
          particle = createElement ("sequence");
          declaration.appendChild(particle);
        }
        break;
      }
      case 10 : {
        particle = declaration;
        break;
      }
      case 8 : {
        if (parentType == 8) {
          particle = declaration;
        }
        else {
          particle = createElement ("choice");
          declaration.appendChild(particle);
        }
        break;
      }
      case 11: {
        // nested occurrence markers collapse to "zero or more"
        particle = declaration;
        // Example: a type-11 node under a type-12 node, with element child a, passes type 10 to
        // its children, so a gets minOccurs 0 and maxOccurs unbounded; a type-11 node under
        // another type-11 node keeps its type.
        if ( (parentType == 12) || (parentType == 10)) {
          nodeType = 10;
        }
        break;
      }
      case 12: {
        particle = declaration;
        if ( (parentType == 11) || (parentType == 10)) {
          nodeType = 10;
        }
        break;
      }
      case 14: {
        Element eltElt = createElement("element");
        declaration.appendChild(eltElt);
        createAttribute(eltElt, "ref", node.getText());
        particle = eltElt;
        break;
      }
      default: {
        // Elements appended before the throw stay in the declaration.
        throw new Exception(node.getText());
      }
    }
    // A node that passes its parent's particle through (10, 11 or 12, or the complexType at the
    // top) gives it no occurrence attributes: ((a?)*,d) is (a*,d), not (a*,d)*.
    if (particle != declaration) {
      if (parentType == 10) {
        createAttribute(particle, "minOccurs", "0");
        createAttribute(particle, "maxOccurs", "unbounded");
      }
      if (parentType == 12) {
        createAttribute(particle, "maxOccurs", "unbounded");
      }
      if (parentType == 11) {
        createAttribute(particle, "minOccurs", "0");
      }
    }
    // Children see this node's possibly rewritten type, which is how the collapse above reaches
    // them.
    if (node.getFirstChild() != null) {
      for (AST child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
        buildParticle(child, particle, nodeType);
      }
    }    
  }
  
  private Attr createAttribute(Element elt, String qualifiedName, String value) {
    Attr attribute = dtdDocument.newAttributeNS("http://www.w3.org/2001/XMLSchema", qualifiedName);
    attribute.setValue(value);
    // setAttributeNodeNS replaces any attribute with the same namespace and local name already on
    // elt.
    elt.setAttributeNodeNS(attribute);
    return attribute;
  }

  private Element createElement(String qualifiedName) {
    return dtdDocument.createElementNodeNS("http://www.w3.org/2001/XMLSchema", qualifiedName);
  }
  
}
