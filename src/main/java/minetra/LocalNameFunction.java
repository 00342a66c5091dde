package minetra;

import com.minetra.error.MinetraException;

public class LocalNameFunction extends AbstractFunction {
  //------------------------------------------------------------------------------------
  public boolean acceptsArgCount(int nargs) {
    // Exactly one argument is accepted, though evaluate also copes with an empty args array.
    return nargs==1;
  }
  
  //------------------------------------------------------------------------------------
  public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
    // local name of the first argument, falling back to its node name
    String value;
    // A missing or null argument gives the empty string.
    if (args.length != 0 && args[0]!=null) {
      XPathValue arg = args[0];
      if(!arg.isNode()){
          throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "invalid argument to function local-name; should be single node");
      }
      String name;
      // Prefers the local name, then the node name; if both are null or the node has no name
      // (DOM names it #text, #comment, #document...) the result is the empty string.
      if ((name =  arg.asNode().getLocalName()) == null && ((name = arg.asNode().getNodeName()) == null || name.startsWith("#")))
         value = "";
      else
         value = name;
    }
    else{
        value="";
    }
    return new StringValue(value);
  }
  
  //------------------------------------------------------------------------------------
  public XPathValue evaluateWithArgs(QueryContext context, XPathValue[] args) {
    return new StringValue("");
  }
  //------------------------------------------------------------------------------------
  public SequenceTypeInfo getSignature() {
    return new SequenceTypeInfo((short) 318, (short) 0);
  }

}
