/*
 * Evaluates to a comment node holding text fixed when the expression was parsed.
 */
package minetra;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;

// Expression that constructs a comment node with fixed text.

public class XMLCommentExpression extends ExpressionBase {

    private String text;

    public XMLCommentExpression(ParseLocation info, String text) {
        super(info);
        this.text = text;
    }

    public SequenceResult evaluate(QueryContext context, boolean ordered) {
         // Each evaluation gets a new result object, and no node is created until getValue runs.
         return new XMLCommentResult(context);
    }

    public SequenceTypeInfo resultType() {
        return new SequenceTypeInfo((short) 350, 
            (short) 0);
    }

    private class XMLCommentResult extends SingleItemResult {

        public XMLCommentResult(QueryContext context) {
            super(context);
        }

        public XPathValue getValue() {
            // Every getValue call creates a new Comment in the context's document. The cast
            // succeeds only if that document's comment nodes are also XPathValue objects.
            Document document = context.getDocument();
            Comment comment = document.createComment(text);
            return (XPathValue) comment;
        }

        public boolean isOrdered()  {
            return true;
        }
    }
}
