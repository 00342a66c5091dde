package minetra;

import com.minetra.error.MinetraException;

public class LocalNameFunction extends FunctionBase {
  //------------------------------------------------------------------------------------
  public boolean acceptsArgCount(int nargs) {
    // Exactly one argument is accepted, though evaluate also copes with an empty args array.
    return nargs==1;
  }
  
  //------------------------------------------------------------------------------------
  public Value evaluate(FunctionInfo info, EvalContext context, Value[] args) {
    // local name of the first argument, falling back to its node name
    String value;
    // A missing or null argument gives the empty string.
    if (args.length != 0 && args[0]!=null) {
      Value arg = args[0];
      if(!arg.isNode()){
          throw new MinetraException(3902, "invalid argument to function local-name; should be single node");
      }
      String name;
      // Prefers the local name, then the node name; if both are null the result is the empty
      // string.
      if ((name =  arg.asNode().getLocalName()) == null && (name = arg.asNode().getNodeName()) == null)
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
  public Value evaluateWithArgs(EvalContext context, Value[] args) {
    return new StringValue("");
  }
  //------------------------------------------------------------------------------------
  public SequenceTypeInfo getSignature() {
    return new SequenceTypeInfo((short) 318, (short) 0);
  }

}
