package minetra;

/**
 * Thrown by TextQueryParser when the query text does not follow the grammar. Built by
 * generateParseException from the token where parsing failed and the kinds that could have
 * followed it, or from a plain message.
 */
public class ParseException extends Exception {

  /** The last token read successfully; its next token is the one that failed. */
  public QueryToken currentToken;

  /** Each entry is one sequence of token kinds that was expected. */
  public int[][] expectedTokenSequences;

  /** The image of each token kind, for the message. */
  public String[] tokenImage;

  private final boolean specialConstructor;

  public ParseException(QueryToken currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
    super("");
    this.specialConstructor = true;
    this.currentToken = currentToken;
    this.expectedTokenSequences = expectedTokenSequences;
    this.tokenImage = tokenImage;
  }

  public ParseException() {
    super();
    this.specialConstructor = false;
  }

  public ParseException(String message) {
    super(message);
    this.specialConstructor = false;
  }

  public String getMessage() {
    if (!specialConstructor || currentToken == null) {
      return super.getMessage();
    }
    StringBuffer expected = new StringBuffer();
    for (int i = 0; i < expectedTokenSequences.length; i++) {
      for (int j = 0; j < expectedTokenSequences[i].length; j++) {
        expected.append(tokenImage[expectedTokenSequences[i][j]]).append(' ');
      }
      expected.append(System.getProperty("line.separator", "\n")).append("    ");
    }
    StringBuffer message = new StringBuffer("Encountered \"");
    QueryToken token = currentToken.next;
    if (token != null) {
      if (token.kind == 0) {
        message.append(tokenImage[0]);
      } else if (token.text != null) {
        message.append(token.text);
      }
      message.append("\" at line ").append(token.beginLine).append(", column ").append(token.beginColumn);
    } else {
      message.append('"');
    }
    message.append('.').append(System.getProperty("line.separator", "\n"));
    message.append(expectedTokenSequences.length == 1 ? "Was expecting:" : "Was expecting one of:");
    message.append(System.getProperty("line.separator", "\n")).append("    ").append(expected);
    return message.toString();
  }
}
