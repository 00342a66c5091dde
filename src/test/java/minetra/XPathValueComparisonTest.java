package minetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import antlr.Token;
import java.io.StringReader;
import org.junit.Test;

/**
 * The XPath 1.0 rules under node.executeXPathQuery: the lexer's reading of operator names, "*" and
 * "range(", and the comparisons of numbers, strings and booleans.
 */
public class XPathValueComparisonTest {

  private static String tokens(String expr) throws Exception {
    XPathLexer lexer = new XPathLexer(new StringReader(expr));
    StringBuilder s = new StringBuilder();
    for (Token t = lexer.nextToken(); t.getType() != Token.EOF_TYPE; t = lexer.nextToken()) {
      s.append(t.getType()).append(' ');
    }
    return s.toString().trim();
  }

  @Test
  public void lexerTellsOperatorsFromNames() throws Exception {
    // div after an operand is the operator (23), as a step it is a name (63); * likewise 46 / 47
    assertEquals("63 23 63", tokens("div div div"));
    assertEquals("47 46 65", tokens("* * 2"));
    assertEquals("5 54 19 34 35", tokens("ancestor-or-self::node()"));
    assertEquals("63 53 63", tokens("child:x"));
    // range() is a node test (68), range(x) the function name (63)
    assertEquals("68 34 35 63 34 63 35", tokens("range( ) range(x)"));
  }

  @Test
  public void numbersStringsAndBooleansCompareByXPathRules() throws Exception {
    NumberValue one = new NumberValue(1);
    NumberValue two = new NumberValue(2);
    assertTrue(one.isLessThan(two));            // 1 < 2
    assertTrue(two.isGreaterThan(one));     // 2 > 1
    assertTrue(one.isNotEqualTo(two));  // 1 != 2
    assertTrue(one.isEqualTo(new XPathString("1.0")));     // compared as numbers
    assertFalse(new XPathString("abc").isLessThan(two)); // NaN < 2 is false
    assertTrue(new BooleanObject(true).isEqualTo(new XPathString("x"))); // compared as booleans
    assertFalse(new XPathString("1.0").isEqualTo(new XPathString("1")));  // compared as strings
  }
}
