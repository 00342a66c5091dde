/*
 * Splits an XPath or XPointer expression, read from a Reader, into ANTLR tokens, one per nextToken
 * call. nextToken wraps readToken, which skips blanks, dispatches on the next character and hands
 * words to name(). previousType holds the type of the token returned last, and it decides whether
 * a word or "*" is an operator. Characters pass through a one-character lookahead: peek fills
 * current and read advances it. A mark on the underlying reader lets name() look further ahead
 * without consuming anything. Two flags change later calls: expectUri makes the next token raw URI
 * text, and a leading element( is swallowed together with its closing parenthesis.
 */
package minetra;

import antlr.CommonToken;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Lexer of XPath and XPointer expressions for XPointerParser. The token types are the indexes of
 * XPointerParser._tokenNames. As XPath asks, a name is an operator (and, or, mod, div) only after
 * an operand, an axis name only before "::", and a node type or scheme name only before "(";
 * "*" is the multiplication operator after an operand and a name test elsewhere.
 */
public class XPathLexer implements TokenStream {

    /**
     * Axis tokens take the types from AXIS_FIRST onward, in the order of AXIS_NAMES: "ancestor" is
     * 4, "child" is 4 + 3 = 7 and "preceding-sibling" is 15, so the fixed types resume at 16.
     */
    private static final int AXIS_FIRST = 4;

    /**
     * name() derives an axis token's type from its index here, so the order must match the
     * parser's token order; "self" is matched separately and gets type 24.
     */
    private static final String[] AXIS_NAMES = { "ancestor", "ancestor-or-self", "attribute", "child",
            "descendant", "descendant-or-self", "following", "following-sibling", "namespace", "parent",
            "preceding", "preceding-sibling" };

    private static final int TEXT = 16;
    private static final int COMMENT = 17;
    private static final int PROCESSING_INSTRUCTION = 18;
    private static final int NODE = 19;
    private static final int AND = 20;
    private static final int OR = 21;
    private static final int MOD = 22;
    private static final int DIV = 23;
    private static final int SELF = 24;
    private static final int DESCENDANTOP = 31;
    private static final int CHILDOP = 33;
    private static final int LPAREN = 34;
    private static final int RPAREN = 35;
    private static final int LBRACK = 36;
    private static final int RBRACK = 37;
    private static final int LINE = 38;
    private static final int PLUS = 39;
    private static final int EQ = 40;
    private static final int NE = 41;
    private static final int LE = 42;
    private static final int LT = 43;
    private static final int GE = 44;
    private static final int GT = 45;
    private static final int STAR = 46;
    private static final int WILDCARD = 47;
    private static final int DOT = 48;
    private static final int DOTDOT = 49;
    private static final int AT = 50;
    private static final int COMMA = 51;
    private static final int DASH = 52;
    private static final int COLON = 53;
    private static final int COLONCOLON = 54;
    private static final int SEMICOLON = 55;
    private static final int DOLLAR = 56;
    private static final int NCNAME = 63;
    private static final int LITERAL = 64;
    private static final int INTEGER = 65;
    private static final int POINT = 67;
    private static final int RANGE = 68;
    private static final int RANGE_TO = 69;
    private static final int XPOINTER = 70;
    private static final int XMLNS = 71;
    private static final int URI = 72;

    /**
     * Supports mark, because the constructor wraps any other reader. Its position is one character
     * past current.
     */
    private final Reader input;

    /** The next character, or -1 at the end; -2 before the first read. */
    private int current = -2;

    /**
     * Counts the newlines consumed by read. A token reports the line it ends on, because token()
     * reads this value after the token's characters are consumed.
     */
    private int line = 1;

    /**
     * Characters read since the last newline, counted from zero; token() and unexpected() add one.
     */
    private int column = 0;

    /** Type of the token returned last, 0 before the first. */
    private int previousType = 0;

    /**
     * Set by expectUri and cleared by the very next readToken, so it affects exactly one token.
     */
    private boolean uriExpected = false;

    /** Inside a pointer's element() scheme, whose data is a bare name or a child sequence. */
    private boolean elementScheme = false;

    public XPathLexer(Reader input) {
        // The look past a name for "::" needs a reader that can mark.
        this.input = input.markSupported() ? input : new BufferedReader(input);
    }

    /**
     * The next token is the URI of an xmlns() part: the text up to the closing parenthesis.
     */
    public void expectUri() {
        uriExpected = true;
    }

    /**
     * previousType changes only here, so a token returned through nested readToken calls is
     * recorded once. An IOException from the reader becomes a TokenStreamIOException.
     */
    public Token nextToken() throws TokenStreamException {
        try {
            Token token = readToken();
            previousType = token.getType();
            return token;
        } catch (IOException e) {
            throw new TokenStreamIOException(e);
        }
    }

    private Token readToken() throws IOException, TokenStreamException {
        if (uriExpected) {
            uriExpected = false;
            skipWhitespace();
            int startColumn = column;
            StringBuffer uri = new StringBuffer();
            // Everything up to, but not including, ')' or the end goes into the URI. The ')' stays
            // for the next call, which returns it as RPAREN. Trimming drops blanks before the ')':
            // "a b " becomes "a b".
            while (peek() != -1 && peek() != ')') {
                uri.append((char) read());
            }
            return token(URI, uri.toString().trim(), startColumn);
        }
        skipWhitespace();
        int startColumn = column;
        // c is only peeked, and each case consumes what it matches, so a failed match leaves the
        // character in place for the error message.
        int c = peek();
        switch (c) {
        case -1:
            return token(Token.EOF_TYPE, null, startColumn);
        case '/':
            read();
            // "//" is taken as one token rather than two "/" tokens.
            if (peek() == '/') {
                read();
                return token(DESCENDANTOP, "//", startColumn);
            }
            return token(CHILDOP, "/", startColumn);
        case '(':
            read();
            return token(LPAREN, "(", startColumn);
        case ')':
            read();
            // The ')' that closes element( is consumed and dropped, and the token after it is
            // returned instead, so the parser never sees the scheme's parentheses.
            if (elementScheme) {
                elementScheme = false;
                return readToken();
            }
            return token(RPAREN, ")", startColumn);
        case '[':
            read();
            return token(LBRACK, "[", startColumn);
        case ']':
            read();
            return token(RBRACK, "]", startColumn);
        case '|':
            read();
            return token(LINE, "|", startColumn);
        case '+':
            read();
            return token(PLUS, "+", startColumn);
        case '-':
            read();
            return token(DASH, "-", startColumn);
        case '=':
            read();
            return token(EQ, "=", startColumn);
        case '!':
            read();
            // A lone '!' is no token, so anything other than "!=" raises an error that names the
            // character after the '!'.
            if (peek() != '=') {
                throw unexpected(peek());
            }
            read();
            return token(NE, "!=", startColumn);
        case '<':
            read();
            if (peek() == '=') {
                read();
                return token(LE, "<=", startColumn);
            }
            return token(LT, "<", startColumn);
        case '>':
            read();
            if (peek() == '=') {
                read();
                return token(GE, ">=", startColumn);
            }
            return token(GT, ">", startColumn);
        case '*':
            read();
            // In "a * b" the previous token is NCNAME, so this gives STAR; in "/ *" it is CHILDOP,
            // so this gives WILDCARD.
            return token(followsOperand() ? STAR : WILDCARD, "*", startColumn);
        case '.':
            read();
            if (peek() == '.') {
                read();
                return token(DOTDOT, "..", startColumn);
            }
            return token(DOT, ".", startColumn);
        case '@':
            read();
            return token(AT, "@", startColumn);
        case ',':
            read();
            return token(COMMA, ",", startColumn);
        case ':':
            read();
            if (peek() == ':') {
                read();
                return token(COLONCOLON, "::", startColumn);
            }
            return token(COLON, ":", startColumn);
        case ';':
            read();
            return token(SEMICOLON, ";", startColumn);
        case '$':
            read();
            return token(DOLLAR, "$", startColumn);
        case '"':
        case '\'':
            return literal(startColumn);
        }
        // Only a run of digits is read: "12.5" gives INTEGER "12", then DOT, then INTEGER "5".
        if (c >= '0' && c <= '9') {
            StringBuffer digits = new StringBuffer();
            while (peek() >= '0' && peek() <= '9') {
                digits.append((char) read());
            }
            return token(INTEGER, digits.toString(), startColumn);
        }
        if (isNameStart(c)) {
            return name(startColumn);
        }
        throw unexpected(c);
    }

    /**
     * A literal keeps its quotes; the tree parser drops them.
     */
    private Token literal(int startColumn) throws IOException, TokenStreamException {
        // The opening quote decides the closing one, so the other kind of quote may appear inside:
        // 'say "hi"' is one literal.
        int quote = read();
        StringBuffer text = new StringBuffer();
        text.append((char) quote);
        while (peek() != quote) {
            if (peek() == -1) {
                throw new TokenStreamException("line " + line + ": unterminated literal");
            }
            text.append((char) read());
        }
        // Consumes the closing quote, which the loop only peeked.
        text.append((char) read());
        return token(LITERAL, text.toString(), startColumn);
    }

    private Token name(int startColumn) throws IOException, TokenStreamException {
        StringBuffer text = new StringBuffer();
        while (isNameChar(peek())) {
            text.append((char) read());
        }
        String word = text.toString();
        // Operator words count only after an operand. In "x and y" the word "and" is AND, but at
        // the start or after "/" it stays a name.
        if (followsOperand()) {
            if (word.equals("and")) {
                return token(AND, word, startColumn);
            }
            if (word.equals("or")) {
                return token(OR, word, startColumn);
            }
            if (word.equals("mod")) {
                return token(MOD, word, startColumn);
            }
            if (word.equals("div")) {
                return token(DIV, word, startColumn);
            }
        }
        // Blanks may stand between a name and "::" or "(", so they are skipped before the next
        // character is inspected.
        skipWhitespace();
        // After a COLON the word is the local part of a prefixed name and never an axis.
        if (peek() == ':' && previousType != COLON) {
            // An axis name only before "::"; a prefix before a single ':' stays a name.
            input.mark(1);
            // current already holds the first ':' and the reader stands one past it, so readAhead
            // sees the character after that ':'. A single ':' leaves the word a name.
            int afterColon = readAhead();
            if (afterColon == ':') {
                for (int i = 0; i < AXIS_NAMES.length; i++) {
                    if (AXIS_NAMES[i].equals(word)) {
                        return token(AXIS_FIRST + i, word, startColumn);
                    }
                }
                if (word.equals("self")) {
                    return token(SELF, word, startColumn);
                }
            }
        }
        // Node types and scheme names count only before "(": "text" without "(" is an ordinary
        // name.
        if (peek() == '(') {
            // previousType is still 0 only before the first token has been returned, so only a
            // leading element( qualifies. Its "(" is consumed here and its ")" in readToken.
            if (word.equals("element") && previousType == 0) {
                // element(name/1/2) at the start of a pointer is its shorthand data.
                read();
                elementScheme = true;
                return readToken();
            }
            if (word.equals("text")) {
                return token(TEXT, word, startColumn);
            }
            if (word.equals("comment")) {
                return token(COMMENT, word, startColumn);
            }
            if (word.equals("processing-instruction")) {
                return token(PROCESSING_INSTRUCTION, word, startColumn);
            }
            if (word.equals("node")) {
                return token(NODE, word, startColumn);
            }
            if (word.equals("point")) {
                return token(POINT, word, startColumn);
            }
            // "range()" sees ')' and gives RANGE, while "range(//a)" sees '/' and falls through to
            // NCNAME.
            if (word.equals("range") && firstAfterParenthesis() == ')') {
                // "range()" is a node test; XPointer's range(location-set) is a function name.
                return token(RANGE, word, startColumn);
            }
            if (word.equals("range-to")) {
                return token(RANGE_TO, word, startColumn);
            }
            if (word.equals("xpointer")) {
                return token(XPOINTER, word, startColumn);
            }
            if (word.equals("xmlns")) {
                return token(XMLNS, word, startColumn);
            }
        }
        return token(NCNAME, word, startColumn);
    }

    /**
     * Whether the token before ends an operand, so that a following "*" or operator name is an
     * operator.
     */
    private boolean followsOperand() {
        // RPAREN counts, so in "f() * 2" the "*" multiplies. WILDCARD counts too: in "* * *" the
        // tokens are WILDCARD, STAR, WILDCARD.
        switch (previousType) {
        case NCNAME:
        case LITERAL:
        case INTEGER:
        case RPAREN:
        case RBRACK:
        case DOT:
        case DOTDOT:
        case WILDCARD:
            return true;
        default:
            return false;
        }
    }

    private static boolean isNameStart(int c) {
        // Any code point from 0xC0 upward counts, and -1 at the end of input never does, which
        // ends the name loop.
        return c == '_' || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c >= 0xC0;
    }

    private static boolean isNameChar(int c) {
        // Past the first character, '-', '.', digits and 0xB7 are also allowed, so "a-b.c" is one
        // name.
        return isNameStart(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7;
    }

    private void skipWhitespace() throws IOException {
        while (peek() == ' ' || peek() == '\t' || peek() == '\r' || peek() == '\n') {
            read();
        }
    }

    private int peek() throws IOException {
        // Nothing is read from the reader until a token is first requested.
        if (current == -2) {
            current = input.read();
        }
        return current;
    }

    private int read() throws IOException {
        int c = peek();
        // Refills current before returning, so the reader always stands one character past
        // current.
        current = input.read();
        // A '\n' starts a new line at column 0; any other character advances the column by one.
        if (c == '\n') {
            line++;
            column = 0;
        } else {
            column++;
        }
        return c;
    }

    /**
     * The character after the current one, without consuming either; the reader is reset to the
     * mark set by the caller.
     */
    private int readAhead() throws IOException {
        // Reads the character one past current, then resets to the caller's mark(1), so neither
        // current nor the column changes.
        int c = input.read();
        input.reset();
        return c;
    }

    /**
     * The first non-blank character after the current "(", without consuming any.
     */
    private int firstAfterParenthesis() throws IOException {
        // The mark covers the blanks after "(" and the one character read past them, up to 1024
        // characters.
        input.mark(1024);
        int c = input.read();
        while (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
            c = input.read();
        }
        input.reset();
        return c;
    }

    private Token token(int type, String text, int startColumn) {
        CommonToken token = new CommonToken(type, text);
        token.setLine(line);
        // Columns are reported from one: a token that starts after two characters on its line gets
        // column 3.
        token.setColumn(startColumn + 1);
        return token;
    }

    private TokenStreamException unexpected(int c) {
        // Reports the current position, counted from one, and says "end of input" where c is -1.
        return new TokenStreamException("line " + line + ", column " + (column + 1)
                + ": unexpected character " + (c == -1 ? "end of input" : "'" + (char) c + "'"));
    }
}
