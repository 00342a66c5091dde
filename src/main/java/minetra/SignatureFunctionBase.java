/*
 * Shared base for functions whose signature is always type 305 with flag 3.
 */
package minetra;

public abstract class SignatureFunctionBase extends AbstractFunction {

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 305,
                                    (short) 3);
    }
}
