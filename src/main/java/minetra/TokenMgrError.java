package minetra;

/**
 * Thrown by QueryTokenManager when the query text holds a character that starts no token.
 * TextQueryParser.parseQuery turns it into a ParseException.
 */
public class TokenMgrError extends Error {

  /**
   * Builds the message from the place of the error, the text read since the token began and the
   * character that could not be matched. QueryTokenManager passes reason 0, a lexical error.
   */
  public TokenMgrError(boolean eofSeen, int lexState, int errorLine, int errorColumn, String errorAfter, char curChar, int reason) {
    super(lexicalError(eofSeen, lexState, errorLine, errorColumn, errorAfter, curChar));
  }

  private static String lexicalError(boolean eofSeen, int lexState, int errorLine, int errorColumn, String errorAfter, char curChar) {
    return "Lexical error at line " + errorLine + ", column " + errorColumn + ".  Encountered: "
        + (eofSeen ? "<EOF> " : ("\"" + escape(String.valueOf(curChar)) + "\"") + " (" + (int) curChar + "), ")
        + "after : \"" + escape(errorAfter) + "\"";
  }

  private static String escape(String text) {
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
      case '\n': result.append("\\n"); break;
      case '\r': result.append("\\r"); break;
      case '\t': result.append("\\t"); break;
      case '"': result.append("\\\""); break;
      case '\\': result.append("\\\\"); break;
      default:
        if (c < 0x20 || c > 0x7e) {
          String hex = "0000" + Integer.toString(c, 16);
          result.append("\\u").append(hex.substring(hex.length() - 4));
        } else {
          result.append(c);
        }
      }
    }
    return result.toString();
  }
}
