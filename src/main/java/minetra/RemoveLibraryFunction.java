/*
 * combine picks the start library from the context node, validates the path argument, looks the
 * library up from there and hands a RemoveLibraryModification to the context, whose execute
 * detaches the target from its owner library.
 */
package minetra;

import com.minetra.error.MinetraException;

/**
 * Implements minetra:remove-library(path). The path is resolved from the context library, the
 * removal is queued, and a singleton sequence holding null is returned.
 */
public class RemoveLibraryFunction extends Function
{

    class RemoveLibraryModification implements Executable
    {

        private final LibraryImpl  target;

        public RemoveLibraryModification( LibraryImpl target )
        {
            super();
            this.target = target;
        }

        /**
         * A target with no owner library is left in place.
         */
        public void execute()
        {
            LibraryImpl parentDir = target.getOwnerLibrary();
            if ( parentDir != null )
            {
                parentDir.removeChild( target );
            }
        }

    }

    public SequenceResult combine( QueryContext context, SequenceResult[] res )
    {
        LibraryImpl from;
        // Node type 201: the context node is itself a library
        if ( context.getContextNode().getNodeType() == 201 )
        {
            from = (LibraryImpl) context.getContextNode();
        }
        else
        {
            // Any other context node is replaced by the library that owns it.
            from = context.getContextNode().getOwnerLibrary();
        }
        XPathValue pathVal = res[0].nextValue();
        // The second nextValue call checks that no item follows, so an empty sequence and one with
        // two or more items both fail.
        if ( res[0].nextValue() != null || pathVal == null )
        {
            throw new MinetraException( MinetraException.XQUERY_ERROR_VALUE, "Path argument to minetra:remove-library() must be exactly one item." );
        }
        LibraryImpl lib = CreateLibraryFunction.getOrCreateLibrary( from, pathVal.asString(), false );
        context.addModification( new RemoveLibraryModification( lib ) );
        return new SingleValueResult( null );
    }

    public boolean acceptsArgCount( int argc )
    {
        return argc == 1;
    }

    public SequenceTypeInfo getSignature()
    {
        return SequenceTypeInfo.ANY;
    }

}
