/*
 * Base for character-data DOM nodes whose links and text live in page storage, reached through
 * abstract read and link methods that subclasses supply. The DOM getters and setters delegate to
 * those methods. Append, insert, delete and replace each build a new string from the current value
 * and route it through setNodeValue. That method checks writability, wraps the change in begin and
 * end update, and detaches and reattaches the indexed node so the indexes match the new text.
 */
package minetra;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public abstract class SlotBase extends DomNode implements CharacterData {

  public SlotBase(PageHandle page, int ix) {
    super(page, ix);
  }

  public abstract void setRawValue(String newValue);

  public abstract MinetraDocument getOwnerDoc();

  public MinetraDocument getOwnerMinetraDocument() {
    return getOwnerDoc();
  }

  public abstract void linkParent(DomNode newParent);
  public abstract void linkNext(DomNode newNext);
  public abstract void linkPrevious(DomNode newPrevious);
  public abstract DomNode readParent();
  public abstract DomNode readNext();
  public abstract DomNode readPrevious();
  public abstract String readValue();

  public DomNode getParentLink() {
    return readParent();
  }

  public void attachParent(DomNode newParent) {
    linkParent(newParent);
  }

  public DomNode getNextLink() {
    return readNext();
  }

  public void attachNext(DomNode newNext) {
    linkNext(newNext);
  }

  public DomNode getPreviousLink() {
    return readPrevious();
  }

  public void attachPrevious(DomNode newPrevious) {
    linkPrevious(newPrevious);
  }

  public String getNodeValue() {
    return readValue();
  }

  public String getData() {
    return getNodeValue();
  }

  public void setData(String data) throws DOMException {
    setNodeValue(data);
  }

  public int getLength() {
    return getNodeValue().length();
  }

  /**
   * A range running past the end is clamped: on "hello", offset 3 with count 10 gives "lo". When
   * substring rejects the indexes, for example offset 1 with count -1, the error becomes
   * INDEX_SIZE_ERR.
   */
  public String substringData(int offset, int count) throws DOMException {
    String oldString = getNodeValue();
    String subString;
    try {
      if(offset + count > oldString.length()) {
        subString = oldString.substring(offset);
      } else {
        subString = oldString.substring(offset, offset + count);
      }
      return subString;
    }
    catch(Exception e) {
      throw new MinetraDomException(DOMException.INDEX_SIZE_ERR, "substringData, index size error");
    }
  }

  /**
   * removeRange("hello", 1, 2) gives "h" + "lo" = "hlo". A count reaching past the end truncates
   * at offset, so ("hello", 3, 10) gives "hel". A negative count, an offset beyond the length or a
   * negative offset all end in INDEX_SIZE_ERR.
   */
  public static String removeRange(String oldString,
                                   int offset,
                                   int count) throws DOMException {
    String newString = null;
    int oldLength = oldString.length();
    try {
      if(count < 0 || offset > oldLength) {
        throw new MinetraDomException(DOMException.INDEX_SIZE_ERR, "deleteData, index size error");
      }
      if(offset + count > oldLength) {
        newString = oldString.substring(0, offset);
      } else {
        newString = oldString.substring(0, offset).concat(oldString.substring(offset + count));
      }
      return newString;
    } catch(Exception e) {
      throw new MinetraDomException(DOMException.INDEX_SIZE_ERR, "deleteData, index size error");
    }
  }

  /**
   * insertText("hello", "XY", 2) gives "heXYllo". An offset outside 0 to length raises
   * INDEX_SIZE_ERR.
   */
  public static String insertText(String oldString, String arg, int offset) {
    try
    { // insertData
      return oldString.substring(0, offset).concat(arg).concat(oldString.substring(offset));
    } catch(Exception e) {
      throw new MinetraDomException(DOMException.INDEX_SIZE_ERR, "insertData, index size error");
    }
  }

  /**
   * A null argument is a no-op, as it is in insertData.
   */
  public void appendData(String arg) throws DOMException {
    if(arg != null) {
      setNodeValue(getNodeValue().concat(arg));
    }
  }

  public void insertData(int offset, String arg) throws DOMException {
    if(arg != null) {
      String oldString = getNodeValue();
      String newString = insertText(oldString, arg, offset);
      setNodeValue(newString);
    }
  }

  public void deleteData(int offset, int count) throws DOMException {
    String oldString = getNodeValue();
    String newString = removeRange(oldString, offset, count);
    setNodeValue(newString);
  }

  /**
   * Deletes, then inserts at the same offset: replaceData(1, 3, "EY") on "hello" gives "ho" and
   * then "hEYo". Each step goes through setNodeValue, so the indexes are refreshed twice.
   */
  public void replaceData(int offset, int count, String arg) throws DOMException {
    deleteData(offset, count);
    insertData(offset, arg);
  }

  /**
   * The index node is detached before setRawValue and reattached after it, so its entries are
   * rebuilt from the new text. When findIndexNode returns null, the indexes are left untouched.
   */
  public void setNodeValue(String nodeValue) {
    checkWritable();
    beginUpdate();
    MinetraDocument indexTarget = getOwnerMinetraDocument();
    DomNode indexModificationNode = findIndexNode(getContextNode());
    if(indexModificationNode != null) {
      indexTarget.detachNode(indexModificationNode);
    }
    setRawValue(nodeValue);
    if(indexModificationNode != null) {
      indexTarget.attachNode(indexModificationNode);
    }
    endUpdate();
  }

  /**
   * Only space, tab, CR and LF count as whitespace, and an empty value returns true.
   */
  public boolean isWhitespace() {
    String value = getNodeValue();

    for(int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if(c != ' ' && c != '\t' && c != '\r' && c != '\n') {
        return false;
      }
    }
    return true;
  }

  public DomNode getNextSibling() {
    return getNextLink();
  }

  public DomNode getPreviousSibling() {
    return getPreviousLink();
  }

}
