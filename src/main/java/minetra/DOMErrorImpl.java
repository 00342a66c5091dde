package minetra;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMLocator;
import org.w3c.dom.Node;

/**
 * Implementation of the org.w3c.dom.DOMError interface.
 */
public class DOMErrorImpl implements DOMError
{

  /**
   * The default is warning, and reset restores it.
   */
  private short severity = DOMError.SEVERITY_WARNING;
  private DOMLocator location;
  private String message;
  private Object relatedException;
  private String type;
  private Object relatedData;
  /**
   * reset does not clear this flag, so a reused object stays handled once markHandled was called.
   */
  private boolean handled = false;

  /**
   * Empty constructor, for reuse of the DOMError object
   */
  public DOMErrorImpl()
  {
  }

  /**
   * Constructor method for convenience.
   */
  public DOMErrorImpl(short severity,
                      String message,
                      String type,
                      Exception relatedException,
                      Object relatedData,
                      DomLocatorImpl location)
  {
    this.severity = severity;
    this.type = type;
    this.message = message;
    this.relatedException = relatedException;
    this.relatedData = relatedData;
    this.location = location;
  }

  /**
   * Set the related node in the contained DOMLocator implementation.
   */
  public void setLocationNode(Node node)
  {
    ((DomLocatorImpl) location).setRelatedNode(node);
  }

  /**
   * @see org.w3c.dom.DOMError#getSeverity()
   */
  public short getSeverity()
  {
    return severity;
  }

  /**
   * @see org.w3c.dom.DOMError#getType()
   */
  public String getType()
  {
    return type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  /**
   * @see org.w3c.dom.DOMError#getMessage()
   */
  public String getMessage()
  {
    return message;
  }

  /**
   * @see org.w3c.dom.DOMError#getRelatedException()
   */
  public Object getRelatedException()
  {
    return relatedException;
  }

  /**
   * @see org.w3c.dom.DOMError#getLocation()
   */
  public DOMLocator getLocation()
  {
    return location;
  }

  /**
   * Resets the object to the default values, so the object can be reused.
   */
  public void reset()
  {
    severity = DOMError.SEVERITY_WARNING;
    type = null;
    message = null;
    relatedException = null;
    relatedData = null;
    // After reset, location is null, so setLocationNode fails until a location is set again.
    location = null;
  }

  public void setSeverity(short severity)
  {
    this.severity = severity;
  }

  /**
   * Any DOMLocator is accepted, but setLocationNode casts to DomLocatorImpl and fails on another
   * type or on null.
   */
  public void setLocation(DOMLocator location)
  {
    this.location = location;
  }

  public void setMessage(String message)
  {
    this.message = message;
  }

  public void setRelatedException(Object exception)
  {
    // Accepts any Object, while the constructor accepts only an Exception.
    this.relatedException = exception;
  }

  public void markHandled()
  {
    handled = true;
  }

  public boolean isHandled()
  {
    return handled;
  }

  public Object getRelatedData()
  {
    return relatedData;
  }
}
