/*
 * Collects XPathValues as a set ordered by DocumentOrder.compare and hands them back smallest
 * first. Each insert, and each lookup that finds a duplicate, splays the touched node to the root.
 * removeFirst rotates the leftmost node to the top and takes it out. size counts the distinct
 * values added.
 */
package minetra;

public final class SplayTree {
	private TreeNode root;
	private int size;

	/**
	 * Moves node, a child of par, up to the root. It does one rotation when par is the root;
	 * otherwise it does a zig-zig or zig-zag step with grand, reattaches node under greatGrand and
	 * repeats. It never assigns node.parent, so callers pass par explicitly and node.parent must
	 * already be null.
	 */
	private void splay(TreeNode node, TreeNode par) {
		while (true) {
			TreeNode grand = par.parent;
			par.parent = node;
			if (grand == null) {
				final TreeNode t;
				if (par.left == node) {
					t = node.right;
					par.left = t;
					node.right = par;
				} else {
					t = node.left;
					par.right = t;
					node.left = par;
				}
				if (t != null) {
					t.parent = par;
				}
				break;
			} else {
				final TreeNode t1;
				final TreeNode t2;
				TreeNode greatGrand = grand.parent;
				if (par.left == node) {
					t1 = node.right;
					par.left = t1;
					node.right = par;
					if (grand.left == par) {
						t2 = par.right;
						grand.left = t2;
						par.right = grand;
						grand.parent = par;
					} else {
						t2 = node.left;
						grand.right = t2;
						node.left = grand;
						grand.parent = node;
					}
				} else {
					t1 = node.left;
					par.right = t1;
					node.left = par;
					if (grand.left == par) {
						t2 = node.right;
						grand.left = t2;
						node.right = grand;
						grand.parent = node;
					} else {
						t2 = par.left;
						grand.right = t2;
						par.left = grand;
						grand.parent = par;
					}
				}
				if (t1 != null) {
					t1.parent = par;
				}
				if (t2 != null) {
					t2.parent = grand;
				}
				if (greatGrand == null) {
					break;
				}
				if (greatGrand.left == grand) {
					greatGrand.left = node;
				} else {
					greatGrand.right = node;
				}
				par = greatGrand;
			}
		}
		this.root = node;
	}

	private boolean insert(final XPathValue value) {
		TreeNode t = root;
		if (t == null) {
			root = new TreeNode(value);
			return true;
		} else {
			while (true) {
				final int cmp = DocumentOrder.compare(t.value, value);
				if (cmp < 0) {
					if (t.right == null) {
						t.right = new TreeNode(value);
						splay(t.right, t);
						return true;
					}
					t = t.right;
				} else if (cmp > 0) {
					if (t.left == null) {
						t.left = new TreeNode(value);
						splay(t.left, t);
						return true;
					}
					t = t.left;
				} else {
					// An equal value is not stored again. Its node is detached from its parent
					// link and splayed to the root, and returning false leaves size unchanged.
					break;
				}
			}
			final TreeNode p = t.parent;
			if (p != null) {
				t.parent = null;
				splay(t, p);
			}
			return false;
		}
	}

	public void add(final XPathValue value) {
		if (insert(value)) {
			size++;
		}
	}

	/**
	 * Right-rotates along the left spine until the top node has no left child. Example: C with
	 * left child B, and B with left child A, ends with A on top, B as A's right child and C as B's
	 * right child.
	 */
	private TreeNode flattenLeft(TreeNode top) {
		TreeNode left;
		while ((left = top.left) != null) {
			top.left = left.right;
			if (top.left != null) {
				top.left.parent = top;
			}
			left.right = top;
			top.parent = left;
			left.parent = null;
			top = left;
		}
		return top;
	}

	public XPathValue removeFirst() {
		TreeNode top = root;

		if (top == null) {
			return null;
		} else {
			top = flattenLeft(top);
			root = top.right;
			if (root != null) {
				root.parent = null;
			}
			return top.value;
		}
	}

	private static final class TreeNode {
		public XPathValue value;
		public TreeNode left;
		public TreeNode right;
		public TreeNode parent;

		public TreeNode(final XPathValue v) {
			value = v;
		}
	}
}
