package minetra;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.MinetraException;

public class DocumentExistsFunction extends AbstractFunction {

    /**
     * A null lookup result gives false. So does any MinetraException from the lookup, which
     * therefore never fails the query.
     */
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        String path = args[0].asString();
        boolean result;
        try {
            MinetraLibraryChildIf doc = DocumentResolver.resolveDocument(path, context, 0);
            result = (null != doc);
        } catch(MinetraException xhe) {
            result = false;
        }
        return BooleanValue.valueOf(result);
    }

    public boolean acceptsArgCount(int argc) {
        return argc == 1;
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301, (short) 0);
    }
}
