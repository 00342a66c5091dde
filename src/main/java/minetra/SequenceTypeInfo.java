package minetra;

/**
 * Simple class to convey the possible return types of an expression
 */
public class SequenceTypeInfo {

    /**
     * Any node/atomic value sequence type
     */
    public static final SequenceTypeInfo ANY = new SequenceTypeInfo((short) 350, (short) 1);

    /**
     * The schema type that values from this sequence can have like
     * <code>xs:integer</code>, <code>element()</code> or <code>node()</code>
     */
    public short schemaType;

    /**
     * The number of values that can appear in this sequence, as a code from 0 to 3
     */
    public short cardinality;

    /**
     * @return true if this is definitely an atomic type, false if it could be
     * anything else
     */
    public boolean isAtomic() {
        return isAtomicType(schemaType);
    }

    public static boolean isAtomicType(short schemaType) {
        // Only the listed codes count as atomic; every other code, including 350, gives false.
        switch (schemaType) {
            case 302:
            case 303:
            case 304:
            case 305:
            case 306:
            case 307:
            case 308:
            case 309:
            case 310:
            case 311:
            case 312:
            case 313:
            case 314:
            case 315:
            case 316:
            case 317:
            case 450:
                return true;
            default:
                return false;
        }
    }

    /**
     * @return true if this is definitely an element
     */
    public boolean isElement() {
        return isElementType(schemaType);
    }

    public static boolean isElementType(short schemaType) {
        return schemaType == 301;
    }

    /**
     * @return true if this sequence type allows multiple values
     */
    public boolean allowsMultiple() {
        // Codes 1 and 3 allow several values, and allowsSingle accepts 1 and 2. So 1 allows both,
        // 3 only many, 2 only one, and 0 neither.
        return (cardinality == 1 || cardinality == 3);
    }

    /**
     * Sets or clears the "multiple" flag and keeps the "single" flag. With canBeMultiple, 2
     * becomes 1 and 0 becomes 3; without it, 1 becomes 2 and 3 becomes 0.
     */
    public void mergeMultiple(boolean canBeMultiple) {
        if (canBeMultiple) {
            if (cardinality == 2) {
                cardinality = 1;
            } else if (cardinality == 0) {
                cardinality = 3;
            }
        } else if (cardinality == 1) {
            cardinality = 2;
        } else if (cardinality == 3) {
            cardinality = 0;
        }
    }

    public boolean allowsSingle() {
        return (cardinality == 2 || cardinality == 1);
    }

    /**
     * Sets or clears the "single" flag and keeps the "multiple" flag. With canBeSingle, 0 becomes
     * 2 and 3 becomes 1; without it, 1 becomes 3 and 2 becomes 0.
     */
    public void mergeSingle(boolean canBeSingle) {
        if (canBeSingle) {
            if (cardinality == 0) {
                cardinality = 2;
            } else if (cardinality == 3) {
                cardinality = 1;
            }
        } else if (cardinality == 1) {
            cardinality = 3;
        } else if (cardinality == 2) {
            cardinality = 0;
        }
    }

    /**
     * Checks this object's schema type against <code>otherType</code>. Unless
     * both types are atomic, or both are elements, the
     * schema type is replaced by the generic type 350.
     *
     * @param otherType The schema type to check against.
     * @return this, for convenience.
     */
    public SequenceTypeInfo checkCompatible(short otherType) {
        if ((isAtomic() && isAtomicType(otherType)) ||
                (isElement() && isElementType(otherType))) {
            return this;
        }
        // Give up and use a generic type.
        schemaType = 350;
        return this;
    }

    /**
     * Combines this object's cardinality with <code>otherCardinality</code>.
     *
     * @param otherCardinality The cardinality to combine with.
     * @return this, for convenience.
     */
    public SequenceTypeInfo combineCardinality(short otherCardinality) {
        // Acts as a union of the single and multiple flags. 0 takes the other value and 1 stays. 2
        // with 1 or 3, and 3 with 1 or 2, give 1; for example 2 combined with 3 gives 1. Unknown
        // codes leave the value unchanged.
        switch (cardinality) {
            case 0:
                cardinality = otherCardinality;
                break;
            case 2:
                switch (otherCardinality) {
                    case 1:
                    case 3:
                        cardinality = 1;
                        break;
                    case 2:
                    case 0:
                    default:
                        break;
                }
                break;
            case 1:
                // stays the same
                break;
            case 3:
                switch (otherCardinality) {
                    case 1:
                    case 2:
                        cardinality = 1;
                        break;
                    case 0:
                    case 3:
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return this; // for convenience
    }

    /**
     * Creates a sequence type with the given schema type and cardinality.
     */
    public SequenceTypeInfo(short schemaType, short cardinality) {
        this.schemaType = schemaType;
        this.cardinality = cardinality;
    }

    /**
     * Gets the cardinality of this sequencetype
     */
    public short getCardinality() {
        return cardinality;
    }

    /**
     * Get the schematype of this sequence
     */
    public short getSchemaType() {
        return schemaType;
    }

    /**
     * sets the cardinality
     */
    public void setCardinality(short cardinality) {
        this.cardinality = cardinality;
    }

    /**
     * Sets the schematype of this sequencetype
     */
    public void setSchemaType(short schemaType) {
        this.schemaType = schemaType;
    }
}
