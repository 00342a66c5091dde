/*
 * Base for a sequence of exactly one value: valueAt(0) computes it through evaluateValue on each
 * call, other positions give null, and copy relies on Object.clone.
 */
package minetra;

import com.minetra.error.MinetraException;

public abstract class AbstractValueExpression implements Sequence {

	public XPathValue valueAt(int pos) {
		if (pos == 0) 
			return evaluateValue();
		return null;
	}

	public LibraryImpl getLibrary() {
		return null;
	}

	public int getFlags() {
		return 15;
	}

	public Sequence copy() {
		Sequence clone = null;
		try {
			clone = (Sequence) this.clone();
		} catch (CloneNotSupportedException csne) {
			throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR);
		}
		return clone;
	}

	public abstract XPathValue evaluateValue();
}
