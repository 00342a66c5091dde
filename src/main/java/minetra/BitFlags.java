/*
 * Static bit-mask helpers; hasFlags needs every queried bit set, so a zero query always passes.
 */
package minetra;

public class BitFlags {
	public static final boolean hasFlags(int set, int queryset) {
		return (set & queryset) == queryset;
	}

	public static final int removeFlags(int set, int updateset) {
		return set & (~updateset);
	}

	public static final int addFlags(int set, int updateset) {
		return set | updateset;
	}

}
