package minetra;

/**
 * Token kinds of the text query grammar that TextQueryParser reads and QueryTokenManager scans,
 * with the image of each kind as error messages show it.
 */
public interface TokenManager {

  String[] tokenImage = {
    "<EOF>",
    "<_NUM_CHAR>",
    "<_ESCAPED_CHAR>",
    "<_TERM_START_CHAR>",
    "<_TERM_CHAR>",
    "<_WHITESPACE>",
    "<_SKIPPED>",
    "<AND>",
    "<OR>",
    "<NOT>",
    "\"+\"",
    "\"-\"",
    "\"(\"",
    "\")\"",
    "\"^\"",
    "<QUOTED>",
    "<QUOTED_TERM>",
    "<TERM>",
    "\"~\"",
    "<SLOP>",
    "<PREFIXTERM>",
    "<WILDTERM>",
    "<NUMBER>",
  };
}
