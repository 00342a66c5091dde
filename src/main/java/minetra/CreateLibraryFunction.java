/*
 * Implements a one-argument query function that queues a library-creation step instead of creating
 * anything while the query is evaluated. The queued step and any caller needing lookup share one
 * static path walker. The walker starts from the context library, or from the database root when
 * the path begins with "/", and follows slash-separated steps. With create set, it makes each
 * missing library along the way; without it, a missing step throws.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.util.StringTokenizer;

/**
 * The minetra:create-library(uri) function
 */
public class CreateLibraryFunction extends Function {
	public SequenceResult combine(QueryContext context, SequenceResult[] res) {
		LibraryImpl from;
		// A context node of type 201 is itself cast to LibraryImpl and used as the start; any
		// other node starts from its library node.
		if (context.getContextNode().getNodeType() == 201) {
			from = (LibraryImpl) context.getContextNode();
		} else {
			from = context.getContextNode().getLibraryNode();
		}
		XPathValue pathVal = res[0].nextValue();
		// Reading a second value enforces exactly one item: an empty sequence leaves pathVal null,
		// and a second item makes the second read non-null.
		if (res[0].nextValue() != null || pathVal == null) {
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
					"Path argument to minetra:create-library() must be exactly one item.");
		} else {
			// The library only appears when the queued modification executes; the function itself
			// returns a single null value.
			context.addModification(new CreateLibraryModification(from, pathVal
					.asString()));
			return new SingleValueResult(null);
		}
	}

	class CreateLibraryModification implements Executable {
		private final LibraryImpl library;

		private final String path;

		public CreateLibraryModification(LibraryImpl from, String path) {
			this.library = from;
			this.path = path;
		}

		public void execute() {
			CreateLibraryFunction.getOrCreateLibrary(library, path, true);
		}
	}

	/**
	 * Example "a/../b" from L: "a" is found or created under L, ".." climbs back to L, then "b" is
	 * resolved under L and returned. Empty segments from "//" never reach the loop because
	 * StringTokenizer drops them.
	 */
	public static LibraryImpl getOrCreateLibrary(LibraryImpl from, String path,
			boolean create) {

		StringTokenizer tok = new StringTokenizer(path, "/");
		LibraryImpl parent = from;
		if (path.startsWith("/")) {
			parent = (LibraryImpl) from.getDatabase().getRoot();
		}
		AbstractLibraryNode sub = null;
		while (tok.hasMoreTokens()) {
			String nxt = tok.nextToken();
			if ("..".equals(nxt)) {
				parent = parent.getLibraryNode();
				if (parent == null) {
					throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
							"A URI step while creating/retrieving a library exceeded the root library!");
				}
				sub = parent;
				continue;
			} else if (".".equals(nxt)) {
				continue;
			}
			sub = parent.findChildByName(nxt);
			if (sub == null) {
				if (!create) {
					throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
							"Library does not exist: " + path);
				}
				sub = parent.createChildLibrary();
				sub.setName(nxt);
				parent.appendChild(sub);
				parent = (LibraryImpl) sub;
				continue;
			} else if (sub.getNodeType() != 201) {
				throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
						"A URI step while creating a library did not lead to a library: "
								+ nxt);
			}
			parent = (LibraryImpl) sub;
		}
		return parent;
	}

	public boolean acceptsArgCount(int argc) {
		return (argc == 1);
	}

	public SequenceTypeInfo getSignature() {
		return SequenceTypeInfo.ANY;
	}

}
