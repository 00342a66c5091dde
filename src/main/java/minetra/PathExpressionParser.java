/*
 * Parses an index path expression by recursive descent into a tree of PathStep nodes joined by
 * four links: first child step, next sibling step, first child value and next sibling value. A
 * top-level location path must start with "/" and may be followed by one "<TYPE>" constant or a
 * "[...]" union of value paths. Alternatives in "(a|b)" become sibling steps. Each following "/"
 * step is attached below every leaf of the tree built so far. After parsing, self steps and
 * attribute placement are validated, and any violation throws MinetraException with
 * INVALID_PARAMETER.
 */
package minetra;

import com.ibm.icu.text.UTF16;
import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;

import java.lang.reflect.Field;

public final class PathExpressionParser {
	private final String text;

	/**
	 * Index of the next unread character in text; it only moves through advance(), which peek()
	 * also calls to skip spaces.
	 */
	private int position;

	private final NodeFactory<PathStep> stepFactory;

	public PathExpressionParser(String input) {
		this.stepFactory = PathStep.PATH_FACTORY;
		this.text = input;
	}

	/**
	 * Returns -1 past the end. Every ' ' is skipped wherever peek() is reached, including between
	 * name characters read through next().
	 */
	private int peek() {
		for (;;) {
			int ch;
			if (position < text.length()) {
				ch = text.charAt(position);
			} else {
				ch = -1;
			}
			if (ch == ' ') {
				advance();
			} else {
				return ch;
			}
		}
	}

	private void advance() {
		position++;
	}

	private boolean accept(int expected) {
		boolean result = (peek() == expected);
		if (result) {
			advance();
		}
		return result;
	}

	/**
	 * Consumes the current character and returns the next non-space one without consuming it.
	 */
	private int next() {
		advance();
		return peek();
	}

	/**
	 * Always throws, so the break statements after fail() calls are never reached. The reported
	 * position is taken after spaces have been skipped.
	 */
	private void fail() {
		int ch = peek();
		String message;
		if (ch == -1) {
			message = (new StringBuffer()).append(
					"Unexpected end of input in \"").append(text)
					.append('\"').toString();
		} else {
			message = (new StringBuffer()).append(
					"Unexpected character '").append((char) ch).append(
					"' at position ").append(position).append(" in \"")
					.append(text).append('\"').toString();
		}
		throw new MinetraException(MinetraException.INVALID_PARAMETER, message);
	}

	/**
	 * The top-level path is parsed with implicitChild false, so it must begin with "/". Unlike
	 * nested predicates, a top-level "[...]" may hold a single alternative.
	 */
	public PathStep parse() {
		PathStep root = parseLocationPath(false);
		// A top-level self step with no child, as in "/.", is rejected. The check recurses only
		// into the children of self steps.
		checkIndexSteps(root);
		switch (peek()) {
		case -1:
			break;

		case '<':
			int type = parseTypeConstant();
			root.setType(type);
			break;

		case '[':
			PathStep predicate = parseUnion(false);
			// Every step of the root tree, through children and siblings, gets the same predicate
			// as its first child value.
			linkFirstChildValues(root, predicate);
			break;

		default:
			fail();
			break;
		}
		if (peek() != -1) {
			fail();
		}
		validatePath(root, true);
		return root;
	}

	/**
	 * Sets the value on spec, on every sibling after it and on all descendants reached through
	 * child steps.
	 */
	private void linkFirstChildValues(PathStep spec, PathStep firstChildValue) {
		while (spec != null) {
			spec.setFirstChildValue(firstChildValue);
			linkFirstChildValues(spec.getFirstChildStep(), firstChildValue);
			spec = spec.getNextSiblingStep();
		}
	}

	private void checkIndexSteps(PathStep root) {
		for (PathStep step = root; step != null; step = step.getNextSiblingStep()) {
			if (step.isSelfAxis()) {
				PathStep child = step.getFirstChildStep();
				if (child == null) {
					throw new MinetraException(MinetraException.INVALID_PARAMETER,
							"Cannot index document node");
				}
				checkIndexSteps(child);
			}
		}
	}

	private void validatePath(PathStep path, boolean rootPath) {
		while (path != null) {
			checkAttributePlacement(path, rootPath);
			validatePath(path.getFirstChildValue(), false);
			path = path.getNextSiblingValue();
		}
	}

	private void checkAttributePlacement(PathStep spec, boolean rootPath) {
		while (spec != null) {
			if (spec.isAttribute()
					&& (rootPath || spec.getFirstChildStep() != null || spec
							.getFirstChildValue() != null)) {
				throw new MinetraException(MinetraException.INVALID_PARAMETER,
						"Attributes can only occur at end of value");
			}
			checkAttributePlacement(spec.getFirstChildStep(), rootPath);
			spec = spec.getNextSiblingStep();
		}
	}

	/**
	 * The first advance() consumes '['. With requireMultiple, a bracket after a nested step needs
	 * at least one '+', so "[b]" there fails.
	 */
	private PathStep parseUnion(boolean requireMultiple) {
		advance();
		PathStep path = parseStep();
		PathStep last = path;
		for (;;) {
			switch (peek()) {
			case ']':
				if (requireMultiple && last == path) {
					fail();
				}
				advance();
				return path;
			case '+':
				advance();
				PathStep next = parseStep();
				linkNextSiblingValues(last, next);
				last = next;
				break;
			default:
				fail();
				break;
			}
		}
	}

	/**
	 * Every step of the previous alternative's tree points at the next alternative, so each leaf
	 * can reach it.
	 */
	private void linkNextSiblingValues(PathStep spec, PathStep nextSiblingValue) {
		while (spec != null) {
			spec.setNextSiblingValue(nextSiblingValue);
			linkNextSiblingValues(spec.getFirstChildStep(), nextSiblingValue);
			spec = spec.getNextSiblingStep();
		}
	}

	private PathStep parseStep() {
		PathStep path = parseLocationPath(true);
		switch (peek()) {
		case '<':
			int type = parseTypeConstant();
			path.setType(type);
			break;

		case '[':
			PathStep predicate = parseUnion(true);
			linkFirstChildValues(path, predicate);
			break;
		}
		return path;
	}

	/**
	 * Keeps reading axis steps while '/' follows and grafts each one under the leaves of what was
	 * already parsed.
	 */
	private PathStep parseLocationPath(boolean implicitChild) {
		PathStep step = parseAxisStep(implicitChild);
		PathStep last = step;
		for (;;) {
			if (peek() != '/') {
				return step;
			}
			PathStep next = parseAxisStep(false);
			linkSteps(last, next);
			last = next;
		}
	}

	/**
	 * For "/(a|b)/c", a and b are siblings without children, so both receive the same c object as
	 * first child step.
	 */
	private void linkSteps(PathStep last, PathStep next) {
		for (;;) {
			PathStep child = last.getFirstChildStep();
			if (child == null) {
				last.setFirstChildStep(next);
			} else {
				linkSteps(child, next);
			}
			last = last.getNextSiblingStep();
			if (last == null) {
				break;
			}
		}
	}

	/**
	 * With implicitChild, a step may start bare ("name"), as "." (self), "./name" or ".//name".
	 * Otherwise it must start with "/" or "//", and "//" sets descendant.
	 */
	private PathStep parseAxisStep(boolean implicitChild) {
		boolean descendant = false;
		if (implicitChild) {
			if (accept('.')) {
				if (!accept('/')) {
					return selfStep(false);
				}
				descendant = accept('/');
			}
		} else {
			if (!accept('/')) {
				fail();
			}
			descendant = accept('/');
		}
		if (accept('.')) {
			return selfStep(descendant);
		}
		// A parenthesised group must hold at least two alternatives separated by '|'. With "//(",
		// each alternative is marked descendant.
		if (accept('(')) {
			PathStep first = parseLocationPath(true);
			if (descendant) {
				first.setDescendant(true);
			}
			if (!accept('|')) {
				fail();
			}
			PathStep last = first;
			do {
				PathStep next = parseLocationPath(true);
				if (descendant) {
					next.setDescendant(true);
				}
				last.setNextSiblingStep(next);
				last = next;
			} while (accept('|'));
			if (!accept(')')) {
				fail();
			}
			return first;
		}
		boolean attribute = accept('@');
		String uri;
		String localname;
		// "*" matches any name, so both uri and localname stay null.
		if (accept('*')) {
			uri = null;
			localname = null;
		} else {
			int ch = peek();
			// Braces hold a namespace URI in which entity references are decoded. End of input
			// inside the braces fails. After '}', ch already holds the first character of the
			// local name.
			if (ch == '{') {
				StringBuffer buf = new StringBuffer();
				uriLoop: for (;;) {
					ch = next();
					switch (ch) {
					case '&':
						buf.append(readEntityReference());
						break;

					case '}':
						ch = next();
						uri = buf.toString();
						break uriLoop;

					case -1:
						fail();
						break;

					default:
						buf.append((char) ch);
						break;
					}
				}
			} else {
				uri = null;
			}
			// Names start with an ASCII letter, ':', '_' or any character from 128 up. They
			// continue with those characters, digits, '-' or '.'.
			if (!isNameStartChar(ch)) {
				fail();
			}
			StringBuffer buf = new StringBuffer();
			for (;;) {
				buf.append((char) ch);
				ch = next();
				if (!isNameChar(ch)) {
					break;
				}
			}
			localname = buf.toString();
		}
		return stepFactory.create(descendant, false, attribute, false, null,
				null, null, null, 0, uri, localname);
	}

	private PathStep selfStep(boolean descendant) {
		return stepFactory.create(descendant, true, false, false, null, null,
				null, null, 0, null, null);
	}

	/**
	 * next() steps past '<'. Uppercase letters and '_' are read and given a "TYPE_" prefix, so
	 * "<ABC>" looks up the field TYPE_ABC. A closing '>' is required.
	 */
	private int parseTypeConstant() {
		int ch = next();
		if (!isConstantChar(ch)) {
			fail();
		}
		StringBuffer buf = new StringBuffer("TYPE_");
		for (;;) {
			buf.append((char) ch);
			ch = next();
			if (!isConstantChar(ch)) {
				break;
			}
		}
		if (!accept('>')) {
			fail();
		}
		return lookupIndexType(buf.toString());
	}

	private static boolean isNameStartChar(int ch) {
		return ch == ':' || ch >= 65 && ch <= 90 || ch == '_' || ch >= 97
				&& ch <= 122 || ch >= 128;
	}

	private static boolean isNameChar(int ch) {
		return ch == '-' || ch == '.' || ch >= 48 && ch <= 57
				|| isNameStartChar(ch);
	}

	/**
	 * Stops with position still on ';'. The caller's next() call in the URI loop then consumes it.
	 */
	private String readEntityName() {
		StringBuffer buf = new StringBuffer();
		int ch = peek();
		do {
			if (ch == -1) {
				fail();
			}
			buf.append((char) ch);
			ch = next();
		} while (ch != ';');
		return buf.toString();
	}

	/**
	 * "&#65;" is read as decimal and "&#x41;" as hex, and both yield "A". UTF16.valueOf lets code
	 * points above the 16-bit range become surrogate pairs. Named references are limited to the
	 * listed names, and any other name throws.
	 */
	private String readEntityReference() {
		int ch = next();
		if (ch == '#') {
			ch = next();
			int radix;
			if (ch == 'x') {
				radix = 16;
				ch = next();
			} else {
				radix = 10;
			}
			String number = readEntityName();
			int value;
			try {
				value = Integer.parseInt(number, radix);
			} catch (NumberFormatException e) {
				throw new MinetraException(MinetraException.INVALID_PARAMETER, e,
						"Invalid character reference");
			}
			return UTF16.valueOf(value);
		} else {
			String name = readEntityName();
			if (name.equals("amp")) {
				return "&";
			}
			if (name.equals("apos")) {
				return "'";
			}
			if (name.equals("gt")) {
				return ">";
			}
			if (name.equals("lbrace") || name.equals("lcub")) {
				return "{";
			}
			if (name.equals("lt")) {
				return "<";
			}
			if (name.equals("quot")) {
				return "\"";
			}
			if (name.equals("rbrace") || name.equals("rcub")) {
				return "}";
			}
			throw new MinetraException(MinetraException.INVALID_PARAMETER,
					new StringBuffer().append(
							"Unknown entity reference \"").append(name)
							.append('\"').toString());
		}
	}

	private static boolean isConstantChar(int ch) {
		return ch >= 65 && ch <= 90 || ch == '_';
	}

	/**
	 * Resolves the name as a public static int field of the index interface class. An unknown name
	 * is reported as INVALID_PARAMETER, and an inaccessible field as INTERNAL_ERROR.
	 */
	private int lookupIndexType(String type) {
		Class clazz = ClassLiteral
				.getClass("com/minetra/index/interfaces/MinetraIndexIf");
		try {
			Field field = clazz.getField(type);
			return field.getInt(null);
		} catch (NoSuchFieldException e) {
			throw new MinetraException(MinetraException.INVALID_PARAMETER, e,
					(new StringBuffer()).append("Unknown index type ")
							.append(type).toString());
		} catch (IllegalAccessException e) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
		}
	}
}
