/*
 * Empty class, used in BTree only as the parameter type of one SplitInfo constructor.
 */
package minetra;

public class BTree$1 {
}
