/*
 * Holds a schema type system built once, during class initialization, by reflectively constructing
 * the XMLBeans implementation class with this holder class as the constructor argument.
 */
package schemaorg_apache_xmlbeans.system.s7E85B84BADE51E1921F8372A47648BFB;

import org.apache.xmlbeans.SchemaTypeSystem;

/** A utility class.
 */
public class TypeSystemHolder
{
  // Cannot even instantiate this class
  private TypeSystemHolder() { }

  public static final SchemaTypeSystem typeSystem =
     loadTypeSystem();

  private static final SchemaTypeSystem loadTypeSystem() {
    try {
      // The implementation is loaded through this holder's class loader; the cached Class fields
      // are filled on first use by the conditional expressions.
      return (SchemaTypeSystem)Class.forName("org.apache.xmlbeans.impl.schema.SchemaTypeSystemImpl", true,
        (holderClass == null ? (holderClass = loadClass("schemaorg_apache_xmlbeans.system.s7E85B84BADE51E1921F8372A47648BFB.TypeSystemHolder")) : holderClass).getClassLoader()
      ).getConstructor(classClass == null ? (classClass = loadClass("java.lang.Class")) : classClass).newInstance(holderClass == null ? (holderClass = loadClass("schemaorg_apache_xmlbeans.system.s7E85B84BADE51E1921F8372A47648BFB.TypeSystemHolder")) : holderClass);
    }
    catch (ClassNotFoundException e) {
      throw new RuntimeException("Cannot load org.apache.xmlbeans.impl.SchemaTypeSystemImpl: make sure xbean.jar is on the classpath.", e);
    }
    catch (Exception e) {
      throw new RuntimeException("Could not instantiate SchemaTypeSystemImpl (" + e.toString() + "): is the version of xbean.jar correct?", e);
    }
  }

  /**
   * These fields have no initializers, so values assigned during loadTypeSystem, which runs
   * earlier in class initialization, are not reset afterwards.
   */
  private static Class holderClass;

  private static Class classClass;

  public static Class loadClass(final String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      // A missing class becomes a NoClassDefFoundError that keeps the original exception as its
      // cause.
      throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(ex);
    }
  }
}
