package minetra;

/**
 * A character-class (range) token of a parsed regular expression; RegexNode.range() hands it out.
 */
public class RangeToken extends RegexToken {
}
