package minetra;

import com.minetra.error.MinetraException;

import java.util.StringTokenizer;

import org.w3c.dom.Node;

/**
 * This class defines the REC-xpath-functions function fn:id(IDREFS as
 * xs:string?).<br> It must be executed in the context of a document
 * and returns all the nodes having any ID in the string sequence argument.<br>
 * A single String argument is interpreted as a whitespace delimited list of
 * IDs.
 */

public class ElementByIdFunction implements FunctionDefinition
{

    /**
     * The argument is evaluated once, with ordered set, when the result is created. IDs are
     * resolved lazily as items are pulled.
     */
    public SequenceResult evaluate(
        ParseLocation info,
        QueryContext context,
        boolean ordered,
        ExpressionBase[] args)
    {
        SequenceResult res = new XFIdResult(context, 
                                                args);

        return (SequenceResult) res;
    }

    public boolean acceptsArgCount(int argc)
    {
        return (argc == 1);
    }

    class XFIdResult extends SequenceResult
    {
        private ExpressionBase argument;
        private SequenceResult argumentResult;
        private StringTokenizer idTokens;
        
        public XFIdResult(QueryContext context, ExpressionBase[] args)
        {
            super(context);
            
            argument = args[0];
            
            argumentResult = argument.evaluate(context, true);
        }

        public XPathValue nextValue()
        {
            while (true)
            {
                // An item whose string holds only whitespace yields no tokens, so the loop pulls
                // the next item. Null from the argument ends the sequence.
                while (idTokens == null || !idTokens.hasMoreTokens())
                {
                    XPathValue subresult = argumentResult.nextValue();
                    
                    if (subresult == null)
                    {
                        return null;
                    }
                    
                    idTokens = new StringTokenizer(subresult.asString());
                }
                
                String id = idTokens.nextToken();
            
                // The context document is checked per token, so a non-document context raises 3902
                // only once a token exists. Unknown IDs are skipped, and a repeated ID returns its
                // element again.
                AbstractNodeDocument lc = context.getContextDocument();
                
                if (lc.getNodeType() == Node.DOCUMENT_NODE)
                {
                    MinetraDocument doc = (MinetraDocument) lc;
                    XPathValue value = (XPathValue) doc.getElementById(id);
                    
                    if (value != null)
                    {
                        return value;
                    }
                } 
                else
                {
                    throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                        "Can only use id() function if query is called on document");
                }
            }
        }

        public int getFlags()
        {
            return 0;
        }
    }
    
    public SequenceTypeInfo
    getSignature() {
      return new SequenceTypeInfo((short) 350, (short) 3); 
    }
}
