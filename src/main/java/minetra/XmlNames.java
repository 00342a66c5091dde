package minetra;

import org.apache.xerces.util.XML11Char;
import org.apache.xerces.util.XMLChar;

public class XmlNames
{
  private XmlNames()
  {
  }
      
  public static boolean isValidName(String name, boolean version10)
  {
    // version10 selects the XML 1.0 rules; false selects XML 1.1.
    return version10 ? XMLChar.isValidName(name) : XML11Char.isXML11ValidName(name);
  }

  public static boolean isValidQName(String name, boolean version10)
  {
    int colon1 = name.indexOf(':');
    // At most one colon, and never first or last. "a:b" passes this test; ":b", "a:" and "a:b:c"
    // fail. The whole name must still pass the name rules, and the local part those of an NCName.
    if(colon1 != -1 && (colon1 == 0 || colon1 == name.length() - 1 || name.indexOf(':',colon1 + 1) != -1)) {
      return false;
    }
    return isValidName(name, version10) && isValidNCName(name.substring(colon1 + 1), version10);
  }

  public static boolean isValidNmtoken(String name, boolean version10)
  {
    return version10 ? XMLChar.isValidNmtoken(name) : XML11Char.isXML11ValidNmtoken(name);
  }

  public static boolean isValidNCName(String name, boolean version10)
  {
    return version10 ? XMLChar.isValidNCName(name) : XML11Char.isXML11ValidNCName(name);
  }

  /**
   * Whether the prefix is made of name characters of the given XML version ("1.1" selects the
   * XML 1.1 rules); a colon in it is left for the caller's namespace check.
   */
  public static boolean isValidPrefix(String prefix, String xmlVersion)
  {
    return isValidName(prefix, !"1.1".equals(xmlVersion));
  }
}
