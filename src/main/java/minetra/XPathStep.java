/*
 * One node of a compiled path-step tree used when matching path expressions. The axis code selects
 * whether the node is a navigation step, an and/or combination of its left and right operands, or
 * a comparison or full-text test. For navigation steps, right holds the predicate and left holds
 * the next step along the path. Per-evaluation state lives in the PathIterator and is reached
 * through sourceIndex and matcherIndex. The tree can render itself as pseudo-XPath text, tell
 * whether it needs predicate evaluation, and flatten nested non-negated conjunctions into one
 * array.
 */
package minetra;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public final class XPathStep {
  public short axis;
  public short nodeTestType;
  public ExpandedName nameTest;
  public boolean negated;
  public XPathStep left;
  public XPathStep right;
  public ExpressionBase filter;
  public String metadataName;
  public boolean wrapped;
  public int matcherIndex;
  /**
   * Starts at -1, as do position, size and limit; hasPredicate reads any negative position as
   * absent.
   */
  public int sourceIndex= -1;
  public String ftsQuery;
  public boolean forward;
  public int position= -1;
  public int size= -1;
  public int limit= -1;

  //------------------------------------------------------------------------------------
  public ValueSequence getNodes(PathIterator result) {
    // The step stores only the index; the node sequence belongs to the given iterator.
    return result.getPredicateState(sourceIndex);
  }

  //------------------------------------------------------------------------------------
  public ExpandedName.Matcher getMatcher(PathIterator result) {
    return result.getQNameMatcher(matcherIndex);
  }

  //------------------------------------------------------------------------------------
  public static boolean hasPredicate(XPathStep prednode) {
    if (prednode == null) return false;

    switch (prednode.axis) {
      case 4:
        // name test without position: depends on the filter's result type
        if (prednode.nodeTestType == 0 && prednode.position < 0) {
          // For example, a name-test step with position -1 and an element-typed filter gives
          // false, while the same step with position 2 gives true.
          return (prednode.filter.resultType().isElement()) ? false : true;
        }
        return true;

      case 6:
      case 7:
        // Axis 6 and 7 are the and/or combinations, as printExpression shows; if either operand
        // needs a predicate, the whole combination needs one.
        return hasPredicate(prednode.left) || hasPredicate(prednode.right);

      default:
        return false;
    }
  }

  //------------------------------------------------------------------------------------
  /** Collects the operands of nested non-negated "and" steps. */
  private int collectSteps(int count, XPathStep[] result) {
    // A step that is not an and, or whose operand is negated, becomes a single entry holding its
    // whole subtree.
    if (axis != 6 || left.negated || right.negated) {
      if (result != null) result[count]= this;
      count++;
    }
    else {
      count= left.collectSteps(count, result);
      count= right.collectSteps(count, result);
    }
    return count;
  }

  //------------------------------------------------------------------------------------
  public XPathStep[] flatten() {
    // Two passes over the same tree: the first, with a null array, only counts the entries, and
    // the second fills an array of exactly that size. For example, A and (B and C) gives [A, B,
    // C], while A and not(B and C) gives [this] because the right operand is negated.
    int count= collectSteps(0, null);
    XPathStep[] result= new XPathStep[count];
    collectSteps(0, result);
    return result;
  }

  //------------------------------------------------------------------------------------
  private void printNodeTest(PrintStream out) {
    // Codes with no case here print nothing.
    switch (nodeTestType) {
      case 1:
        out.print("node()");
        break;
      case 2:
        out.print("text()");
        break;
      case 0:
        out.print(nameTest.toString());
        break;
      case 4:
        out.print("processing-instruction(");
        if (nameTest != null)
          out.print("\"" + nameTest.getLocalPart() + "\"");
        out.print(')');
        break;
      case 3:
        out.print("comment()");
        break;
      case 8:
        out.print("attribute(");
        if (nameTest != null)
          out.print("\"" + nameTest.getLocalPart() + "\"");
        out.print(')');
        break;
      case 9:
        out.print("document(");
        if (nameTest != null)
          out.print("\"" + nameTest.getLocalPart() + "\"");
        out.print(')');
        break;
    }
  }

  //------------------------------------------------------------------------------------
  private void printSpecialTest(PrintStream out) {
    switch (nodeTestType) {
      case 5:
        out.print('.');
        break;
      case 6:
        out.print("text()");
        break;
      case 7:
        out.print('@');
        out.print(nameTest.toString());
        break;
      case 10:
        out.print("minetra:metadata(., \"");
        out.print(metadataName);
        out.print("\")");
        break;
    }

  }

  //------------------------------------------------------------------------------------
  private void printPredicate(PrintStream out) {
    if (right != null) {
      out.print('[');
      // The predicate is printed with fromStep false, so its first step has no leading slash
      // inside the brackets.
      printStep(out, right, false);
      out.print(']');
    }
  }

  //------------------------------------------------------------------------------------
  private void printAxis(PrintStream out, String axisName, boolean fromStep) {
    // fromStep is true only when this step continues a previous one, which produces the '/'
    // separator. For example, a child step for a whose left is a descendant step for b prints
    // child::a/descendant::b.
    if (fromStep) {
      out.print('/');
    }
    out.print(axisName);
    out.print("::");
    printNodeTest(out);
    printPredicate(out);
    printStep(out, left, true);
  }

  //------------------------------------------------------------------------------------
  public static void printStep(PrintStream out, XPathStep step, boolean fromStep) {
    if (step == null) return;

    step.printExpression(out, fromStep);
  }

  //------------------------------------------------------------------------------------
  public String toString() {
    ByteArrayOutputStream baos= new ByteArrayOutputStream();
    // The text is encoded and decoded with the platform default charset.
    printExpression(new PrintStream(baos), false);
    return baos.toString();
  }

  //------------------------------------------------------------------------------------
  private void printExpression(PrintStream out, boolean fromStep) {
    // Negation wraps whatever the axis case prints, so a negated step prints as not(...).
    if (negated) {
      out.print("not(");
    }
    switch (axis) {
      case 0:
        out.print("...");
        printPredicate(out);
        printStep(out, left, true);
        break;
      case 1:
        printAxis(out, "child", fromStep);
        break;
      case 2:
        printAxis(out, "descendant", fromStep);
        break;
      case 3:
        printAxis(out, "descendant-or-self", fromStep);
        break;
      case 4:
      case 5:
        out.print("...");
        break;
      case 6:
      case 7:
        out.print('(');
        printStep(out, left, false);
        out.print((axis == 6) ? " and " : " or ");
        printStep(out, right, false);
        out.print(')');
        break;
      case 8:
        printSpecialTest(out);
        // The comparison cases print "..." for the compared value, which this class does not hold.
        out.print(" eq ...");
        break;
      case 9:
        printSpecialTest(out);
        out.print(" = ...");
        break;
      case 10:
        printSpecialTest(out);
        out.print(" lt ...");
        break;
      case 11:
        printSpecialTest(out);
        out.print(" < ...");
        break;
      case 12:
        printSpecialTest(out);
        out.print(" le ...");
        break;
      case 13:
        printSpecialTest(out);
        out.print(" <= ...");
        break;
      case 14:
        printSpecialTest(out);
        out.print(" gt ...");
        break;
      case 15:
        printSpecialTest(out);
        out.print(" > ...");
        break;
      case 16:
        printSpecialTest(out);
        out.print(" ge ...");
        break;
      case 17:
        printSpecialTest(out);
        out.print(" >= ...");
        break;
      case 18:
        out.print("starts-with(");
        printSpecialTest(out);
        out.print(", ...)");
        break;
      case 19:
        out.print("fts");
        out.print("(");
        printSpecialTest(out);
        // Without a query string, only the tested node is printed inside fts(...).
        if (ftsQuery != null)
          out.print(", \"" + ftsQuery + "\"");
        out.print(")");
        break;
      case 20:
        printSpecialTest(out);
        break;
    }
    if (negated) {
      out.print(')');
    }
  }

}
