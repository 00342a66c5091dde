package minetra;

import java.util.ArrayDeque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A compiled regular expression, searched for in a string (it matches when some part of the
 * string matches; anchor it with ^ and $ to match the whole string).
 * <p>
 * Options are letters: i (case-insensitive), m (multi-line: ^ and $ at line ends), s (dot
 * matches newlines), x (whitespace outside character classes is removed), as the flags of fn:matches; Q
 * selects the query dialect, which is the one this matcher reads anyway; P makes matches(String)
 * also true when the string is the beginning of a match that goes on past its end (used to find
 * how far a content model fits).
 */
public class RegexMatcher {

    private final Pattern pattern;
    private final boolean partial;

    public RegexMatcher(String regex) {
        this(regex, "");
    }

    public RegexMatcher(String regex, String options) {
        int flags = 0;
        boolean partialMatch = false;
        boolean dropWhitespace = false;
        for (int i = 0; i < options.length(); i++) {
            char c = options.charAt(i);
            switch (c) {
                case 'i':
                    flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
                    break;
                case 'm':
                    flags |= Pattern.MULTILINE;
                    break;
                case 's':
                    flags |= Pattern.DOTALL;
                    break;
                case 'x':
                    dropWhitespace = true;
                    break;
                case 'Q':
                    break;
                case 'P':
                    partialMatch = true;
                    break;
                default:
                    throw new SyntaxException("Unknown option: " + c, i);
            }
        }
        try {
            pattern = Pattern.compile(toJava(regex, dropWhitespace), flags);
        } catch (PatternSyntaxException e) {
            throw new SyntaxException(e.getDescription(), e.getIndex());
        }
        partial = partialMatch;
    }

    /**
     * The pattern as java.util.regex reads it: the XML Schema forms of the query dialect (F&O
     * 7.6.1) rewritten, the escapes \i \I \c \C \d \D \s \S \w \W, the block escapes
     * \p{IsBlock}, and the class subtraction [a-z-[aeiou]] (as [[a-z]&&[^[aeiou]]]). With
     * dropWhitespace (the x flag) whitespace outside character classes is removed.
     */
    private static String toJava(String regex, boolean dropWhitespace) {
        StringBuilder sb = new StringBuilder();
        // the starts of the open classes in sb; -1 for a subtraction, closed with one more ']'
        ArrayDeque<Integer> classes = new ArrayDeque<Integer>();
        for (int i = 0; i < regex.length(); i++) {
            char c = regex.charAt(i);
            if (dropWhitespace && classes.isEmpty() && " \t\n\r".indexOf(c) >= 0) {
                continue;
            }
            if (c == '\\' && i + 1 < regex.length()) {
                char e = regex.charAt(++i);
                String name = e == 'i' || e == 'I' ? ":_\\p{L}"
                    : e == 'c' || e == 'C' ? "-.:_\\p{L}\\p{Nd}\\p{M}\\u00B7"
                    : e == 'd' || e == 'D' ? "\\p{Nd}" : e == 's' || e == 'S' ? " \\t\\n\\r"
                    : e == 'w' || e == 'W' ? "\\p{P}\\p{Z}\\p{C}" : null;
                if (name != null) {
                    // \w is all but punctuation, separators and others, so it is the negated class
                    boolean negated = Character.isUpperCase(e) != (e == 'w' || e == 'W');
                    sb.append(negated ? "[^" : "[").append(name).append(']');
                } else if ((e == 'p' || e == 'P') && regex.startsWith("{Is", i + 1)) {
                    sb.append('\\').append(e).append("{In");
                    i += 3;
                } else {
                    sb.append('\\').append(e);
                }
            } else if (c == '-' && !classes.isEmpty() && regex.startsWith("[", i + 1)) {
                sb.insert(classes.peek().intValue(), '[').append("]&&[^");
                classes.push(Integer.valueOf(-1));
            } else {
                if (c == '[') {
                    classes.push(Integer.valueOf(sb.length()));
                }
                sb.append(c);
                if (c == ']' && !classes.isEmpty()) {
                    classes.pop();
                    if (!classes.isEmpty() && classes.peek().intValue() < 0) {
                        classes.pop();
                        sb.append(']');
                    }
                }
            }
        }
        return sb.toString();
    }

    public boolean matches(String s) {
        Matcher m = pattern.matcher(s);
        if (m.find()) {
            return true;
        }
        return partial && m.hitEnd();
    }

    /**
     * Searches the whole string and, when found, puts the groups of the first match in result.
     */
    public boolean matches(String s, MatchResult result) {
        return find(s, 0, s.length(), result);
    }

    /**
     * Searches s between start and end and, when found, puts the groups of the first match in
     * result.
     */
    public boolean find(String s, int start, int end, MatchResult result) {
        Matcher m = pattern.matcher(s);
        m.region(start, end);
        // ^ and $ stay the start and end of the string (of its lines with the m flag), not of the region
        m.useAnchoringBounds(false);
        if (!m.find()) {
            return false;
        }
        result.set(s, m);
        return true;
    }

    public String toString() {
        return pattern.pattern();
    }
}
