package minetra;

/**
 * A token of a parsed regular expression, as RegexNode's range nodes hold it. RegexNode is its only
 * user and reads none of its members; the engine matches regular expressions with RegexMatcher.
 */
public class RegexToken {
}
