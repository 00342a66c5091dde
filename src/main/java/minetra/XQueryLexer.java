/*
 * Turns one XQuery source string into ANTLR CommonToken objects, one per nextToken call, through
 * the TokenStream interface. Lexing is modal: the int field state picks which lex* routine reads
 * the next token, and each routine sets the state the following token needs, such as operand
 * versus operator, sequence-type syntax or direct XML content. stateStack saves the state to
 * resume when a brace, parenthesis, tag, comment or other construct closes. Name characters are
 * tested against two static bitsets built once in the static initializer. Token text is either
 * gathered in textBuffer by consumeChar or fixed by emitLiteral, and routines return -1 after
 * skipping whitespace or comments so that nextToken tries again.
 */
package minetra;

import antlr.CommonToken;
import antlr.Token;
import antlr.TokenStream;

import com.minetra.error.MinetraException;

import java.util.Arrays;

/**
 * All lexing progress lives in instance fields that every read changes without synchronization, so
 * an instance serves one caller reading tokens in order; only the bitset tables are static and
 * shared, and they are read-only once the class is initialized.
 */
final public class XQueryLexer implements TokenStream {

	private final static int[] nameStartBits = new int[1726];
	/**
	 * The wider table of characters allowed after a name's first character: the start set plus
	 * '-', '.', digits, combining marks and extenders. ':' is in neither table, so the name
	 * readers handle a prefix separator themselves.
	 */
	private final static int[] nameChartBits = new int[1726];
	
	/**
	 * The word index is c >> 5, and a Java int shift uses only the low five bits of its count, so
	 * 1 << c selects bit c % 32. Example: 'A' (65) sets bit 1 of word 2.
	 */
	private final static void setBit(int[] bits, char c) {
		bits[c >> 5] |= 1 << c;
	}
	
	/**
	 * Sets every bit from 'from' through 'to' inclusive; 'to' must not be below 'from'. Like
	 * setBit, it relies on int shifts taking their count modulo 32, so shifting by from or to acts
	 * as a shift by their offset inside the word.
	 */
	private final static void setRange(int[] bits, char from, char to) {
		int idx1 = from >> 5;
		int idx2 = to >> 5;
		if (idx1 == idx2) {
			// Same word: ~(-2 << (to-from)) is a run of to-from+1 low one bits, which is then
			// moved up to from's offset. Example: 'a'..'z' (97..122) are both in word 3, and the
			// 26 ones shifted by 97 % 32 = 1 set bits 1..26.
			bits[idx1] |= ~(-2 << to-from) << from;
		} else {
			bits[idx1] |= -1 << from;
			// The upper bound of Arrays.fill is exclusive, so idx2 is left for the next statement;
			// when the two words are adjacent the fill does nothing.
			Arrays.fill(bits, idx1+1, idx2, -1);
			bits[idx2] |= ~(-2 << to);
		}
	}

	/**
	 * Each call ORs a literal range or single code point into the given table. Repeated or
	 * overlapping entries therefore do no harm, and the same method can fill both tables.
	 */
	private final static void addLetters(int[] bits) {
		// BaseChar
		setRange(bits, 'A', 'Z');
		setRange(bits, 'a', 'z');
		setRange(bits, '\u00c0', '\u00d6');
		setRange(bits, '\u00d8', '\u00f6');
		setRange(bits, '\u00f8', '\u00ff');
		setRange(bits, '\u0100', '\u0131');
		setRange(bits, '\u0134', '\u013e');
		setRange(bits, '\u0141', '\u0148');
		setRange(bits, '\u014a', '\u017e');
		setRange(bits, '\u0180', '\u01c3');
		setRange(bits, '\u01cd', '\u01f0');
		setRange(bits, '\u01f4', '\u01f5');
		setRange(bits, '\u01fa', '\u0217');
		setRange(bits, '\u0250', '\u02a8');
		setRange(bits, '\u02bb', '\u02c1');
		setBit(bits,'\u0386');
		setRange(bits, '\u0388', '\u038a');
		setBit(bits,'\u038c');
		setRange(bits, '\u038e', '\u03a1');
		setRange(bits, '\u03a3', '\u03ce');
		setRange(bits, '\u03d0', '\u03d6');
		setBit(bits,'\u03da');
		setBit(bits,'\u03dc');
		setBit(bits,'\u03de');
		setBit(bits,'\u03e0');
		setRange(bits, '\u03e2', '\u03f3');
		setRange(bits, '\u0401', '\u040c');
		setRange(bits, '\u040e', '\u044f');
		setRange(bits, '\u0451', '\u045c');
		setRange(bits, '\u045e', '\u0481');
		setRange(bits, '\u0490', '\u04c4');
		setRange(bits, '\u04c7', '\u04c8');
		setRange(bits, '\u04cb', '\u04cc');
		setRange(bits, '\u04d0', '\u04eb');
		setRange(bits, '\u04ee', '\u04f5');
		setRange(bits, '\u04f8', '\u04f9');
		setRange(bits, '\u0531', '\u0556');
		setBit(bits,'\u0559');
		setRange(bits, '\u0561', '\u0586');
		setRange(bits, '\u05d0', '\u05ea');
		setRange(bits, '\u05f0', '\u05f2');
		setRange(bits, '\u0621', '\u063a');
		setRange(bits, '\u0641', '\u064a');
		setRange(bits, '\u0671', '\u06b7');
		setRange(bits, '\u06ba', '\u06be');
		setRange(bits, '\u06c0', '\u06ce');
		setRange(bits, '\u06d0', '\u06d3');
		setBit(bits,'\u06d5');
		setRange(bits, '\u06e5', '\u06e6');
		setRange(bits, '\u0905', '\u0939');
		setBit(bits,'\u093d');
		setRange(bits, '\u0958', '\u0961');
		setRange(bits, '\u0985', '\u098c');
		setRange(bits, '\u098f', '\u0990');
		setRange(bits, '\u0993', '\u09a8');
		setRange(bits, '\u09aa', '\u09b0');
		setBit(bits,'\u09b2');
		setRange(bits, '\u09b6', '\u09b9');
		setRange(bits, '\u09dc', '\u09dd');
		setRange(bits, '\u09df', '\u09e1');
		setRange(bits, '\u09f0', '\u09f1');
		setRange(bits, '\u0a05', '\u0a0a');
		setRange(bits, '\u0a0f', '\u0a10');
		setRange(bits, '\u0a13', '\u0a28');
		setRange(bits, '\u0a2a', '\u0a30');
		setRange(bits, '\u0a32', '\u0a33');
		setRange(bits, '\u0a35', '\u0a36');
		setRange(bits, '\u0a38', '\u0a39');
		setRange(bits, '\u0a59', '\u0a5c');
		setBit(bits,'\u0a5e');
		setRange(bits, '\u0a72', '\u0a74');
		setRange(bits, '\u0a85', '\u0a8b');
		setBit(bits,'\u0a8d');
		setRange(bits, '\u0a8f', '\u0a91');
		setRange(bits, '\u0a93', '\u0aa8');
		setRange(bits, '\u0aaa', '\u0ab0');
		setRange(bits, '\u0ab2', '\u0ab3');
		setRange(bits, '\u0ab5', '\u0ab9');
		setBit(bits,'\u0abd');
		setBit(bits,'\u0ae0');
		setRange(bits, '\u0b05', '\u0b0c');
		setRange(bits, '\u0b0f', '\u0b10');
		setRange(bits, '\u0b13', '\u0b28');
		setRange(bits, '\u0b2a', '\u0b30');
		setRange(bits, '\u0b32', '\u0b33');
		setRange(bits, '\u0b36', '\u0b39');
		setBit(bits,'\u0b3d');
		setRange(bits, '\u0b5c', '\u0b5d');
		setRange(bits, '\u0b5f', '\u0b61');
		setRange(bits, '\u0b85', '\u0b8a');
		setRange(bits, '\u0b8e', '\u0b90');
		setRange(bits, '\u0b92', '\u0b95');
		setRange(bits, '\u0b99', '\u0b9a');
		setBit(bits,'\u0b9c');
		setRange(bits, '\u0b9e', '\u0b9f');
		setRange(bits, '\u0ba3', '\u0ba4');
		setRange(bits, '\u0ba8', '\u0baa');
		setRange(bits, '\u0bae', '\u0bb5');
		setRange(bits, '\u0bb7', '\u0bb9');
		setRange(bits, '\u0c05', '\u0c0c');
		setRange(bits, '\u0c0e', '\u0c10');
		setRange(bits, '\u0c12', '\u0c28');
		setRange(bits, '\u0c2a', '\u0c33');
		setRange(bits, '\u0c35', '\u0c39');
		setRange(bits, '\u0c60', '\u0c61');
		setRange(bits, '\u0c85', '\u0c8c');
		setRange(bits, '\u0c8e', '\u0c90');
		setRange(bits, '\u0c92', '\u0ca8');
		setRange(bits, '\u0caa', '\u0cb3');
		setRange(bits, '\u0cb5', '\u0cb9');
		setBit(bits,'\u0cde');
		setRange(bits, '\u0ce0', '\u0ce1');
		setRange(bits, '\u0d05', '\u0d0c');
		setRange(bits, '\u0d0e', '\u0d10');
		setRange(bits, '\u0d12', '\u0d28');
		setRange(bits, '\u0d2a', '\u0d39');
		setRange(bits, '\u0d60', '\u0d61');
		setRange(bits, '\u0e01', '\u0e2e');
		setBit(bits,'\u0e30');
		setRange(bits, '\u0e32', '\u0e33');
		setRange(bits, '\u0e40', '\u0e45');
		setRange(bits, '\u0e81', '\u0e82');
		setBit(bits,'\u0e84');
		setRange(bits, '\u0e87', '\u0e88');
		setBit(bits,'\u0e8a');
		setBit(bits,'\u0e8d');
		setRange(bits, '\u0e94', '\u0e97');
		setRange(bits, '\u0e99', '\u0e9f');
		setRange(bits, '\u0ea1', '\u0ea3');
		setBit(bits,'\u0ea5');
		setBit(bits,'\u0ea7');
		setRange(bits, '\u0eaa', '\u0eab');
		setRange(bits, '\u0ead', '\u0eae');
		setBit(bits,'\u0eb0');
		setRange(bits, '\u0eb2', '\u0eb3');
		setBit(bits,'\u0ebd');
		setRange(bits, '\u0ec0', '\u0ec4');
		setRange(bits, '\u0f40', '\u0f47');
		setRange(bits, '\u0f49', '\u0f69');
		setRange(bits, '\u10a0', '\u10c5');
		setRange(bits, '\u10d0', '\u10f6');
		setBit(bits,'\u1100');
		setRange(bits, '\u1102', '\u1103');
		setRange(bits, '\u1105', '\u1107');
		setBit(bits,'\u1109');
		setRange(bits, '\u110b', '\u110c');
		setRange(bits, '\u110e', '\u1112');
		setBit(bits,'\u113c');
		setBit(bits,'\u113e');
		setBit(bits,'\u1140');
		setBit(bits,'\u114c');
		setBit(bits,'\u114e');
		setBit(bits,'\u1150');
		setRange(bits, '\u1154', '\u1155');
		setBit(bits,'\u1159');
		setRange(bits, '\u115f', '\u1161');
		setBit(bits,'\u1163');
		setBit(bits,'\u1165');
		setBit(bits,'\u1167');
		setBit(bits,'\u1169');
		setRange(bits, '\u116d', '\u116e');
		setRange(bits, '\u1172', '\u1173');
		setBit(bits,'\u1175');
		setBit(bits,'\u119e');
		setBit(bits,'\u11a8');
		setBit(bits,'\u11ab');
		setRange(bits, '\u11ae', '\u11af');
		setRange(bits, '\u11b7', '\u11b8');
		setBit(bits,'\u11ba');
		setRange(bits, '\u11bc', '\u11c2');
		setBit(bits,'\u11eb');
		setBit(bits,'\u11f0');
		setBit(bits,'\u11f9');
		setRange(bits, '\u1e00', '\u1e9b');
		setRange(bits, '\u1ea0', '\u1ef9');
		setRange(bits, '\u1f00', '\u1f15');
		setRange(bits, '\u1f18', '\u1f1d');
		setRange(bits, '\u1f20', '\u1f45');
		setRange(bits, '\u1f48', '\u1f4d');
		setRange(bits, '\u1f50', '\u1f57');
		setBit(bits,'\u1f59');
		setBit(bits,'\u1f5b');
		setBit(bits,'\u1f5d');
		setRange(bits, '\u1f5f', '\u1f7d');
		setRange(bits, '\u1f80', '\u1fb4');
		setRange(bits, '\u1fb6', '\u1fbc');
		setBit(bits,'\u1fbe');
		setRange(bits, '\u1fc2', '\u1fc4');
		setRange(bits, '\u1fc6', '\u1fcc');
		setRange(bits, '\u1fd0', '\u1fd3');
		setRange(bits, '\u1fd6', '\u1fdb');
		setRange(bits, '\u1fe0', '\u1fec');
		setRange(bits, '\u1ff2', '\u1ff4');
		setRange(bits, '\u1ff6', '\u1ffc');
		setBit(bits,'\u2126');
		setRange(bits, '\u212a', '\u212b');
		setBit(bits,'\u212e');
		setRange(bits, '\u2180', '\u2182');
		setRange(bits, '\u3041', '\u3094');
		setRange(bits, '\u30a1', '\u30fa');
		setRange(bits, '\u3105', '\u312c');
		// This is the largest range: it runs from word 44032 >> 5 = 1376 to 55203 >> 5 = 1725,
		// which is the last word of each 1726-int array, so setRange fills about 350 words here
		// through Arrays.fill.
		setRange(bits, '\uac00', '\ud7a3');
	}

	/**
	 * Ideographs are name start characters; addNameStartChars adds them to both tables.
	 */
	private final static void addIdeographs(int[] bits) {
		setRange(bits, '\u4e00', '\u9fa5');
		setBit(bits,'\u3007');
		setRange(bits, '\u3021', '\u3029');
	}

	/**
	 * Combining marks may follow a name's first character but cannot start a name, so only
	 * initNameChars adds them.
	 */
	private final static void addCombiningChars(int[] bits) {
		setRange(bits, '\u0300', '\u0345');
		setRange(bits, '\u0360', '\u0361');
		setRange(bits, '\u0483', '\u0486');
		setRange(bits, '\u0591', '\u05a1');
		setRange(bits, '\u05a3', '\u05b9');
		setRange(bits, '\u05bb', '\u05bd');
		setBit(bits,'\u05bf');
		setRange(bits, '\u05c1', '\u05c2');
		setBit(bits,'\u05c4');
		setRange(bits, '\u064b', '\u0652');
		setBit(bits,'\u0670');
		setRange(bits, '\u06d6', '\u06dc');
		setRange(bits, '\u06dd', '\u06df');
		setRange(bits, '\u06e0', '\u06e4');
		setRange(bits, '\u06e7', '\u06e8');
		setRange(bits, '\u06ea', '\u06ed');
		setRange(bits, '\u0901', '\u0903');
		setBit(bits,'\u093c');
		setRange(bits, '\u093e', '\u094c');
		setBit(bits,'\u094d');
		setRange(bits, '\u0951', '\u0954');
		setRange(bits, '\u0962', '\u0963');
		setRange(bits, '\u0981', '\u0983');
		setBit(bits,'\u09bc');
		setBit(bits,'\u09be');
		setBit(bits,'\u09bf');
		setRange(bits, '\u09c0', '\u09c4');
		setRange(bits, '\u09c7', '\u09c8');
		setRange(bits, '\u09cb', '\u09cd');
		setBit(bits,'\u09d7');
		setRange(bits, '\u09e2', '\u09e3');
		setBit(bits,'\u0a02');
		setBit(bits,'\u0a3c');
		setBit(bits,'\u0a3e');
		setBit(bits,'\u0a3f');
		setRange(bits, '\u0a40', '\u0a42');
		setRange(bits, '\u0a47', '\u0a48');
		setRange(bits, '\u0a4b', '\u0a4d');
		setRange(bits, '\u0a70', '\u0a71');
		setRange(bits, '\u0a81', '\u0a83');
		setBit(bits,'\u0abc');
		setRange(bits, '\u0abe', '\u0ac5');
		setRange(bits, '\u0ac7', '\u0ac9');
		setRange(bits, '\u0acb', '\u0acd');
		setRange(bits, '\u0b01', '\u0b03');
		setBit(bits,'\u0b3c');
		setRange(bits, '\u0b3e', '\u0b43');
		setRange(bits, '\u0b47', '\u0b48');
		setRange(bits, '\u0b4b', '\u0b4d');
		setRange(bits, '\u0b56', '\u0b57');
		setRange(bits, '\u0b82', '\u0b83');
		setRange(bits, '\u0bbe', '\u0bc2');
		setRange(bits, '\u0bc6', '\u0bc8');
		setRange(bits, '\u0bca', '\u0bcd');
		setBit(bits,'\u0bd7');
		setRange(bits, '\u0c01', '\u0c03');
		setRange(bits, '\u0c3e', '\u0c44');
		setRange(bits, '\u0c46', '\u0c48');
		setRange(bits, '\u0c4a', '\u0c4d');
		setRange(bits, '\u0c55', '\u0c56');
		setRange(bits, '\u0c82', '\u0c83');
		setRange(bits, '\u0cbe', '\u0cc4');
		setRange(bits, '\u0cc6', '\u0cc8');
		setRange(bits, '\u0cca', '\u0ccd');
		setRange(bits, '\u0cd5', '\u0cd6');
		setRange(bits, '\u0d02', '\u0d03');
		setRange(bits, '\u0d3e', '\u0d43');
		setRange(bits, '\u0d46', '\u0d48');
		setRange(bits, '\u0d4a', '\u0d4d');
		setBit(bits,'\u0d57');
		setBit(bits,'\u0e31');
		setRange(bits, '\u0e34', '\u0e3a');
		setRange(bits, '\u0e47', '\u0e4e');
		setBit(bits,'\u0eb1');
		setRange(bits, '\u0eb4', '\u0eb9');
		setRange(bits, '\u0ebb', '\u0ebc');
		setRange(bits, '\u0ec8', '\u0ecd');
		setRange(bits, '\u0f18', '\u0f19');
		setBit(bits,'\u0f35');
		setBit(bits,'\u0f37');
		setBit(bits,'\u0f39');
		setBit(bits,'\u0f3e');
		setBit(bits,'\u0f3f');
		setRange(bits, '\u0f71', '\u0f84');
		setRange(bits, '\u0f86', '\u0f8b');
		setRange(bits, '\u0f90', '\u0f95');
		setBit(bits,'\u0f97');
		setRange(bits, '\u0f99', '\u0fad');
		setRange(bits, '\u0fb1', '\u0fb7');
		setBit(bits,'\u0fb9');
		setRange(bits, '\u20d0', '\u20dc');
		setBit(bits,'\u20e1');
		setRange(bits, '\u302a', '\u302f');
		setBit(bits,'\u3099');
		setBit(bits,'\u309a');
	}

	/**
	 * ASCII digits come first, then the digit runs of other scripts. They are name characters
	 * only, so no name can begin with one.
	 */
	private final static void addDigits(int[] bits) {
		setRange(bits, '0', '9');
		setRange(bits, '\u0660', '\u0669');
		setRange(bits, '\u06f0', '\u06f9');
		setRange(bits, '\u0966', '\u096f');
		setRange(bits, '\u09e6', '\u09ef');
		setRange(bits, '\u0a66', '\u0a6f');
		setRange(bits, '\u0ae6', '\u0aef');
		setRange(bits, '\u0b66', '\u0b6f');
		setRange(bits, '\u0be7', '\u0bef');
		setRange(bits, '\u0c66', '\u0c6f');
		setRange(bits, '\u0ce6', '\u0cef');
		setRange(bits, '\u0d66', '\u0d6f');
		setRange(bits, '\u0e50', '\u0e59');
		setRange(bits, '\u0ed0', '\u0ed9');
		setRange(bits, '\u0f20', '\u0f29');
	}

	private final static void addExtenders(int[] bits) {
		setBit(bits,'\u00b7');
		setBit(bits,'\u02d0');
		setBit(bits,'\u02d1');
		setBit(bits,'\u0387');
		setBit(bits,'\u0640');
		setBit(bits,'\u0e46');
		setBit(bits,'\u0ec6');
		setBit(bits,'\u3005');
		setRange(bits, '\u3031', '\u3035');
		setRange(bits, '\u309d', '\u309e');
		setRange(bits, '\u30fc', '\u30fe');
	}

	/**
	 * Used for both tables, which keeps every name start character also a name character.
	 */
	private final static void addNameStartChars(int[] bits) {
		addLetters(bits);
		addIdeographs(bits);
	}

	/**
	 * '_' is the only punctuation that may start a name.
	 */
	private final static void initNameStartChars() {
		setBit(nameStartBits, '_');
		addNameStartChars(nameStartBits);
	}

	/**
	 * '-', '.' and '_' are added as single bits before the shared sets; the order does not matter
	 * because every call only ORs bits in.
	 */
	private final static void initNameChars() {
		setBit(nameChartBits, '-');
		setBit(nameChartBits, '.');
		setBit(nameChartBits, '_');
		addNameStartChars(nameChartBits);
		addCombiningChars(nameChartBits);
		addDigits(nameChartBits);
		addExtenders(nameChartBits);
	}

	static {
		// Runs once when the class is initialized, so both tables are filled before any instance
		// or the static isName* methods read them.
		initNameStartChars();
		initNameChars();
	}
	
	public XQueryLexer(String in, String inName) {
		input = in;
		fileName = inName;
	}

	/**
	 * Index of the next unread UTF-16 unit in input. peekChar offsets are relative to it, and the
	 * match* helpers compute offsets first and advance pos only after a full match.
	 */
	private int pos = 0;
	/**
	 * Selects the routine nextToken calls, numbered as in its switch. Each routine assigns the
	 * state for the token after the one it returns, and the starting value 0 reads the query in
	 * operand position.
	 */
	private int state = 0;
	/**
	 * A growable array used as a stack of states to resume. A construct that later ends at '}',
	 * ')', '>' or a comment close pushes a state, and the routine that reads the close pops it.
	 * stackSize is the count of live entries.
	 */
	private int[] stateStack = new int[16];
	private int stackSize = 0;
	/**
	 * Line numbers start at 1. Column counts the characters consumed on the current line, so it is
	 * 0 at a line start. nextChar advances both; emitLiteral advances only column.
	 */
	private int line = 1;
	private int column = 0;
	/**
	 * When non-null after a routine returns, this becomes the token text instead of textBuffer.
	 * Only emitLiteral sets it, and nextToken clears it before each attempt.
	 */
	private String textOverride;
	/**
	 * Collects token text as characters are consumed. CR LF is already folded to '\n', and entity
	 * and character references are already decoded.
	 */
	private final StringBuffer textBuffer = new StringBuffer();
	/**
	 * Holds the token most recently returned by nextToken.
	 */
	private CommonToken lastToken;
	private final String input;
	private final String fileName;
	
	private void pushState() {
		pushState(state);
	}

	/**
	 * Doubles the array when it is full; a seventeenth push, for example, grows it from 16 to 32
	 * entries.
	 */
	private void pushState(int newState) {
		if (stackSize == stateStack.length) {
			int newStack[] = new int[2 * stackSize];
			System.arraycopy(stateStack, 0, newStack, 0, stackSize);
			stateStack = newStack;
		}
		stateStack[stackSize++] = newState;
	}

	/**
	 * Has no empty check: the '}' branches test stackSize first, while other callers rely on the
	 * push made when their construct opened. Popping an empty stack throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void popState() {
		state = stateStack[--stackSize];
	}

	/**
	 * Lookahead without side effects: returns the UTF-16 unit at pos+k, or -1 past the end. -1
	 * matches no character literal and fails isWhitespace and both name tests, so whitespace and
	 * name loops stop at end of input. Loops that wait for a terminator keep going instead and
	 * reach nextChar, which throws.
	 */
	private int peekChar(int k) {
		int n = pos+k;
		if (n >= input.length()) {
			return -1;
		}
		return input.charAt(n);
	}

	private char nextChar() {
		// Reading past the end is always an error here; code that only needs to look at upcoming
		// input uses peekChar.
		if (pos == input.length()) {
			final String message = fileName + ':' + line + ':' + column + ": unexpected end of input";
			throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR, message);
		}
		char c = input.charAt(pos++);
		if (c == '\r') {
			if (peekChar(0) == '\n') {
				pos++;
			}
			c = '\n';
		}
		if (c == '\n') {
			line++;
			column = 0;
		} else {
			column++;
		}
		return c;
	}

	/**
	 * Discards k input units. The loop compares positions rather than counting calls, because a
	 * single nextChar call consumes two units for a CR LF pair.
	 */
	private void skipChars(int k) {
		for (int end = pos + k; pos < end; ) {
			nextChar();
		}
	}

	/**
	 * Reads one character and keeps it as token text; this is how source characters that form the
	 * token itself are taken.
	 */
	private void consumeChar() {
		char c = nextChar();
		textBuffer.append(c);
	}

	/**
	 * Same position-based loop as skipChars, but every character is kept as token text.
	 */
	private void consumeChars(int k) {
		for (int end = pos + k; pos < end; ) {
			consumeChar();
		}
	}

	/**
	 * Sets fixed token text and jumps pos and column past it without calling nextChar. The text
	 * must therefore be something just confirmed with peekChar and must contain no line break,
	 * because line is not advanced here.
	 */
	private void emitLiteral(String text) {
		textOverride = text;
		int skip = text.length();
		pos += skip;
		column += skip;
	}

	/**
	 * Always throws. Java builds the string left to right, so the line and column in the message
	 * are read before nextChar consumes the offending character. At end of input, nextChar throws
	 * its own 'unexpected end of input' error first.
	 */
	private void unexpectedChar() {
		String message = fileName + ':' + line + ':' + column + ": unexpected character '" + nextChar() + '\'';
		throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR, message);
	}

	/**
	 * Consumes c without keeping it as token text, or throws. Used for the letters inside named
	 * entity references, which are not part of the decoded text.
	 */
	private void expectChar(char c) {
		if (peekChar(0) == c) {
			nextChar();
		} else {
			String message = fileName + ':' + line + ':' + column + ": expected '" + c + "', found '" + nextChar() + '\'';
			throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR, message);
		}
	}

	/**
	 * Same test as expectChar, but the matched character is appended to the token text, as
	 * lexOperator needs for '!='.
	 */
	private void expectCharAppend(char c) {
		if (peekChar(0) == c) {
			consumeChar();
		} else {
			String message = fileName + ':' + line + ':' + column + ": expected '" + nextChar() + "', found '" + c + '\'';
			throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR, message);
		}
	}

	/**
	 * Any value outside 0..55231 is rejected, including the -1 end marker from peekChar and all
	 * surrogate units, which start at 55296. Inside that range, the answer is the bit set by the
	 * static initializer.
	 */
	public static boolean isNameStartChar(int c) {
		if (c < 0 || c >= 55232) {
			return false;
		}
		return (nameStartBits[c >> 5] & (1 << c)) != 0;
	}
	
	/**
	 * Same bounds and lookup as isNameStartChar, against the wider table.
	 */
	public static boolean isNameChar(int c) {
		if (c < 0 || c >= 55232) {
			return false;
		}
		return (nameChartBits[c >> 5] & (1 << c)) != 0;
	}
	
	/**
	 * Only space, tab, LF and CR count as whitespace; any other space character is treated as
	 * ordinary input.
	 */
	private static boolean isWhitespace(int c) {
		switch (c) {
		case ' ':
		case '\t':
		case '\n':
		case '\r':
			return true;
		default:
			return false;
		}
	}

	/**
	 * Appends at least one character before testing, so callers invoke it only after seeing
	 * whitespace. The whole run becomes the token text.
	 */
	private void consumeWhitespace() {
		do {
			consumeChar();
		} while (isWhitespace(peekChar(0)));
	}
	
	/**
	 * Called after "&#x" with pos on the first digit. It reads hex digits until ';' is next and
	 * leaves the ';' for readCharRef. Because the body runs before the loop test, an empty
	 * reference "&#x;" sends ';' to unexpectedChar. Example: "41;" gives 4 * 16 + 1 = 65.
	 */
	private int readHexValue() {
		int value = 0;
		int c = peekChar(0);
		do {
			int d;
			if (c >= '0' && c <= '9') {
				d = c - '0';
			} else if (c >= 'a' && c <= 'f') {
				d = c - 'a' + 10;
			} else if (c >= 'A' && c <= 'F') {
				d = c - 'A' + 10;
			} else {
				unexpectedChar();
				// Never reached, because unexpectedChar always throws; the assignment only
				// satisfies the compiler's definite-assignment rule.
				d = 0;
			}
			nextChar();
			value = 16 * value + d;
			c = peekChar(0);
		} while (c != ';');
		return value;
	}

	/**
	 * Decimal counterpart of readHexValue: "65;" gives 6 * 10 + 5 = 65. An empty "&#;" fails on
	 * the ';', and end of input fails inside unexpectedChar's nextChar.
	 */
	private int readDecimalValue() {
		int value = 0;
		do {
			int c = peekChar(0);
			if (c >= '0' && c <= '9') {
				nextChar();
				value = 10 * value + (c - '0');
			} else {
				unexpectedChar();
			}
		} while (peekChar(0) != ';');
		return value;
	}

	/**
	 * Decodes the number after "&#" or "&#x", consumes the closing ';' and appends the UTF-16
	 * form. Values from 0x10000 to 0x10FFFF become a surrogate pair. Example: 0x1F600 minus
	 * 0x10000 is 0xF600; its top ten bits, 0x3D, give 0xD83D and its low ten bits, 0x200, give
	 * 0xDE00.
	 */
	private void readCharRef() {
		int value;
		if (peekChar(0) == 'x') {
			nextChar();
			value = readHexValue();
		} else {
			value = readDecimalValue();
		}
		// Skips the ';' that both value readers stop in front of.
		nextChar();
		if (value < 0x10000) {
			textBuffer.append((char) value);
		} else if (value < 0x110000) {
			value -= 0x10000;
			textBuffer.append((char)(0xd800 + (value >> 10)));
			textBuffer.append((char)(0xdc00 + (value & 0x3ff)));
		} else {
			final String message = fileName + ':' + line + ':' + column + ": illegal character reference " + value;
			throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR, message);
		}
	}

	/**
	 * Called with pos on '&'. It consumes the whole reference without keeping its source text and
	 * appends only the decoded character, so "&lt;" adds '<'. Anything other than a character
	 * reference or one of lt, gt, amp, apos and quot throws.
	 */
	private void readEntityRef() {
		nextChar();
		switch (peekChar(0)) {
			case '#':
				nextChar();
				readCharRef();
			break;
			case 'l':
				nextChar();
				expectChar('t');
				expectChar(';');
				textBuffer.append('<');
			break;
			case 'g':
				nextChar();
				expectChar('t');
				expectChar(';');
				textBuffer.append('>');
			break;
			case 'a':
				nextChar();
				// amp and apos share the letter 'a', so the second letter decides between them.
				switch (peekChar(0)) {
					case 'm':
						nextChar();
						expectChar('p');
						expectChar(';');
						textBuffer.append('&');
					break;
					case 'p':
						nextChar();
						expectChar('o');
						expectChar('s');
						expectChar(';');
						textBuffer.append('\'');
					break;
					default:
						unexpectedChar();
				}
			break;
			case 'q':
				nextChar();
				expectChar('u');
				expectChar('o');
				expectChar('t');
				expectChar(';');
				textBuffer.append('"');
			break;
			default:
				unexpectedChar();
		}
	}

	/**
	 * Reads a plain or prefixed name into the token text. The first character is consumed
	 * unchecked, so the caller must already have tested it with isNameStartChar. A ':' must be
	 * followed by a name start character, so "a:" with nothing valid after it throws.
	 */
	private void readQName() {
		consumeChar();
		while (isNameChar(peekChar(0))) {
			consumeChar();
		}
		if (peekChar(0) == ':') {
			consumeChar();
			if (!isNameStartChar(peekChar(0))) {
				unexpectedChar();
			}
			consumeChar();
			while (isNameChar(peekChar(0))) {
				consumeChar();
			}
		}
	}

	/**
	 * pos is on the opening quote, which is dropped. Inside, a doubled quote stands for one quote
	 * and '&' starts a reference that is decoded, so the token text is the string's value rather
	 * than its source: 'it''s' gives it's. The other quote character is ordinary text. An
	 * unterminated literal throws from nextChar at end of input.
	 */
	private int readStringLiteral(int quote) {
		nextChar();
		while (true) {
			if (peekChar(0) == quote) {
				if (peekChar(1) == quote) {
					// Keeps one quote of the pair and discards the other.
					consumeChar();
					nextChar();
				} else {
					nextChar();
					return 30;
				}
			} else if (peekChar(0) == '&') {
				readEntityRef();
			} else {
				consumeChar();
			}
		}
	}
	
	/**
	 * Callers enter with a digit at pos, or with '.' followed by a digit. It consumes the literal
	 * into the token text and classifies it: an exponent gives 183, a '.' without an exponent
	 * gives 182, and digits only give 181. Examples: "42" is 181, "4.2", "2." and ".5" are 182,
	 * and "4e2" is 183.
	 */
	private int readNumber() {
		boolean dotSeen = false;
		while (peekChar(0) >= '0' && peekChar(0) <= '9') {
			consumeChar();
		}
		if (peekChar(0) == '.') {
			dotSeen = true;
			consumeChar();
			while (peekChar(0) >= '0' && peekChar(0) <= '9') {
				consumeChar();
			}
		}
		if (peekChar(0) == 'e' || peekChar(0) == 'E') {
			consumeChar();
			if (peekChar(0) == '+' || peekChar(0) == '-') {
				consumeChar();
			}
			// The exponent needs at least one digit after its optional sign, so "4e" or "4e+"
			// throws here.
			if (peekChar(0) < '0' || peekChar(0) > '9') {
				unexpectedChar();
			}
			do {
				consumeChar();
			} while (peekChar(0) >= '0' && peekChar(0) <= '9');
			return 183;
		}
		return dotSeen ? 182 : 181;
	}
	
	/**
	 * Reads one side of a possibly prefixed name into the token text. Returns true for '*' and
	 * false for an NCName; any other first character throws.
	 */
	private boolean readWildcardOrNCName() {
		int c = peekChar(0);
		if (c == '*') {
			consumeChar();
			return true;
		}
		if (!isNameStartChar(c)) {
			unexpectedChar();
		}
		do {
			consumeChar();
		} while (isNameChar(peekChar(0)));
		return false;
	}

	/**
	 * Reads an NCName without a prefix and returns 28, leaving the state as it was, so
	 * lexCompareState stays active for the '=' that follows.
	 */
	private int readNCNameToken() {
		int c = peekChar(0);
		if (!isNameStartChar(c)) {
			unexpectedChar();
		}
		do {
			consumeChar();
		} while (isNameChar(peekChar(0)));
		return 28;
	}

	/**
	 * Reads a name or name test in operand position, where either side of prefix:local may be '*'.
	 * A wildcard gives 128. Otherwise the input after the name is scanned, without being consumed,
	 * past whitespace and comments: a '(' that does not open a comment gives 146, so "count (: n
	 * :) ($x)" reports count that way, and anything else gives 28. An operator is expected next in
	 * every case.
	 */
	private int lexNameOrFunction() {
		boolean wildcard = false;
		if (readWildcardOrNCName()) {
			wildcard = true;
		}
		if (peekChar(0) == ':') {
			consumeChar();
			if (readWildcardOrNCName()) {
				wildcard = true;
			}
		}
		if (wildcard) {
			state = 1;
			return 128;
		}
		int k = 0;
		k = skipWhitespaceAndComments(k);
		if (peekChar(k) == '(' && peekChar(k+1) != ':') {
			state = 1;
			return 146;
		}
		state = 1;
		return 28;
	}

	/**
	 * Same classification as lexNameOrFunction, but the state is left unchanged; lexOperator uses
	 * it when a word after an operand is not one of its keywords.
	 */
	private int lexNameNoState() {
		boolean wildcard = false;
		if (readWildcardOrNCName()) {
			wildcard = true;
		}
		if (peekChar(0) == ':') {
			consumeChar();
			if (readWildcardOrNCName()) {
				wildcard = true;
			}
		}
		if (wildcard) {
			return 128;
		}
		int k = skipWhitespaceAndComments(0);
		if (peekChar(k) == '(' && peekChar(k+1) != ':') {
			return 146;
		}
		return 28;
	}

	/**
	 * Like lexNameOrFunction without the '(' lookahead, so a name read here is never reported as
	 * 146.
	 */
	private int lexWildcardName() {
		boolean wildcard = false;
		if (readWildcardOrNCName()) {
			wildcard = true;
		}
		if (peekChar(0) == ':') {
			consumeChar();
			if (readWildcardOrNCName()) {
				wildcard = true;
			}
		}
		state = 1;
		if (wildcard) {
			return 128;
		}
		return 28;
	}

	/**
	 * Reads a name or wildcard used as an item type. State 9 follows so that an occurrence
	 * indicator '?', '*' or '+' can be read next.
	 */
	private int lexWildcardNameItem() {
		boolean wildcard = false;
		if (readWildcardOrNCName()) {
			wildcard = true;
		}
		if (peekChar(0) == ':') {
			consumeChar();
			if (readWildcardOrNCName()) {
				wildcard = true;
			}
		}
		state = 9;
		if (wildcard) {
			return 128;
		}
		return 28;
	}

	/**
	 * Reads a QName inside a kind test such as element(e, t), where wildcards are not accepted.
	 * State 8 then reads the ',', ')' or nillable that may follow.
	 */
	private int lexNameTestAxis() {
		if (!isNameStartChar(peekChar(0))) {
			unexpectedChar();
		}
		do {
			consumeChar();
		} while (isNameChar(peekChar(0)));
		if (peekChar(0) == ':') {
			consumeChar();
			if (!isNameStartChar(peekChar(0))) {
				unexpectedChar();
			}
			do {
				consumeChar();
			} while (isNameChar(peekChar(0)));
		}
		state = 8;
		return 28;
	}

	/**
	 * Reads the variable name after '$'. A ':' counts as a prefix separator only when it does not
	 * start ':=', so in "$x:=1" the name is x and lexOperator later reads ":=". Returns 133 and
	 * expects an operator next.
	 */
	private int lexVarNameOrQName() {
		if (!isNameStartChar(peekChar(0))) {
			unexpectedChar();
		}
		do {
			consumeChar();
		} while (isNameChar(peekChar(0)));
		if (peekChar(0) == ':' && peekChar(1) != '=') {
			consumeChar();
			if (!isNameStartChar(peekChar(0))) {
				unexpectedChar();
			}
			do {
				consumeChar();
			} while (isNameChar(peekChar(0)));
		}
		state = 1;
		return 133;
	}

	private int lexNCNameOrTest() {
		if (readWildcardOrNCName()) {
			unexpectedChar();
		}
		if (peekChar(0) == ':') {
			consumeChar();
			if (readWildcardOrNCName()) {
				unexpectedChar();
			}
		}
		state = 23;
		return 107;
	}

	/**
	 * Looks ahead for the axis name, optional whitespace (comments are not skipped here) and "::".
	 * Only a full match consumes anything, and then the name, the whitespace and "::" all become
	 * token text, e.g. "child ::". The state is not changed, so state 0 reads the step that
	 * follows. On failure pos is untouched and the caller can try other readings of the word.
	 */
	private boolean matchAxis(String axis) {
		int k;
		int len = axis.length();
		for (k = 0; k < len; k++) {
			if (peekChar(k) != axis.charAt(k)) {
				return false;
			}
		}
		for (; isWhitespace(peekChar(k)); k++) {
		}
		if (peekChar(k) != ':' || peekChar(k+1) != ':') {
			return false;
		}
		consumeChars(len);
		while (isWhitespace(peekChar(0))) {
			consumeChar();
		}
		consumeChars(2);
		return true;
	}
	
	/**
	 * Matches a pattern in which '_' means optional whitespace and comments, ' ' means at least
	 * one whitespace character or comment, and every other character must match exactly. A first
	 * pass checks the whole pattern using offsets only, and a second pass consumes, so a partial
	 * match consumes nothing. Example: "for $" matches "for  $x" but not "for$x" or "format".
	 * Everything consumed, including comments, becomes token text.
	 */
	private boolean matchTokenSequence(String key) {
		int len = key.length();
		int n = 0;
		for (int k = 0; k < len; k++) {
			char c = key.charAt(k);
			if (c == '_') {
				n = skipWhitespaceAndComments(n);
			} else if (c == ' ') {
				int n2 = skipWhitespaceAndComments(n);
				if (n2 == n) {
					return false;
				}
				n = n2;
			} else {
				if (peekChar(n) != key.charAt(k)) {
					return false;
				}
				n++;
			}
		}
		for (int k = 0; k < len; k++) {
			char c = key.charAt(k);
			if (c == '_') {
				// Recomputes the gap from the current pos, which after consuming the preceding
				// literal characters is exactly where the first pass found it.
				consumeChars(skipWhitespaceAndComments(0));
			} else if (c == ' ') {
				consumeChars(skipWhitespaceAndComments(0));
			} else {
				consumeChar();
			}
		}
		return true;
	}
	
	/**
	 * Returns the offset just past any whitespace and comments starting at offset start, without
	 * consuming. Comments nest: inside one, the recursive call skips whitespace and any inner
	 * comment before the ':)' test, and after a ':)' a final call skips trailing whitespace and a
	 * following comment. Example: for " (: a (: b :) :) x" with start 0, the result is the offset
	 * of x.
	 */
	private int skipWhitespaceAndComments(int start) {
		int n = start;
		while (isWhitespace(peekChar(n))) {
			n++;
		}
		if (peekChar(n) != '(' || peekChar(n+1) != ':') {
			return n;
		}
		n += 2;
		while (true) {
			n = skipWhitespaceAndComments(n);
			if (peekChar(n) == ':' && peekChar(n+1) == ')') {
				n += 2;
				n = skipWhitespaceAndComments(n);
				return n;
			}
			if (peekChar(n) == -1) {
				// The position in this message is the lexer's current position, where the
				// lookahead began, not where the comment opened.
				throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR,
											"Unclosed comment starting at "+line+':'+column);
			}
			n++;
		}
	}		

	// kind of an ad-hoc lexer which allows free-form whitespace in between tokens.
	private boolean matchKeywordPhrase(String key, boolean function) {
		// Matches a keyword or phrase in which each ' ' stands for one or more whitespace
		// characters; comments between the words are not accepted during matching. The character
		// after the last word must not be ':' or a name character, so "and" matches neither
		// "android" nor "and:x". On success the words and gaps become token text, and the caller
		// sets the state.
		int len = key.length();
		int n = 0;
		for (int k = 0; k < len; k++) {
			char c = key.charAt(k);
			if (c == ' ') {
				if (!isWhitespace(peekChar(n))) {
					return false;
				}
				do {
					n++;
				} while (isWhitespace(peekChar(n)));
			} else {
				if (peekChar(n) != key.charAt(k)) {
					return false;
				}
				n++;
			}
		}
		int ch = peekChar(n);
		if (ch == ':' || isNameChar(ch)) {
			return false;
		}
		if (function) {
			n = skipWhitespaceAndComments(0);
			if (peekChar(n) == '(') {
				return false;
			}
		}
		for (int k = 0; k < len; k++) {
			char c = key.charAt(k);
			if (c == ' ') {
				consumeChars(skipWhitespaceAndComments(0));
			} else {
				consumeChar();
			}
		}
		return true;
	}
	
	private boolean matchKeyword(String key) {
		return matchKeywordPhrase(key, false);
	}
	
	/**
	 * Matches key, optional whitespace and a quoted string, as in xquery version "1.0" or at
	 * "m.xq". Only the string's contents are kept as token text: 1.0 for the first example. The
	 * contents are taken verbatim, without doubled-quote or reference handling. A missing closing
	 * quote returns false and leaves pos unchanged.
	 */
	private boolean matchKeywordAndString(String key) {
		int len = key.length();
		int n = 0;
		for (int k = 0; k < len; k++) {
			char c = key.charAt(k);
			if (c == ' ') {
				if (!isWhitespace(peekChar(n))) {
					return false;
				}
				do {
					n++;
				} while (isWhitespace(peekChar(n)));
			} else {
				if (peekChar(n) != key.charAt(k)) {
					return false;
				}
				n++;
			}
		}
		while (isWhitespace(peekChar(n))) {
			n++;
		}
		if (peekChar(n) != '"' && peekChar(n) != '\'') {
			return false;
		}
		int quote = peekChar(n);
		n++;
		int start = n;
		while (peekChar(n) != quote) {
			if (peekChar(n) == -1) {
				return false;
			}
			n++;
		}
		// start is the offset of the first content character, so this one call drops the key, the
		// gap and the opening quote.
		skipChars(start);
		consumeChars(n - start);
		nextChar();
		return true;
	}
	
	/**
	 * Matches key, optional whitespace (no comments) and '{', and consumes all of it without
	 * keeping text, so the token text is empty. Callers then push the states to resume when the
	 * braces close.
	 */
	private boolean matchKeywordBlock(String key) {
		int len = key.length();
		int n = 0;
		for (int k = 0; k < len; k++) {
			if (peekChar(n) != key.charAt(k)) {
				return false;
			}
			n++;
		}
		while (isWhitespace(peekChar(n))) {
			n++;
		}
		if (peekChar(n) != '{') {
			return false;
		}
		skipChars(n+1);
		return true;
	}
	
	/**
	 * Matches key, whitespace or comments, a QName, more whitespace or comments, and '{', as in
	 * "element foo {". Everything through '{' is consumed, and then the token text is replaced by
	 * the name alone, foo here. If any part is missing it returns false with nothing consumed.
	 */
	private boolean matchQNameBlock(String key) {
		int len = key.length();
		int n = 0;
		for (int k = 0; k < len; k++) {
			if (peekChar(n) != key.charAt(k)) {
				return false;
			}
			n++;
		}
		n = skipWhitespaceAndComments(n);
		int startQName = n;
		int ch = peekChar(n);
		if (!isNameStartChar(ch)) {
			return false;
		}
		do {
			n++;
		} while(isNameChar(peekChar(n)));
		if (peekChar(n) == ':') {
			n++;
			if (!isNameStartChar(peekChar(n))) {
				return false;
			}
			do {
				n++;
			} while(isNameChar(peekChar(n)));
		}
		int endQName = n;

		n = skipWhitespaceAndComments(n);
		if (peekChar(n) != '{') {
			return false;
		}
		
		// startQName and endQName are lookahead offsets from pos, so the name is read from the
		// input before it is consumed.
		String tokenText = input.substring(pos + startQName, pos + endQName);
		consumeChars(n + 1);
		// consumeChars appended the keyword, gaps and '{'; they are discarded so that only the
		// name remains.
		textBuffer.setLength(0);
		textBuffer.append(tokenText);
		return true;
	}
	
	/**
	 * Matches a keyword followed by '(' and ')' with optional whitespace or comments around and
	 * between them, such as "empty-sequence ( )"; the whole match becomes token text. The boundary
	 * check keeps "items()" from matching item.
	 */
	private boolean matchKeywordEmptyParens(String key) {
		int len = key.length();
		int n = 0;
		for (int k = 0; k < len; k++) {
			char c = key.charAt(k);
			if (c == ' ') {
				int n2 = skipWhitespaceAndComments(n);
				if (n2 == n) {
					return false;
				}
				n = n2;
			} else {
				if (peekChar(n) != key.charAt(k)) {
					return false;
				}
				n++;
			}
		}
		int ch = peekChar(n);
		if (ch == ':' || isNameChar(ch)) {
			return false;
		}
		n = skipWhitespaceAndComments(n);
		if (peekChar(n) != '(') {
			return false;
		}
		n++;
		n = skipWhitespaceAndComments(n);
		if (peekChar(n) != ')') {
			return false;
		}
		consumeChars(n + 1);
		return true;
	}
	
	/**
	 * Matches a keyword, optional whitespace (no comments) and '(', consuming through the '(' so
	 * the text is, e.g., "element(". Callers switch to state 7 to read the kind test's arguments
	 * and push the state to resume after its ')'.
	 */
	private boolean matchKeywordParen(String key) {
		int len = key.length();
		int n = 0;
		for (int k = 0; k < len; k++) {
			char c = key.charAt(k);
			if (c == ' ') {
				if (!isWhitespace(peekChar(n))) {
					return false;
				}
				do {
					n++;
				} while (isWhitespace(peekChar(n)));
			} else {
				if (peekChar(n) != key.charAt(k)) {
					return false;
				}
				n++;
			}
		}
		int ch = peekChar(n);
		if (ch == ':' || isNameChar(ch)) {
			return false;
		}
		while (isWhitespace(peekChar(n))) {
			n++;
		}
		if (peekChar(n) != '(') {
			return false;
		}
		consumeChars(n + 1);
		return true;
	}
	
	private int lexExprStart() {
		int result = 0;
		int c = peekChar(0);
		switch (c) {
		case ' ':
		case '\t':
		case '\r':
		case '\n':
			do {
				nextChar();
			} while (isWhitespace(peekChar(0)));
			return -1;
		case '(':
			if (peekChar(1) == ':') {
				// Comment bodies are read in state 16, and the state pushed here is restored at
				// the matching ':)'.
				emitLiteral("(:");
				pushState();
				state = 16;
				return -1;
			} else if (peekChar(1) == '#') {
				// No state is pushed here because lexPragmaBody sets state 0 directly after "#)".
				emitLiteral("(#");
				state = 17;
				return -1;
			} else {
				emitLiteral("(");
			}
			return 59;
		case ')':
			// ')' followed by "as" and at least one gap switches to sequence-type lexing; the
			// token text includes the ')' and the gaps. Example: ") as xs:integer" returns 199,
			// and lexItemType then reads xs:integer.
			if (matchTokenSequence(")_as ")) {
				state = 6;
				return 199;
			}
			emitLiteral(")");
			// After ')' or ']' a complete operand has been read, so an operator is expected.
			state = 1;
			return 60;
		case '[':
			emitLiteral("[");
			return 111;
		case ']':
			emitLiteral("]");
			state = 1;
			return 112;
		case '{':
			emitLiteral("{");
			return 46;
		case '}':
			emitLiteral("}");
			// A '}' with nothing saved leaves the state as it is. Otherwise the state saved when
			// the block opened is resumed, e.g. 1 after an ordered or unordered block.
			if (stackSize > 0) {
				popState();
			}
			return 47;
		case ';':
			emitLiteral(";");
			return 26;
		case ',':
			emitLiteral(",");
			return 45;
		case '?':
			emitLiteral("?");
			return 187;
		case '+':
			emitLiteral("+");
			return 97;
		case '-':
			emitLiteral("-");
			return 98;
		case '*':
			// In operand position a '*' not followed by ':' is a wildcard name test, after which
			// an operator may follow. "*:name" falls through to the name reader.
			if (peekChar(1) != ':') {
				emitLiteral("*");
				state = 1;
				return 99;
			}
			// fallthrough
		case ':':
		// These letters begin no keyword checked in this state and go straight to the name reader.
		case 'A':
		case 'B':
		case 'C':
		case 'D':
		case 'E':
		case 'F':
		case 'G':
		case 'H':
		case 'I':
		case 'J':
		case 'K':
		case 'L':
		case 'M':
		case 'N':
		case 'O':
		case 'P':
		case 'Q':
		case 'R':
		case 'S':
		case 'T':
		case 'U':
		case 'V':
		case 'W':
		case 'X':
		case 'Y':
		case 'Z':
		case 'b':
		case 'g':
		case 'h':
		case 'j':
		case 'k':
		case 'q':
		case 'r':
		case 'w':
		case 'y':
		case 'z':
			return lexNameOrFunction();
		case 'a':
			switch (peekChar(1)) {
			case 'n':
				// Index 8 holds the '-' of "ancestor-or-self" (a-n-c-e-s-t-o-r occupy 0..7), which
				// selects the axis to try.
				if (peekChar(8) == '-') {
					if (matchAxis("ancestor-or-self")) {
						return 123;
					}
					break;
				}
				if (matchAxis("ancestor")) {
					return 122;
				}
				break;
			case 't':
				// The readings of "attribute" are tried in this order: the axis "attribute::", the
				// kind test "attribute(", a constructor with a computed name "attribute {", a
				// constructor with a literal name "attribute n {", and finally "at" with a string.
				// If none matches, the word is read as a name.
				if (matchAxis("attribute")) {
					return 116;
				}
				if (matchKeywordParen("attribute")) {
					state = 7;
					// State 7 reads the kind test's arguments, and its ')' pops the 1 pushed here.
					pushState(1);
					return 193;
				}
				if (matchKeywordBlock("attribute")) {
					pushState(1);
					// Pushes 1 then 0: the first '}', which ends the name expression, pops back to
					// 0 for the content block, and the second '}' pops to 1 so an operator may
					// follow the constructor.
					pushState(0);
					return 175;
				}
				if (matchQNameBlock("attribute")) {
					// The name and '{' are already consumed, so one push is enough: the content
					// block's '}' pops to 1.
					pushState(1);
					return 174;
				}
				if (matchKeywordAndString("at")) {
					return 35;
				}
				break;
			}
			return lexNameOrFunction();
		case 'c':
			switch (peekChar(1)) {
			case 'h':
				if (matchAxis("child")) {
					return 118;
				}
				break;
			case 'o':
				if (matchKeywordParen("comment")) {
					state = 7;
					pushState(1);
					return 130;
				}
				if (matchKeywordBlock("comment")) {
					pushState(1);
					return 180;
				}
				break;
			}
			return lexNameOrFunction();
		case 'd':
			switch (peekChar(1)) {
			case 'e':
				switch (peekChar(2)) {
				case 'c':
					// The declaration phrases are tried one at a time. Each match consumes the
					// whole phrase and picks the state for what follows, e.g. 3 for the prefix,
					// '=' and URI of "declare namespace p = 'u'", and 5 for preserve or strip
					// after "declare boundary-space".
					if (matchKeyword("declare boundary-space")) {
						state = 5;
						return 194;
					}
					if (matchKeyword("declare construction")) {
						state = 5;
						return 197;
					}
					if (matchKeyword("declare option")) {
						// The option name and its value are read as ordinary tokens in state 0.
						state = 0;
						return 32;
					}
					if (matchKeyword("declare namespace")) {
						state = 3;
						return 184;
					}
					if (matchKeyword("declare default element")) {
						// State 4 then reads "namespace" and the URI string.
						state = 4;
						return 37;
					}
					if (matchKeyword("declare default function")) {
						state = 4;
						return 185;
					}
					if (matchKeyword("declare default collation")) {
						state = 3;
						return 186;
					}
					if (matchKeyword("declare function")) {
						state = 0;
						// The 0 saved here is restored by the '}' that closes the function body,
						// so another declaration can follow.
						pushState(0);
						return 198;
					}
					if (matchKeyword("declare base-uri")) {
						state = 3;
						return 33;
					}
					if (matchKeyword("declare validation lax")) {
						pushState(1);
						state = 7;
						return 42;
					}
					if (matchKeyword("declare validation strict")) {
						pushState(1);
						state = 7;
						return 43;
					}
					if (matchKeyword("declare validation skip")) {
						pushState(1);
						state = 7;
						return 44;
					}
					// The '$' is part of the match, so state 11 reads the variable name next; the
					// pushed 0 waits for a later '}'.
					if (matchTokenSequence("declare variable $")) {
						state = 11;
						pushState(0);
						return 39;
					}
					return lexNameOrFunction();
				case 's':
					// Index 10 holds the '-' of "descendant-or-self".
					if (peekChar(10) == '-') {
						if (matchAxis("descendant-or-self")) {
							return 120;
						}
						return lexNameOrFunction();
					}
					if (matchAxis("descendant")) {
						return 119;
					}
					return lexNameOrFunction();
				default:
					return lexNameOrFunction();
				}
			case 'o':
				if (matchKeywordParen("document-node")) {
					state = 7;
					pushState(1);
					return 190;
				}
				// "document-node(" has already been ruled out, so this is "document {", whose
				// closing '}' pops back to 1.
				if (matchKeywordBlock("document")) {
					pushState(1);
					return 176;
				}
				break;
			}
			return lexNameOrFunction();
		case 'e':
			switch (peekChar(1)) {
			case 'l':
				if (matchKeywordParen("element")) {
					state = 7;
					pushState(1);
					return 191;
				}
				if (matchKeywordBlock("element")) {
					pushState(1);
					pushState(0);
					return 173;
				}
				if (matchQNameBlock("element")) {
					pushState(1);
					return 172;
				}
				break;
			case 'v':
				// Like "for $", "let $" and "some $", the match consumes the '$' so that state 11
				// reads the variable name.
				if (matchTokenSequence("every $")) {
					state = 11;
					return 66;
				}
				break;
			}
			return lexNameOrFunction();
		case 'f':
			// The third character separates "following" ('l') from "for" ('r').
			switch (peekChar(2)) {
			case 'l':
				if (peekChar(9) == '-') {
					if (matchAxis("following-sibling")) {
						return 125;
					}
					break;
				}
				if (matchAxis("following")) {
					return 124;
				}
				break;
			case 'r':
				if (matchTokenSequence("for $")) {
					state = 11;
					return 48;
				}
				break;
			}
			return lexNameOrFunction();
		case 'i':
			if (peekChar(1) == 'f') {
				// "if" must be followed by '(' after optional whitespace or comments, so a name
				// such as iff is not taken as the keyword.
				if (matchTokenSequence("if_(")) {
					return 72;
				}
			} else if (peekChar(1) == 'm') {
				if (matchKeyword("import module")) {
					state = 4;
					return 38;
				}
				if (matchKeyword("import schema")) {
					state = 4;
					return 34;
				}
			}
			return lexNameOrFunction();
		case 'l':
			if (matchTokenSequence("let $")) {
				state = 11;
				return 52;
			}
			return lexNameOrFunction();
		case 'm':
			if (matchKeyword("module namespace")) {
				// "module namespace p = 'u'" then runs through state 3, as declare namespace does.
				state = 3;
				return 27;
			}
			return lexNameOrFunction();
		case 'n':
			if (peekChar(1) == 'o' && matchKeywordParen("node")) {
				state = 7;
				pushState(1);
				return 132;
			}
			return lexNameOrFunction();
		case 'o':
			if (peekChar(1) == 'r') {
				if (matchKeyword("order by")) {
					state = 1;
					return 55;
				}
				// The block contents stay in state 0, and the pushed 1 is resumed at the block's
				// '}'.
				if (matchTokenSequence("ordered_{")) {
					pushState(1);
					return 134;
				}
			}
			return lexNameOrFunction();
		case 'p':
			switch (peekChar(1)) {
			case 'a':
				if (matchAxis("parent")) {
					return 121;
				}
				break;
			case 'r':
				switch (peekChar(2)) {
				case 'e':
					// Index 9 holds the '-' of "preceding-sibling", the same position as in
					// "following-sibling" above.
					if (peekChar(9) == '-') {
						if (matchAxis("preceding-sibling")) {
							return 127;
						}
						return lexNameOrFunction();
					}
					if (matchAxis("preceding")) {
						return 126;
					}
					return lexNameOrFunction();
				case 'i':
				case 'o':
					// The three forms need different characters after the keyword ('{', a name, or
					// '('), so at most one of them can match and the order of the tries does not
					// matter.
					if (matchKeywordBlock("processing-instruction")) {
						pushState(1);
						pushState(0);
						return 179;
					}
					if (matchQNameBlock("processing-instruction")) {
						pushState(1);
						return 178;
					}
					if (matchKeywordParen("processing-instruction")) {
						state = 7;
						pushState(1);
						return 129;
					}
					return lexNameOrFunction();
				default:
					return lexNameOrFunction();
				}
			}
			return lexNameOrFunction();
		case 's':
			switch (peekChar(1)) {
			case 'e':
				if (matchAxis("self")) {
					return 117;
				}
				break;
			case 'o':
				if (matchTokenSequence("some $")) {
					state = 11;
					return 65;
				}
				break;
			case 't':
				if (matchKeyword("stable order by")) {
					state = 1;
					return 54;
				}
				break;
			}
			return lexNameOrFunction();
		case 't':
			switch (peekChar(1)) {
			case 'e':
				if (matchKeywordParen("text")) {
					state = 7;
					pushState(1);
					return 131;
				}
				if (matchKeywordBlock("text")) {
					pushState(1);
					return 177;
				}
				break;
			case 'y':
				// The state stays 0 for the operand expression inside the parentheses.
				if (matchTokenSequence("typeswitch_(")) {
					return 68;
				}
				break;
			}
			return lexNameOrFunction();
		case 'u':
			if (matchTokenSequence("unordered_{")) {
				pushState(1);
				return 13;
			}
			return lexNameOrFunction();
		case 'v':
			// "validate {" is tried first. The mode words after validate move to state 7 with 1
			// saved, except global, which stays in state 0.
			if (matchTokenSequence("validate_{")) {
				pushState(1);
				return 135;
			}
			if (matchKeyword("validate global")) {
				pushState(1);
				return 136;
			}
			if (matchKeyword("validate context")) {
				pushState(1);
				state = 7;
				return 137;
			}
			if (matchKeyword("validate lax")) {
				pushState(1);
				state = 7;
				return 138;
			}
			if (matchKeyword("validate strict")) {
				pushState(1);
				state = 7;
				return 139;
			}
			if (matchKeyword("validate skip")) {
				pushState(1);
				state = 7;
				return 140;
			}
			return lexNameOrFunction();
		case 'x':
			// The token text is the version string's contents, e.g. 1.0.
			if (matchKeywordAndString("xquery version")) {
				return 31;
			}
			return lexNameOrFunction();
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			// A number is a complete operand, so an operator is expected next.
			result = readNumber();
			state = 1;
			return result;
		case '@':
			emitLiteral("@");
			return 115;
		case '\"':
			result = readStringLiteral(c);
			state = 1;
			return result;
		case '\'':
			result = readStringLiteral(c);
			state = 1;
			return result;
		case '.':
			int dot1 = peekChar(1);
			// '.' followed by a digit starts a number such as .5; otherwise the input is ".." or
			// ".", and either one is a complete operand.
			if (dot1 >= '0' && dot1 <= '9') {
				result = readNumber();
				state = 1;
				return result;
			}
			if (dot1 == '.') {
				emitLiteral("..");
				state = 1;
				return 114;
			}
			emitLiteral(".");
			state = 1;
			return 113;
		case '$':
			emitLiteral("$");
			// The variable name after '$' is read in state 11.
			state = 11;
			return 50;
		case '/':
			if (peekChar(1) == '/') {
				emitLiteral("//");
				// "//" never stands alone: state 0 remains to read the step.
				return 110;
			}
			emitLiteral("/");
			// A '/' followed by whitespace is taken as a complete operand by itself, so an
			// operator is expected. Otherwise state 0 remains to read the step that follows.
			if (isWhitespace(peekChar(0))) {
				state = 1;
			}
			return 109;
		case '<':
			switch (peekChar(1)) {
			case '!':
				// Direct comments, CDATA sections and processing instructions each push 1, so
				// operator state resumes at their close.
				if (peekChar(2) == '-' && peekChar(3) == '-') {
					emitLiteral("<!--");
					pushState(1);
					state = 15;
					return 165;
				}
				if (    peekChar(2) == '['
						&& peekChar(3) == 'C'
						&& peekChar(4) == 'D'
						&& peekChar(5) == 'A'
						&& peekChar(6) == 'T'
						&& peekChar(7) == 'A'
						&& peekChar(8) == '[') {
					emitLiteral("<![CDATA[");
					pushState(1);
					state = 20;
					return 162;
				}
				break;
			case '?':
				emitLiteral("<?");
				pushState(1);
				state = 18;
				return 168;
			// '<' followed by whitespace does not start a tag. It is returned as 82, the type
			// lexOperator gives '<', and the state stays 0.
			case 0x20:
			case 0x09:
			case 0x0A:
			case 0x0D:
				emitLiteral("<");
				return 82;
			}
			// Starts a direct element tag: state 12 reads the tag, and the pushed 1 is resumed
			// when "/>" or the end tag's '>' pops it.
			emitLiteral("<");
			state = 12;
			pushState(1);
			return 147;
		default:
			// Non-ASCII name start characters reach the name reader here; anything else throws.
			if (isNameStartChar(c)) {
				return lexNameOrFunction();
			}
			unexpectedChar();
			return -1;
		}
	}

	/**
	 * State 1: reads a token after a complete operand, mostly operators and clause keywords. Most
	 * branches return to state 0 because an operand must follow, while ')', ']', strings and
	 * numbers keep state 1. Keyword matchers check the word boundary, so a failed match, or any
	 * letter without keywords, falls to lexNameNoState at the end, which reads the word as a name.
	 */
	private int lexOperator() {
		int result = 0;
		int c = peekChar(0);
		switch (c) {
		case ' ':
		case '\t':
		case '\r':
		case '\n':
			do {
				nextChar();
			} while (isWhitespace(peekChar(0)));
			return -1;
		case '(':
			if (peekChar(1) == ':') {
				emitLiteral("(:");
				pushState();
				state = 16;
				return -1;
			}
			emitLiteral("(");
			state = 0;
			return 59;
		case ')':
			if (matchTokenSequence(")_as ")) {
				state = 6;
				return 199;
			}
			emitLiteral(")");
			return 60;
		case ']':
			emitLiteral("]");
			return 112;
		case '[':
			emitLiteral("[");
			state = 0;
			return 111;
		case '}':
			emitLiteral("}");
			if (stackSize > 0) {
				popState();
			}
			return 47;
		case '{':
			emitLiteral("{");
			state = 0;
			return 46;
		case '=':
			emitLiteral("=");
			state = 0;
			return 29;
		case ';':
			emitLiteral(";");
			state = 0;
			return 26;
		case ',':
			emitLiteral(",");
			state = 0;
			return 45;
		case '?':
			emitLiteral("?");
			state = 0;
			return 187;
		case '+':
			emitLiteral("+");
			state = 0;
			return 97;
		case '-':
			emitLiteral("-");
			state = 0;
			return 98;
		case '*':
			if (peekChar(1) != ':') {
				emitLiteral("*");
				state = 0;
				return 99;
			}
			// "*:name" after an operand is read as a name without changing the state.
			return lexNameNoState();
		case ':':
			int colon1 = peekChar(1);
			if (colon1 == '=') {
				emitLiteral(":=");
				state = 0;
				return 40;
			}
			// A ':' not followed by '=' is consumed without being kept, and the name after it is
			// then read.
			nextChar();
			return lexNameNoState();
		case '|':
			emitLiteral("|");
			state = 0;
			return 103;
		case '>':
			switch (peekChar(1)) {
			case '=':
				emitLiteral(">=");
				state = 0;
				return 85;
			case '>':
				emitLiteral(">>");
				state = 0;
				return 95;
			default:
				emitLiteral(">");
				state = 0;
				return 84;
			}
		case '<':
			switch (peekChar(1)) {
			case '=':
				emitLiteral("<=");
				state = 0;
				return 83;
			case '<':
				emitLiteral("<<");
				state = 0;
				return 94;
			default:
				emitLiteral("<");
				state = 0;
				return 82;
			}
		case '!':
			// '!' is only valid as part of "!="; both characters become token text through
			// consumeChar, and a missing '=' throws.
			consumeChar();
			expectCharAppend('=');
			state = 0;
			return 81;
		case '$':
			emitLiteral("$");
			state = 11;
			return 50;
		case '\"':
			// String literals and numbers here return without changing the state, which stays 1.
			result = readStringLiteral(c);
			return result;
		case '\'':
			result = readStringLiteral(c);
			return result;
		case '.':
			int dot1 = peekChar(1);
			if (dot1 >= '0' && dot1 <= '9') {
				result = readNumber();
				return result;
			}
			if (dot1 == '.') {
				emitLiteral("..");
				return 114;
			}
			emitLiteral(".");
			return 113;
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			result = readNumber();
			return result;
		case '/':
			if (peekChar(1) == '/') {
				emitLiteral("//");
				state = 0;
				return 110;
			}
			emitLiteral("/");
			// After an operand a slash always takes a step, whitespace or not.
			state = 0;
			return 109;
		case 'a':
			switch (peekChar(1)) {
			case 'n':
				if (matchKeyword("and")) {
					state = 0;
					return 76;
				}
			break;
			case 's':
				if (peekChar(2) == 'c') {
					// Tried before "ascending", which would otherwise match the first word of this
					// phrase, since the space after it passes the boundary check.
					if (matchKeyword("ascending if")) {
						return 58;
					}
					if (matchKeyword("ascending")) {
						return 56;
					}
					break;
				}
				// "as" switches to sequence-type lexing in state 6; the boundary check stops it
				// from matching longer words such as assert.
				if (matchKeyword("as")) {
					state = 6;
					return 71;
				}
			break;
			case 't':
				// "at" followed by a quoted string gives 35 with the string contents as text; a
				// bare "at" gives 49.
				if (matchKeywordAndString("at")) {
					state = 0;
					return 35;
				}
				if (matchKeyword("at")) {
					state = 0;
					return 49;
				}
			break;
			}
		break;
		case 'w':
			if (matchKeyword("where")) {
				state = 0;
				return 53;
			}
		break;
		case 'c':
			// Later letters tell the c keywords apart: "co" for collation, 't' at index 3 for cast
			// and castable, with 'a' at index 4 only in castable; anything else may be case.
			if (peekChar(1) == 'o') {
				if (matchKeyword("collation")) {
					return 63;
				}
			} else if (peekChar(3) == 't') {
				if (peekChar(4) == 'a') {
					if (matchKeyword("castable as")) {
						state = 6;
						return 79;
					}
				} else if (matchKeyword("cast as")) {
					state = 6;
					return 80;
				}
			} else if (matchKeyword("case")) {
				state = 6;
				return 70;
			}
		break;
		case 'd':
			switch (peekChar(1)) {
			case 'i':
				if (matchKeyword("div")) {
					state = 0;
					return 100;
				}
			break;
			case 'e':
				switch (peekChar(2)) {
				case 'f':
					if (matchKeyword("default")) {
						return 69;
					}
				break;
				case 's':
					if (matchKeyword("descending")) {
						return 57;
					}
				break;
				case 'c':
					if (matchKeyword("declare boundary-space")) {
						state = 5;
						return 194;
					}
					if (matchKeyword("declare construction")) {
						state = 5;
						return 197;
					}
					if (matchKeyword("declare base-uri")) {
						state = 3;
						return 33;
					}
					if (matchKeyword("declare namespace")) {
						state = 3;
						return 184;
					}
					if (matchKeyword("declare default element")) {
						state = 4;
						return 37;
					}
					if (matchKeyword("declare default function")) {
						state = 4;
						return 185;
					}
					if (matchKeyword("declare default collation")) {
						state = 3;
						return 186;
					}
					if (matchKeyword("declare function")) {
						state = 0;
						pushState(0);
						return 198;
					}
				break;
				}
			break;
			}
		break;
		case 'e':
			switch (peekChar(1)) {
			case 'l':
				if (matchKeyword("else")) {
					state = 0;
					return 74;
				}
			break;
			case 'm':
				if (matchKeyword("empty greatest")) {
					return 61;
				}
				if (matchKeyword("empty least")) {
					return 62;
				}
			break;
			case 'q':
				if (matchKeyword("eq")) {
					state = 0;
					return 86;
				}
			break;
			case 'v':
				if (matchTokenSequence("every $")) {
					state = 11;
					return 66;
				}
			//$FALL-THROUGH$
			case 'x':
				if (peekChar(2) == 'c') {
					if (matchKeyword("except")) {
						state = 0;
						return 106;
					}
				} else if (peekChar(2) == 't' && matchKeyword("external")) {
					state = 1;
					return 41;
				}
			break;
			}
		break;
		case 'f':
			if (matchTokenSequence("for $")) {
				state = 11;
				return 48;
			}
		break;
		case 'g':
			switch (peekChar(1)) {
			case 'e':
				if (matchKeyword("ge")) {
					state = 0;
					return 91;
				}
			break;
			case 't':
				if (matchKeyword("gt")) {
					state = 0;
					return 90;
				}
			break;
			}
		break;
		case 'l':
			switch (peekChar(1)) {
			case 't':
				if (matchKeyword("lt")) {
					state = 0;
					return 88;
				}
			break;
			case 'e':
				if (matchTokenSequence("let $")) {
					state = 11;
					return 52;
				}
				if (matchKeyword("le")) {
					state = 0;
					return 89;
				}
			break;
			}
		break;
		case 'm':
			if (matchKeyword("mod")) {
				state = 0;
				return 102;
			}
		break;
		case 'n':
			if (matchKeyword("ne")) {
				state = 0;
				return 87;
			}
		break;
		case 'o':
			if (peekChar(1) == 'r') {
				if (peekChar(2) == 'd') {
					if (matchKeyword("order by")) {
						state = 0;
						return 55;
					}
				} else {
					if (matchKeyword("or")) {
						state = 0;
						return 75;
					}
				}
			}
		break;
		case 'i':
			switch (peekChar(1)) {
			case 'n':
				// "instance of" and "intersect" are chosen by the third letter. If neither
				// matches, "in" is still tried, and its boundary check rejects a longer word such
				// as a bare "instance".
				switch (peekChar(2)) {
				case 's':
					if (matchKeyword("instance of")) {
						state = 6;
						return 77;
					}
				break;
				case 't':
					if (matchKeyword("intersect")) {
						state = 0;
						return 105;
					}
				break;
				}
				if (matchKeyword("in")) {
					state = 0;
					return 51;
				}
			break;
			case 'd':
				if (matchKeyword("idiv")) {
					state = 0;
					return 101;
				}
			break;
			case 'm':
				if (matchKeyword("import module")) {
					state = 4;
					return 38;
				}
				if (matchKeyword("import schema")) {
					state = 4;
					return 34;
				}
			break;
			case 's':
				// The third letter splits "isnot" from "is"; a failed "isnot" goes to the name
				// reader without trying "is".
				if (peekChar(2) == 'n') {
					if (matchKeyword("isnot")) {
						state = 0;
						return 93;
					}
					break;
				}
				if (matchKeyword("is")) {
					state = 0;
					return 92;
				}
			break;
			}
		break;
		case 's':
			switch (peekChar(1)) {
			case 'o':
				if (matchTokenSequence("some $")) {
					state = 11;
					return 65;
				}
			break;
			case 't':
				if (matchKeyword("stable order by")) {
					state = 0;
					return 54;
				}
			break;
			case 'a':
				if (matchKeyword("satisfies")) {
					state = 0;
					return 67;
				}
			break;
			}
		break;
		case 'r':
			if (matchKeyword("return")) {
				state = 0;
				return 64;
			}
		break;
		case 't':
			switch (peekChar(1)) {
			case 'h':
				if (matchKeyword("then")) {
					state = 0;
					return 73;
				}
			break;
			case 'o':
				if (matchKeyword("to")) {
					state = 0;
					return 96;
				}
			break;
			case 'y':
				if (matchTokenSequence("typeswitch_(")) {
					return 68;
				}
			break;
			case 'r':
				if (matchKeyword("treat as")) {
					state = 6;
					return 78;
				}
			break;
			}
		break;
		case 'u':
			if (matchKeyword("union")) {
				state = 0;
				return 104;
			}
		break;
		case 'v':
			// After an operand, "validate {" starts a block in state 0 and resumes state 1 at its
			// '}'.
			if (peekChar(1) == 'a' && matchTokenSequence("validate_{")) {
				pushState(1);
				state = 0;
				return 135;
			}
		break;
		// These letters begin no keyword in this state and go directly to the name reader below.
		case 'b':
		case 'h':
		case 'j':
		case 'k':
		case 'p':
		case 'q':
		case 'x':
		case 'y':
		case 'z':
		break;
		default:
			if (isNameStartChar(c)) {
				return lexNameNoState();
			}
			unexpectedChar();
			return -1;
		}
		// Every letter whose keywords did not match ends up here and is read as a name, with the
		// state unchanged.
		return lexNameNoState();
	}

	/**
	 * State 2: reads a name test, a wildcard, '.' or '..', skipping whitespace and comments first.
	 * Names and "*:" forms go to lexWildcardName, which sets state 1.
	 */
	private int lexQNameStart() {
		int result = 0;
		int c = peekChar(0);
		switch (c) {
		case '*':
			break;
		case ' ':
		case '\t':
		case '\r':
		case '\n':
			do {
				nextChar();
			} while (isWhitespace(peekChar(0)));
			return -1;
		case '(':
			if (peekChar(1) == ':') {
				emitLiteral("(:");
				pushState();
				state = 16;
				return -1;
			}
			break;
		case '.':
			if (peekChar(1) == '.') {
				emitLiteral("..");
				state = 1;
				return 114;
			} else {
				emitLiteral(".");
				state = 1;
				return 113;
			}
		default:
			if (isNameStartChar(c)) {
				state = 1;
				return lexWildcardName();
			}
			unexpectedChar();
			return -1;
		}
		// A '*' not followed by ':' is returned as a token by itself, and an operand is expected
		// next in state 0.
		if (peekChar(1) != ':') {
			emitLiteral("*");
			state = 0;
			return 99;
		}
		result = lexWildcardName();
		if (result == 128) {
			state = 1;
		}
		return result;
	}

	/**
	 * State 3: follows a namespace-declaring phrase. It reads an NCName prefix without changing
	 * state, then '=', then the URI string, after which state 0 resumes. Example: "declare
	 * namespace p = 'u'" yields the phrase, then p as 28, '=' as 29 and u as 30.
	 */
	private int lexCompareState() {
		int result = 0;
		int c = peekChar(0);
		switch (c) {
		case ' ':
		case '\t':
		case '\r':
		case '\n':
			do {
				nextChar();
			} while (isWhitespace(peekChar(0)));
			return -1;
		case '(':
			if (peekChar(1) == ':') {
				emitLiteral("(:");
				pushState();
				state = 16;
				return -1;
			}
			break;
		case '\"':
			result = readStringLiteral(c);
			state = 0;
			return result;
		case '\'':
			result = readStringLiteral(c);
			state = 0;
			return result;
		case '=':
			break;
		default:
			return readNCNameToken();
		}
		emitLiteral("=");
		return 29;
	}

	/**
	 * State 4: reads what follows "import module", "import schema" or "declare default
	 * element/function". Each keyword narrows the next state, and a string literal or "at" with
	 * its string returns to state 0. Example: "import module namespace m = 'u' at 'f'" moves to 3
	 * after namespace and to 0 after 'u', and then state 0 matches "at 'f'" through
	 * matchKeywordAndString. Any other input throws.
	 */
	private int lexNamespaceDecl() {
		int result = 0;
		int c = peekChar(0);
		switch (c) {
		case ' ':
		case '\t':
		case '\r':
		case '\n':
			do {
				nextChar();
			} while (isWhitespace(peekChar(0)));
			return -1;
		case '(':
			if (peekChar(1) == ':') {
				emitLiteral("(:");
				pushState();
				state = 16;
				return -1;
			}
			break;
		case 'a':
			if (matchKeywordAndString("at")) {
				state = 0;
				return 35;
			}
			break;
		case 'd':
			if (matchKeyword("default element")) {
				state = 4;
				return 37;
			}
			if (matchKeyword("default function")) {
				state = 4;
				return 185;
			}
			break;
		case 'n':
			if (matchKeyword("namespace")) {
				state = 3;
				return 36;
			}
			break;
		case '\"':
			result = readStringLiteral(c);
			state = 0;
			return result;
		case '\'':
			result = readStringLiteral(c);
			state = 0;
			return result;
		default:
			unexpectedChar();
			return -1;
		}
		unexpectedChar();
		return -1;
	}

	/**
	 * State 5: reads preserve or strip after "declare boundary-space" or "declare construction"
	 * and then returns to state 0. An '=' is accepted without changing the state, and anything
	 * else throws.
	 */
	private int lexBoundarySpace() {
		int c = peekChar(0);
		switch (c) {
		case ' ':
		case '\t':
		case '\r':
		case '\n':
			do {
				nextChar();
			} while (isWhitespace(peekChar(0)));
			return -1;
		case '(':
			if (peekChar(1) == ':') {
				emitLiteral("(:");
				pushState();
				state = 16;
				return -1;
			}
			break;
		case 'p':
			if (matchKeyword("preserve")) {
				state = 0;
				return 195;
			}
			break;
		case 's':
			if (matchKeyword("strip")) {
				state = 0;
				return 196;
			}
			break;
		case '=':
			emitLiteral("=");
			return 29;
		default:
			unexpectedChar();
			return -1;
		}
		unexpectedChar();
		return -1;
	}

	/**
	 * State 7: reads the arguments of a kind test or what follows a validate mode. ')' pops the
	 * state pushed when the '(' was matched, a name or '*' moves to state 8, and '{' starts the
	 * validate block in state 0. context and global are checked as keywords before falling back to
	 * names.
	 */
	private int lexVarContext() {
		int result = 0;
		int c = peekChar(0);
		switch (c) {
		case ' ':
		case '\t':
		case '\r':
		case '\n':
			do {
				nextChar();
			} while (isWhitespace(peekChar(0)));
			return -1;
		case '\'':
			result = readStringLiteral(c);
			return result;
		case '\"':
			result = readStringLiteral(c);
			return result;
		case ')':
			emitLiteral(")");
			popState();
			return 60;
		case '*':
			emitLiteral("*");
			state = 8;
			return 99;
		case '{':
			emitLiteral("{");
			state = 0;
			return 46;
		case '@':
			emitLiteral("@");
			return 115;
		case 'c':
			if (peekChar(1) == 'o' && matchKeyword("context")) {
				return 144;
			}
			return lexNameTestAxis();
		case 'g':
			if (peekChar(1) == 'l' && matchKeyword("global")) {
				return 145;
			}
			return lexNameTestAxis();
		default:
			if (isNameStartChar(c)) {
				return lexNameTestAxis();
			}
			unexpectedChar();
		}
		return -1;
	}

	/**
	 * State 8: follows a name inside a kind test and accepts ',' (back to state 7 for the type
	 * name), ')' (which pops), '{' or nillable. Example: "element(e, t)" runs 7, then 8 after e, 7
	 * after ',', 8 after t, and the ')' pops.
	 */
	private int lexElementDecl() {
		int c = peekChar(0);
		switch (c) {
		case ' ':
		case '\t':
		case '\r':
		case '\n':
			do {
				nextChar();
			} while (isWhitespace(peekChar(0)));
			return -1;
		case ',':
			emitLiteral(",");
			state = 7;
			return 45;
		case '{':
			emitLiteral("{");
			state = 0;
			return 46;
		case ')':
			emitLiteral(")");
			popState();
			return 60;
		case 'n':
			if (matchKeyword("nillable")) {
				return 192;
			}
			// fallthrough
		default:
			unexpectedChar();
		}
		return -1;
	}

	/**
	 * State 6: reads a sequence type after as, instance of, cast as, treat as or case. Kind tests
	 * push 9 so an occurrence indicator is checked after their ')'. "empty-sequence()" takes no
	 * indicator and goes straight to state 1, while "item()" and other names go to state 9.
	 */
	private int lexItemType() {
		int c = peekChar(0);
		switch (c) {
		case ' ':
		case '\t':
		case '\r':
		case '\n':
			do {
				nextChar();
			} while (isWhitespace(peekChar(0)));
			return -1;
		case 'a':
			if (matchKeywordParen("attribute")) {
				state = 7;
				pushState(9);
				return 193;
			}
			return lexWildcardNameItem();
		case 'c':
			if (matchKeywordParen("comment")) {
				state = 7;
				pushState(9);
				return 130;
			}
			return lexWildcardNameItem();
		case 'd':
			if (matchKeywordParen("document-node")) {
				state = 7;
				pushState(9);
				return 190;
			}
			return lexWildcardNameItem();
		case 'e':
			if (matchKeywordParen("element")) {
				state = 7;
				pushState(9);
				return 191;
			}
			if (matchKeywordEmptyParens("empty-sequence")) {
				state = 1;
				return 188;
			}
			return lexWildcardNameItem();
		case 'i':
			if (matchKeywordEmptyParens("item")) {
				state = 9;
				return 189;
			}
			return lexWildcardNameItem();
		case 'n':
			if (matchKeywordParen("node")) {
				state = 7;
				pushState(9);
				return 132;
			}
			return lexWildcardNameItem();
		case 'p':
			if (matchKeywordParen("processing-instruction")) {
				state = 7;
				pushState(9);
				return 129;
			}
			return lexWildcardNameItem();
		case 't':
			if (matchKeywordParen("text")) {
				state = 7;
				pushState(9);
				return 131;
			}
			return lexWildcardNameItem();
		case '(':
			if (peekChar(1) == ':') {
				emitLiteral("(:");
				pushState();
				state = 16;
				return -1;
			} else if (peekChar(1) == '#') {
				emitLiteral("(#");
				state = 17;
				return -1;
			}
			unexpectedChar();
			return -1;
		case '$':
			emitLiteral("$");
			state = 11;
			return 50;
		default:
			if (isNameStartChar(c)) {
				return lexWildcardNameItem();
			}
			unexpectedChar();
		}
		return -1;
	}

	/**
	 * State 9: a '?', '*' or '+' right after a type is an occurrence indicator. Anything else is
	 * handed to lexOperator in state 1 on the same character, so a '*' just after "as xs:integer"
	 * is always taken here.
	 */
	private int lexOccurrence() {
		int c = peekChar(0);
		switch (c) {
		case ' ':
		case '\t':
		case '\r':
		case '\n':
			do {
				nextChar();
			} while (isWhitespace(peekChar(0)));
			return -1;
		case '?':
			emitLiteral("?");
			state = 1;
			return 187;
		case '*':
			emitLiteral("*");
			state = 1;
			return 99;
		case '+':
			emitLiteral("+");
			state = 1;
			return 97;
		default:
			state = 1;
			return lexOperator();
		}
	}

	/**
	 * State 11: reads the variable name after '$'. Unlike most states, whitespace here is returned
	 * as a 155 token carrying its text instead of being skipped.
	 */
	private int lexVarDeclEnd() {
		int c = peekChar(0);
		switch (c) {
		case ' ':
		case '\t':
		case '\r':
		case '\n':
			consumeWhitespace();
			return 155;
		case '(':
			if (peekChar(1) == ':') {
				emitLiteral("(:");
				pushState();
				state = 16;
				return -1;
			}
			unexpectedChar();
			return -1;
		default:
			if (isNameStartChar(c)) {
				return lexVarNameOrQName();
			}
			unexpectedChar();
		}
		return -1;
	}

	/**
	 * State 12: inside a direct element's start tag. Whitespace comes back as 155 with its text,
	 * names as 148, '=' as 156, and each quote opens value state 21 or 22. '>' switches to content
	 * state 13, and "/>" pops the state pushed when the tag opened. A '{' pushes 12 and reads an
	 * enclosed expression in state 0 until its '}' pops back.
	 */
	private int lexDirectElementTag() {
		int c = peekChar(0);
		switch (c) {
		case ' ':
		case '\t':
		case '\r':
		case '\n':
			consumeWhitespace();
			return 155;
		case '/':
			if (peekChar(1) == '>') {
				emitLiteral("/>");
				popState();
				return 149;
			}
			unexpectedChar();
			return -1;
		case '{':
			consumeChar();
			pushState();
			state = 0;
			return 46;
		case '>':
			emitLiteral(">");
			state = 13;
			return 150;
		case '"':
			emitLiteral("\"");
			state = 21;
			return 157;
		case '\'':
			emitLiteral("'");
			state = 22;
			return 159;
		case '=':
			emitLiteral("=");
			return 156;
		}
		if (isNameStartChar(c)) {
			readQName();
			return 148;
		}
		unexpectedChar();
		return -1;
	}

	/**
	 * State 13: element content. A '<' opens an end tag (state 14) or a nested element, comment,
	 * PI or CDATA section, pushing 13 to return to. A single '{' opens an enclosed expression, and
	 * a single '}' at the start returns 47 without popping. Anything else starts a text run.
	 */
	private int lexElementContent() {
		int c = peekChar(0);
		switch (c) {
		case '<':
			if (peekChar(1) == '/') {
				emitLiteral("</");
				state = 14;
				return 152;
			}
			if (peekChar(1) == '?') {
				emitLiteral("<?");
				pushState();
				state = 18;
				return 168;
			}
			if (peekChar(1) == '!' && peekChar(2) == '-' && peekChar(3) == '-') {
				emitLiteral("<!--");
				pushState();
				state = 15;
				return 165;
			}
			if (    peekChar(1) == '!'
					&& peekChar(2) == '['
					&& peekChar(3) == 'C'
					&& peekChar(4) == 'D'
					&& peekChar(5) == 'A'
					&& peekChar(6) == 'T'
					&& peekChar(7) == 'A'
					&& peekChar(8) == '[') {
				emitLiteral("<![CDATA[");
				pushState();
				state = 20;
				return 162;
			}
			emitLiteral("<");
			pushState();
			state = 12;
			return 147;
		case '{':
			if (peekChar(1) != '{') {
				emitLiteral("{");
				pushState();
				state = 0;
				return 46;
			}
			break;
		case '}':
			if (peekChar(1) != '}') {
				emitLiteral("}");
				return 47;
			}
			break;
		default:
			// proceed below
		}
		// Stays true while only whitespace has been appended; any other character, brace or
		// reference clears it, and it picks 151 or 154 for the run.
		boolean whiteSpace = true;
		while (true) {
			switch (c) {
			case '{':
				if (peekChar(1) == c) {
					whiteSpace = false;
					nextChar();
					consumeChar();
					break;
				}
			//$FALL-THROUGH$
			case '<':
				// The '<' or single '{' is left unread for the next call, whose first switch
				// handles it. An empty buffer returns -1 so no empty token is produced.
				return textBuffer.length() == 0 ? -1 : whiteSpace ? 151 : 154;
			case '}':
				// Inside a run, "}}" adds one '}' and a lone '}' is kept as text. There is no
				// end-of-input exit: -1 reaches the default branch and nextChar throws.
				whiteSpace = false;
				if (peekChar(1) == c) {
					nextChar();
				}
				consumeChar();
				break;
			case '&':
				whiteSpace = false;
				readEntityRef();
				break;
			case '(':
				whiteSpace = false;
				consumeChar();
				break;
			case ' ':
			case '\t':
			case '\r':
			case '\n':
				consumeChar();
				break;
			default:
				whiteSpace = false;
				consumeChar();
				break;
			}
			c = peekChar(0);
		}
	}

	/**
	 * State 14: after "</". Reads the name (148) and whitespace (155). '>' pops the state pushed
	 * when the element opened, 13 for a nested element or 1 for an outermost one. A '{' reads an
	 * enclosed expression and returns here.
	 */
	private int lexEndTag() {
		int c = peekChar(0);
		if (c == '>') {
			emitLiteral(">");
			popState();
			return 153;
		}
		if (c == '{') {
			emitLiteral("{");
			pushState();
			state = 0;
			return 46;
		}
		if (isNameStartChar(c)) {
			readQName();
			return 148;
		}
		if (isWhitespace(c)) {
			consumeWhitespace();
			return 155;
		}
		unexpectedChar();
		return -1;
	}

	/**
	 * State 15: direct comment. The text up to "-->" comes back as one 166 token, then "-->"
	 * itself as 167 with a pop, so an empty comment gives 167 at once. A missing "-->" throws at
	 * end of input.
	 */
	private int lexDirectComment() {
		if (peekChar(0) == '-' && peekChar(1) == '-' && peekChar(2) == '>') {
			emitLiteral("-->");
			popState();
			return 167;
		}
		do {
			consumeChar();
		} while (peekChar(0) != '-' || peekChar(1) != '-' || peekChar(2) != '>');
		return 166;
	}

	/**
	 * State 16: body of an XQuery comment, which produces no tokens. Each "(:" pushes 16 again and
	 * each ":)" pops, so the comment ends at its matching close and the state from before the
	 * outermost "(:" is restored.
	 */
	private int lexCommentBody() {
		int c = peekChar(0);
		switch (c) {
		case ':':
			if (peekChar(1) == ')') {
				emitLiteral(":)");
				popState();
				return -1;
			}
			// fallthrough
		case '(':
			if (peekChar(1) == ':') {
				emitLiteral("(:");
				pushState();
				state = 16;
				return -1;
			}
			// fallthrough
		default:
			// proceed below
		}
		// Skips at least one character and stops in front of the next ":)" or "(:", leaving it for
		// the switch above on the next call; at end of input nextChar throws.
		do {
			nextChar();
		} while ((peekChar(0) != ':' || peekChar(1) != ')') && (peekChar(0) != '(' || peekChar(1) != ':'));
		return -1;
	}

	private int lexPragmaBody() {
		switch (peekChar(0)) {
					case ' ':
					case '\t':
					case '\r':
					case '\n':
						do {
							nextChar();
						} while (isWhitespace(peekChar(0)));
				break;
		}
		while (true) {
			switch (peekChar(0)) {
				case '#':
					if (peekChar(1) == ')') {
						skipChars(2);
						state = 0;
						return 108;
					}
            	break;
			}
			consumeChar();
		}
	}

	private int lexPragmaBodyStart() {
		int c = peekChar(0);
		switch (c) {
		case ' ':
		case '\t':
		case '\r':
		case '\n':
			do {
				nextChar();
			} while (isWhitespace(peekChar(0)));
			return -1;
		default:
			if (isNameStartChar(c)) {
				return lexNCNameOrTest();
			}
			unexpectedChar();
			return -1;
		}
	}

	/**
	 * State 18: after "<?". The target name must follow immediately, with no whitespace before it;
	 * state 19 comes next.
	 */
	private int lexPITarget() {
		if (!isNameStartChar(peekChar(0))) {
			unexpectedChar();
		}
		do {
			consumeChar();
		} while (isNameChar(peekChar(0)));
		state = 19;
		return 169;
	}

	/**
	 * State 19: whitespace after the target is dropped, the text up to "?>" is returned as 170,
	 * and "?>" returns 171 with a pop. A PI with only whitespace after its target gives 171
	 * directly.
	 */
	private int lexPIBody() {
		while (isWhitespace(peekChar(0))) {
			nextChar();
		}
		if (peekChar(0) == '?' && peekChar(1) == '>') {
			emitLiteral("?>");
			popState();
			return 171;
		}
		do {
			consumeChar();
		} while (peekChar(0) != '?' || peekChar(1) != '>');
		return 170;
	}

	/**
	 * State 20: CDATA content up to "]]>" comes back as 163 with no reference decoding, then "]]>"
	 * as 164 with a pop.
	 */
	private int lexCDataBody() {
		if (peekChar(0) == ']' && peekChar(1) == ']' && peekChar(2) == '>') {
			emitLiteral("]]>");
			popState();
			return 164;
		}
		do {
			consumeChar();
		} while (peekChar(0) != ']' || peekChar(1) != ']' || peekChar(2) != '>');
		return 163;
	}

	/**
	 * State 21: a double-quoted attribute value inside a direct tag. The value comes back as 161
	 * chunks, split where a single '{' opens an enclosed expression (46, pushing 21) or where a
	 * quote appears. Doubled quotes and braces each add one character, and references are decoded.
	 * The closing quote returns 158 and goes back to tag state 12.
	 */
	private int lexDoubleQuoteContent() {
		int c = peekChar(0);
		switch (c) {
		case '"':
			if (peekChar(1) != c) {
				emitLiteral("\"");
				state = 12;
				return 158;
			}
			// A doubled quote: the first one is skipped here and the second is appended below.
			nextChar();
			break;
		case '&':
			readEntityRef();
			break;
		case '{':
			if (peekChar(1) != c) {
				emitLiteral("{");
				pushState();
				state = 0;
				return 46;
			}
			nextChar();
			break;
		case '}':
			if (peekChar(1) == c) {
				nextChar();
			}
			break;
		default:
			// proceed below
		}
		// an entity reference has already appended its character
		if (c != '&') {
			consumeChar();
		}
		while (true) {
			c = peekChar(0);
			switch (c) {
			case '"':
				// Any '"' ends this chunk; the next call decides whether it is a doubled quote or
				// the closing one.
				return 161;
			case '&':
				readEntityRef();
				continue;
			case '{':
				if (peekChar(1) != c) {
					return 161;
				}
				nextChar();
				break;
			case '}':
				if (peekChar(1) == c) {
					nextChar();
				}
				break;
			default:
				// proceed below
			}
			consumeChar();
		}
	}

	/**
	 * Mirrors the double-quoted form for values in single quotes: the close returns 160 and goes
	 * back to state 12, while the content chunks are still 161.
	 */
	private int lexSingleQuoteContent() {
		int c = peekChar(0);
		switch (c) {
		case '&':
			readEntityRef();
			break;
		case '\'':
			if (peekChar(1) != c) {
				emitLiteral("'");
				state = 12;
				return 160;
			}
			nextChar();
			break;
		case '{':
			if (peekChar(1) != c) {
				emitLiteral("{");
				pushState();
				state = 0;
				return 46;
			}
			nextChar();
			break;
		case '}':
			if (peekChar(1) == c) {
				nextChar();
			}
			break;
		default:
			// proceed below
		}
		// an entity reference has already appended its character
		if (c != '&') {
			consumeChar();
		}
		while (true) {
			c = peekChar(0);
			switch (c) {
			case '&':
				readEntityRef();
				continue;
			case '\'':
				return 161;
			case '{':
				if (peekChar(1) != c) {
					return 161;
				}
				nextChar();
				break;
			case '}':
				if (peekChar(1) == c) {
					nextChar();
				}
				break;
			default:
				// proceed below
			}
			consumeChar();
		}
	}

	/**
	 * Calls the routine for the current state until one returns a type other than -1, then builds
	 * the token. Line and column are recorded before each attempt, so the token gets the position
	 * where it starts, after any skipped whitespace or comments. At end of input the type is 1 on
	 * this and every later call. A state with no routine, such as 10, throws an internal error.
	 */
	public Token nextToken() {
		CommonToken newToken = new CommonToken();
		int type;
		while (true) {
			newToken.setLine(line);
			newToken.setColumn(column);
			textOverride = null;
			// Both text sources are cleared on every attempt, so text gathered while skipping a
			// comment never leaks into the next token.
			textBuffer.setLength(0);
			if (pos >= input.length()) {
				type = 1;
			} else {
				// dispatch on the current lexer state; -1 means no token yet
				switch (state) {
				case 0:
					type = lexExprStart();
					break;
				case 1:
					type = lexOperator();
					break;
				case 2:
					type = lexQNameStart();
					break;
				case 3:
					type = lexCompareState();
					break;
				case 4:
					type = lexNamespaceDecl();
					break;
				case 5:
					type = lexBoundarySpace();
					break;
				case 6:
					type = lexItemType();
					break;
				case 7:
					type = lexVarContext();
					break;
				case 8:
					type = lexElementDecl();
					break;
				case 9:
					type = lexOccurrence();
					break;
				case 11:
					type = lexVarDeclEnd();
					break;
				case 12:
					type = lexDirectElementTag();
					break;
				case 13:
					type = lexElementContent();
					break;
				case 14:
					type = lexEndTag();
					break;
				case 15:
					type = lexDirectComment();
					break;
				case 16:
					type = lexCommentBody();
					break;
				case 17:
					type = lexPragmaBodyStart();
					break;
				case 18:
					type = lexPITarget();
					break;
				case 19:
					type = lexPIBody();
					break;
				case 20:
					type = lexCDataBody();
					break;
				case 21:
					type = lexDoubleQuoteContent();
					break;
				case 22:
					type = lexSingleQuoteContent();
					break;
				case 23:
					type = lexPragmaBody();
					break;
				default:
					throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR, "unexpected lexer state");
				}
			}
			if (type != -1) {
				break;
			}
		}
		newToken.setType(type);
		// emitLiteral's fixed text takes precedence; otherwise the text gathered by consumeChar
		// and the reference decoders is used.
		if (textOverride == null) {
			newToken.setText(textBuffer.toString());
		} else {
			newToken.setText(textOverride);
		}
		lastToken = newToken;
        return lastToken;
	}
}
