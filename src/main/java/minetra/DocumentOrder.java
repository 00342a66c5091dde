package minetra;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 *  Compare two nodes wrt document order
 */
public final class DocumentOrder {
  /**
  Orders two library children by their numeric ids.
  */
  private static int compareIds(MinetraLibraryChildIf n1, MinetraLibraryChildIf n2) {
    // Returns 0 only for the same top.
    AbstractNodeDocument na = ((AbstractNodeDocument)n1);
    AbstractNodeDocument nb = ((AbstractNodeDocument)n2);
    long ida=na.getNumericId(),idb=nb.getNumericId();
    // temporary documents all have id 0: two of them are told apart by their session-unique page
    if (ida==idb && !na.equals(nb)) {
      ida=na.getPageId();
      idb=nb.getPageId();
    }
    if (ida!=idb) {
      if(ida<idb){
        return -1;
      }
      return 1;
    } else {
      return 0;
    }
  }

  private static int compareAncestry(MinetraLibraryChildIf n1, MinetraLibraryChildIf n2) {
    final MinetraLibraryChildIf on1 = n1;
    final MinetraLibraryChildIf on2 = n2;
   // Climbs both library chains together. When one chain tops out first, the other start node is
   // lifted by the remaining depth, so both restart at equal depth. Nodes under the same library
   // are ordered by that library, and two tops are ordered by numeric id.
   for(;;) {
      MinetraLibraryChildIf pa = n1.getOwnerLibrary();
      MinetraLibraryChildIf pb = n2.getOwnerLibrary();
      if (pa==null) {
        if (pb==null)
          return compareIds(n1,n2);
       n1    = on1;
            n2     = on2;
        do {
          n2 = n2.getOwnerLibrary();
          pb = pb.getOwnerLibrary();
        } while (pb!=null);
      } else if (pb==null) {
       n1     = on1;
            n2     = on2;
        do {
          n1 = n1.getOwnerLibrary();
          pa = pa.getOwnerLibrary();
        } while (pa!=null);
      } else if (pa.equals(pb))
        return ((LibraryImpl) pa).compareNodeOrder((DomNode) n1,(DomNode)n2);
      else {
        n1 = pa;
        n2 = pb;
      }
    }
  }

  private static int compareNodeIds(Node n1, Node n2) {
    // This never returns 0, and equal sequence numbers give 1. compare returns 0 for identical
    // values before any path reaches here.
    long ida=((DomNode) n1).getSequenceNumber(),idb=((DomNode) n2).getSequenceNumber();
    if(ida<idb){
      return -1;
    }
    return 1;
  }

  private static int compareNodeOrder(Node n1, Node n2) {
    Node cn1 = n1;
    Node cn2 = n2;
    Node pa;
    Node pb;
    
loop:
    for(;;) {
      pa = cn1.getParentNode();
      pb = cn2.getParentNode();
      if (pa==null) {
    if (pb==null){
          return compareNodeIds(cn1,cn2);
    }
          // n2 is lifted one level per remaining level of cn2, so it ends at the same depth as n1.
          do {
        if (pb.equals(n1)){
          return -1;
        }
              n2=n2.getParentNode();
        cn2=pb;
        pb = cn2.getParentNode();
      } while (pb!=null);
      } else if (pb==null) {
         do {
       if (pa.equals(n2))
              return 1;
             n1=n1.getParentNode();
       cn1=pa;
         pa=cn1.getParentNode();
     } while (pa!=null);
      } else if (pb.equals(n1)){
        return -1;
      } else if (pa.equals(n2)){
        return 1;
      } else if (pa.equals(pb)){
        break loop;
      } else {
        cn1 = pa;
            cn2 = pb;
        continue;
      }

      // both sides have reached a root
      if (!cn1.equals(cn2))
        return compareNodeIds(cn1,cn2);
      // same root: walk up from equal depths until the parents meet
      cn1 = n1;
      cn2 = n2;
      for(;;) {
        pa = cn1.getParentNode();
        pb = cn2.getParentNode();
        if (pa.equals(pb)){
          break;
        }
        cn1 = pa;
        cn2 = pb;
      }
      break;
    }

    // cn1 and cn2 are siblings: scan forward from both of them
    pa = cn1;
    pb = cn2;
    // Scanning forward from both siblings in turn stops after about the distance between them. If
    // a node's siblings run out first, that node is the later one.
    do {
      pa = pa.getNextSibling();
      if (pa==null){
        return 1;
      }
      if (pa.equals(cn2)){
        return -1;
      }
      pb = pb.getNextSibling();
      if (pb==null){
        return -1;
      }
    } while (!pb.equals(cn1));
    return 1;
  }

  private static int compareInDocument(Document doc, Node a, Node b) {
    final MinetraDocument minetraDoc = (MinetraDocument)doc; 
    // Documents without tree order are ordered by node sequence number.
    if (minetraDoc.usesTreeOrder()) {
      return compareNodeOrder(a,b);
    } else
     return compareNodeIds(a,b);
  }

  private static int compareAttributes(Node ownera, Node n1, Node n2) {
    // we want to be document ordered
    NamedNodeMap nodes = ownera.getAttributes();
    int len = nodes.getLength();
    // Attributes follow their position in the owner's attribute map. If neither is found there,
    // the order falls back to sequence numbers.
    for(int i=0;i<len;i++) {
      Node n = nodes.item(i);
      if (n.equals(n1)) return -1;
      if (n.equals(n2)) return 1;
    }
    return compareNodeIds(n1,n2);
  }

  /**
  Compare the document order of two nodes.
  If the nodes are from the same document, the document order is returned.
  Otherwise they are ordered through the libraries that contain them.

  @return -1 if first is smaller in document order than second
      1 if second is smaller in document order than first
      0 if first is the same node as second
  */
  public static int compare(XPathValue a, XPathValue b) {
    // we expect most of the time nodes to be different..
    if (a.equals(b)) return 0;

    final Node n1 = a.asInternalNode();
    final Node n2 = b.asInternalNode();
    final Document doca = n1.getOwnerDocument();
    final Document docb = n2.getOwnerDocument();
    if (doca==null) {
      // n1 is not inside a document
      if (docb==null) {
       return compareAncestry((MinetraLibraryChildIf)a,(MinetraLibraryChildIf)b);
      } else if (docb.equals(a)) {
        return -1; //n2 is inside the first node
      } else {
       return compareAncestry((MinetraLibraryChildIf)a,(MinetraLibraryChildIf)docb);
      }
    } else if (docb==null) {
      // n2 is not inside a document
      if (doca.equals(b)) {
        return 1; //n1 is inside the second node
      } else {
       return compareAncestry((MinetraLibraryChildIf)doca,(MinetraLibraryChildIf)b);
      }
    } else if (!doca.equals(docb)) {
      // n1 and n2 are in different documents
     return compareAncestry((MinetraLibraryChildIf)doca,(MinetraLibraryChildIf)docb);
    } else if (n1.getNodeType()==Node.ATTRIBUTE_NODE){

      Node ownera = ((Attr)n1).getOwnerElement();
      if (n2.getNodeType()==Node.ATTRIBUTE_NODE){
        Node ownerb = ((Attr)n2).getOwnerElement();
        if (ownera==null) {
          if (ownerb==null)
           return compareNodeIds(n1,n2);
          return 1;
        }
        else if (ownerb==null)
         return -1;
        else if (ownerb.equals(ownera))
         return compareAttributes(ownera,n1,n2);
        else
        return  compareInDocument(doca,ownera,ownerb);
      } else {
        if (ownera==null || ownera.equals(n2)) // attr > it owner!
       return 1;
        else
       return compareInDocument(doca,ownera,n2);
      }
    } else if (n2.getNodeType() == Node.ATTRIBUTE_NODE){
      Node ownerb = ((Attr)n2).getOwnerElement();
      if (ownerb==null || ownerb.equals(n1)) // n1 > attr
       return -1;
      else
       return compareInDocument(doca,n1,ownerb);

    } else {
     return compareInDocument(doca,n1,n2);
    }
  }

}
