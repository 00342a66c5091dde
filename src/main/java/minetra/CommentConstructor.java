/*
 * evaluate wraps the node from evaluateComment in a single-value result. evaluateComment joins the
 * atomized values, checks the hyphen rules, and creates the comment through the context's
 * Document.
 */
package minetra;

import com.minetra.error.MinetraException;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;

/**
 * Builds a comment node from the space-separated atomized values of its operand.
 */
public class CommentConstructor extends UnaryExpression {

    public CommentConstructor(ParseLocation info, ExpressionBase e1){
        super( info, e1);
    }

    public SequenceResult evaluate(QueryContext context, boolean ordered) {
        return new SingleValueResult(evaluateComment(context, ordered));
    }

    public XPathValue evaluateComment(QueryContext context, boolean ordered) {
        SequenceResult r = operand.evaluate(context,true).atomize();
        XPathValue v = r.nextValue();
        StringBuffer s = new StringBuffer();
        while (v != null){
            s.append(v.asString()).append(" ");
            v = r.nextValue();
        }
        // Drops the separator appended after the last value, so the values a and b give "a b". An
        // empty operand leaves an empty string that passes both checks.
        if (s.length() > 0){
            s = s.deleteCharAt(s.length()-1);
        }
        // Can not end with -, and can not contain two consecutive dashes.
        if (s.length() < 1 || s.charAt(s.length()-1) != '-') {
            if(s.indexOf("--")==-1) {
                Document document = context.getDocument();
                Comment comment = document.createComment(s.toString());
                return (XPathValue) comment;
            }
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
              "line " + getLineNumber() + ": " + "Constructed XML comment contains two adjacent hyphens ('--').");
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
          "line " + getLineNumber() + ": " + "Constructed XML comment contains a hyphen ('-') as the last character.");
    }

    public SequenceTypeInfo resultType() {
        return new SequenceTypeInfo((short) 350, (short) 0);
    }
}
