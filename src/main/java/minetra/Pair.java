/*
 * Mutable holder for two values; both fields are public and can be reassigned.
 */
package minetra;

public class Pair<U, V> {

  public U first;
  public V second;

  public Pair(U first, V second) {
    this.first = first;
    this.second = second;
  }
  
}
