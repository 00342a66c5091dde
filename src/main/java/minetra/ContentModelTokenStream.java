/*
 * Turns a DTD content-model string into ANTLR tokens that a parser pulls through nextToken. The
 * whole list is built eagerly in the constructor and handed out in order; once it is exhausted,
 * every call returns a fresh EOF token. A string equal to ANY or EMPTY becomes one token; anything
 * else is scanned char by char into punctuation, #PCDATA and name tokens, with whitespace skipped.
 */
package minetra;

import antlr.CommonToken;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;

import java.util.Enumeration;
import java.util.Vector;

/** Token stream for scanning a DTD content model. */
public class ContentModelTokenStream implements TokenStream {

    private Enumeration<Token> tokens;

    /** Tokenizes the given content model (or the special values ANY or EMPTY). */
    public ContentModelTokenStream(String input) {
        tokens = tokenize(input);
    }

    /** Returns EOF when all tokens have been scanned. */
    public Token nextToken() throws TokenStreamException {
        if (tokens.hasMoreElements()) {
            return tokens.nextElement();
        }
        return new Token(Token.EOF_TYPE);
    }

    private Enumeration<Token> tokenize(String input) {
        // Only an exact whole-string match counts; a padded " ANY" falls through to scan and
        // becomes a name token with code 14.
        if (input.equals("ANY")) {
            return singleToken(5, input);
        }
        if (input.equals("EMPTY")) {
            return singleToken(4, input);
        }
        return scan(input).elements();
    }

    private Enumeration<Token> singleToken(int code, String text) {
        Vector<Token> tokens = new Vector<Token>();
        tokens.addElement(new Token(code, text));
        return tokens.elements();
    }

    private Vector<Token> scan(String input) {
        Vector<Token> tokens = new Vector<Token>();
        for (int pos = 0; pos < input.length(); pos++) {
            char c = input.charAt(pos);
            switch (c) {
            case '|':
                addCharToken(tokens, 8, c);
                break;
            case '(':
                addCharToken(tokens, 6, c);
                break;
            case ',':
                addCharToken(tokens, 13, c);
                break;
            case ')':
                addCharToken(tokens, 9, c);
                break;
            case '*':
                addCharToken(tokens, 10, c);
                break;
            case '?':
                addCharToken(tokens, 11, c);
                break;
            case '+':
                addCharToken(tokens, 12, c);
                break;
            case ' ':
            case '\t':
            case '\n':
            case '\r':
                break;
            default:
                // A one-element array lets readName report where the name ended. For "(a,b)*" the
                // scan yields (, a, comma, b, ), * with codes 6, 14, 13, 14, 9, 10.
                int[] posArray = new int[1];
                posArray[0] = pos;
                String name = readName(input, posArray);
                // A name spelled _PCDATA is emitted with the text #PCDATA; no other name is
                // rewritten.
                if (name.equals("_PCDATA")) {
                    tokens.addElement(new CommonToken(7, "#PCDATA"));
                }
                else {
                    tokens.addElement(new CommonToken(14, name));
                }
                // Resuming at the name's last char lets the for loop's increment land on the
                // delimiter that ended it.
                pos = posArray[0];
                break;
            }
        }
        return tokens;
    }

    private void addCharToken(Vector<Token> tokens, int code, char c) {
        tokens.addElement(new CommonToken(code, "" + c));
    }

    private String readName(String input, int[] posArray) {
        int pos = posArray[0];
        final String SPECIAL_CHARS = "()|,*+? \t\n\r";
        StringBuffer chars = new StringBuffer();
        while ((pos < input.length()) && (SPECIAL_CHARS.indexOf(input.charAt(pos)) == -1)) {
            chars.append(input.charAt(pos));
            pos++;
        }
        // Stores the index of the last name char, not the delimiter, because the caller's loop
        // advances once more; for "ab)" read from 0 the loop stops at 2 and 1 is stored.
        posArray[0] = pos-1;
        return chars.toString();
    }

}
