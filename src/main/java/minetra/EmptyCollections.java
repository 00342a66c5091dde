/*
 * Returns generically typed versions of the shared immutable empty set, list and map from
 * java.util.Collections through unchecked conversions of their raw constants; emptyIterator is the
 * iterator of that empty set.
 */
package minetra;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Typed access to the shared empty collections.
 */
public class EmptyCollections {

   /**
    * @return an empty Set
    */
   public static<T> Set<T> emptySet() {
     return Collections.EMPTY_SET;
   }
   
   public static<T> List<T> emptyList() {
       return Collections.EMPTY_LIST;
   }
   
   public static<K, V> Map<K, V> emptyMap() {
	   return Collections.EMPTY_MAP;
   }
   
   public static<T> Iterator<T> emptyIterator() {
      return EmptyCollections.<T>emptySet().iterator();
   }
}
