package minetra;

import com.minetra.error.MinetraException;

import java.util.List;

/**
 * A sequence holding a list of values, a library and a properties value.
 */
public final class Binding implements Sequence {
  
  /** The contents of this binding. */
  private List<XPathValue> contents;
  
  /** The values props. */
  private int properties;
  
  /** The library. */
  private LibraryImpl library;

  /**
   * Sets the contents of this binding.
   */
  public void setContents(List<XPathValue> contents) {
    // The list is stored as given, not copied, so later changes by the caller show through.
    this.contents = contents;
  }
  
  /**
   * Sets the contents, under the name GroupByExpression uses.
   */
  public void setValues(List<XPathValue> contents) {
    setContents(contents);
  }

  /**
   * Gets the value at the given index, or null if the index is out of range.
   */
  public XPathValue valueAt(int index) {
    // A negative index is not caught here and reaches List.get, which throws.
    if (index < this.contents.size()) {
      return this.contents.get(index);
    }
    return null;
  }

  /**
   * Sets the library.
   */
  public void setLibrary(LibraryImpl library) {
    this.library = library;
  }
  
  /**
   * Gets the library.
   */
  public LibraryImpl getLibrary() {
    return this.library;
  }
    
  /**
   * Sets the values props.
   */
  public void setProperties(int properties) {
    this.properties = properties;
  }
  
  /**
   * Gets the values props.
   */
  public int getFlags() {
    return this.properties;
  }

  /**
   * Returns a clone of this binding.
   */
  public Sequence copy() {
    Sequence clone = null;
    try {
      // Object.clone makes a shallow copy, so the clone shares the contents list and the library.
      clone = (Sequence) clone();
      return clone;
    }
    catch (CloneNotSupportedException csne) {
      // A clone failure surfaces as MinetraException 3900 instead of the checked exception.
      throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR);
    }
  }
  
}
