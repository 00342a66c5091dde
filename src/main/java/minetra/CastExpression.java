/*
 * Casts the single value of an operand to an atomic type that is chosen by a numeric type code.
 * The constructor turns the target name into that code with SimpleValue.typeCodeOf and rejects
 * unknown names. evaluate takes the operand's value, handles the empty case according to
 * acceptEmpty, and passes the value to castValue. castValue is a switch keyed by the target code:
 * each case lists the source codes it allows and calls the matching conversion. A source that is
 * not listed, or a NumberFormatException during conversion, ends in an XQUERY_ERROR_VALUE
 * exception.
 */
package minetra;

import com.minetra.error.MinetraException;

/**
 * A cast of a single value to an atomic type.
 */
public class CastExpression extends UnaryExpression
{

  /**
   * Code from SimpleValue.typeCodeOf; the constructor throws when it is -1.
   */
  private short targetType;

  /**
   * Used by castValue only for target 332, where it resolves the QName through toAttributeQName.
   */
  private NamespaceBindings.Scope scope;

  private final ExpandedName typeName;

  /**
   * When true, an empty operand gives an empty result instead of a casting error.
   */
  private final boolean acceptEmpty;

  /**
   * Creates the cast; an unknown target type is rejected.
   */
  public CastExpression(ParseLocation info, ExpandedName typeName, NamespaceBindings.Scope scope, ExpressionBase operand,
      boolean acceptEmpty)
  {
    super(info, operand);
    this.typeName = typeName;
    this.acceptEmpty = acceptEmpty;
    this.targetType = SimpleValue.typeCodeOf(typeName);
    // -1 marks a name that typeCodeOf does not know, so an unknown type fails when the expression
    // is built, not when it is evaluated.
    if (targetType == -1)
      throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + getLine() + ": " + "unknown type \"" + typeName
          + "\" in cast");
    this.scope = scope;
  }

  /**
   * Casts only to check that the value can be cast; throws as castValue does.
   */
  public static void checkCast(XPathValue value, short targetType, NamespaceBindings.Scope scope,
      ExpandedName typeName, int line) {
    // The result is thrown away; only the exception matters, so the check still costs a full
    // conversion.
    castValue(value, targetType, scope, typeName, line);
  }

  /**
   * Casts the value to the target type, or throws when that cast is not allowed.
   */
  public static XPathValue castValue(XPathValue value, short targetType, NamespaceBindings.Scope scope,
      ExpandedName typeName, int line)
  {
    short type = value.getValueType();
    try
    {
      // Each case returns as soon as its source test passes. A case whose test fails breaks out of
      // the switch and reaches the final throw. For example, casting a value of code 333 to target
      // 318 fails the test below and ends in the casting error.
      switch (targetType)
      {
        case 301 :
          // Targets 301 to 305 accept the same eight source codes (347, 349, 318 and 301 to 305)
          // and delegate to asBoolean, asFloat, asDouble, asDecimal or asInteger on the value.
          if (type == 347 || type == 349 || type == 318 || type == 302 || type == 303 || type == 304
              || type == 305 || type == 301)
          {
            return BooleanValue.valueOf(value.asBoolean());
          }
          break;
        case 302 :
          if (type == 347 || type == 349 || type == 318 || type == 302 || type == 303 || type == 304
              || type == 305 || type == 301)
          {
            return new FloatValue(value.asFloat());
          }
          break;
        case 303 :
          if (type == 347 || type == 349 || type == 318 || type == 302 || type == 303 || type == 304
              || type == 305 || type == 301)
          {
            return new DoubleValue(value.asDouble());
          }
          break;
        case 304 :
          if (type == 347 || type == 349 || type == 318 || type == 302 || type == 303 || type == 304
              || type == 305 || type == 301)
          {
            return new DecimalValue(value.asDecimal());
          }
          break;
        case 305 :
          if (type == 347 || type == 349 || type == 318 || type == 302 || type == 303 || type == 304
              || type == 305 || type == 301)
          {
            return new IntegerValue(value.asInteger());
          }
          break;
        case 306 :
        case 307 :
        case 308 :
        case 309 :
        case 310 :
        case 311 :
        case 312 :
        case 313 :
        case 314 :
        case 315 :
        case 316 :
        case 317 :
          if (type == 347 || type == 349 || type == 318 || type == 302 || type == 303 || type == 304
              || type == 305 || type == 301)
          {
            // The value is parsed from its string form, and the IntegerValue keeps the target
            // code, so a cast to any of 306 to 317 yields a result that carries that exact code.
            return new IntegerValue(value.asString(), targetType);
          }
          break;
        case 318 :
          // Every source except 333 can become a plain StringValue.
          if (type != 333)
          {
            return new StringValue(value.asString());
          }
          break;
        case 319 :
        case 320 :
        case 321 :
        case 322 :
        case 323 :
        case 324 :
        case 325 :
        case 326 :
        case 327 :
        case 328 :
        case 329 :
        case 330 :
          // Targets 319 to 330 accept only 347, 349 and 318 sources, and the StringValue keeps the
          // target code.
          if (type == 347 || type == 349 || type == 318)
          {
            return new StringValue(value.asString(), targetType);
          }
          break;
        case 331 :
          if (type == 347 || type == 349 || type == 318 || type == 331)
          {
            return new AnyUriValue(value.asString());
          }
          break;
        case 332 :
          // The scope is needed only here: a string or a 347 value is turned into a QName through
          // toAttributeQName, and a 332 value goes through the same call.
          if (type == 332 || type == 318 || type == 347)
          {
            return value.toAttributeQName(scope);
          }
          break;
        case 334 :
          if (type == 347 || type == 318)
          {
            return new Base64BinaryValue(value.asString());
          }
          else if (type == 335)
          {
            // Between 334 and 335 the raw bytes are carried over, so only the encoding changes; a
            // value already of the target code is returned as it is.
            return new Base64BinaryValue(((HexBinaryValue)value).getBytes());
          }
          else if (type == 334)
          {
            return value;
          }
          break;
        case 335 :
          if (type == 347 || type == 318)
          {
            return new HexBinaryValue(value.asString());
          }
          else if (type == 334)
          {
            return new HexBinaryValue(((Base64BinaryValue)value).getBytes());
          }
          else if (type == 335)
          {
            return value;
          }
          break;
        case 336 :
          // Codes 336, 345 and 346 cast to one another in every direction, as well as from 347,
          // 349 and 318.
          if (type == 347 || type == 349 || type == 318 || type == 336 || type == 345 || type == 346)
          {
            return value.asDuration();
          }
          break;
        case 337 :
          // A 337 value is accepted by every target from 337 to 344. A 339 value is accepted by
          // every target in that range except 338.
          if (type == 347 || type == 349 || type == 318 || type == 337 || type == 339)
          {
            return value.asDateTime();
          }
          break;
        case 338 :
          if (type == 347 || type == 349 || type == 318 || type == 337 || type == 338)
          {
            return value.asTime();
          }
          break;
        case 339 :
          if (type == 347 || type == 349 || type == 318 || type == 337 || type == 339)
          {
            return value.asDate();
          }
          break;
        case 340 :
          if (type == 347 || type == 349 || type == 318 || type == 337 || type == 339 || type == 340)
          {
            return value.asGYearMonth();
          }
          break;
        case 341 :
          if (type == 347 || type == 349 || type == 318 || type == 337 || type == 339 || type == 341)
          {
            return value.asGYear();
          }
          break;
        case 342 :
          if (type == 347 || type == 349 || type == 318 || type == 337 || type == 339 || type == 342)
          {
            return value.asGMonthDay();
          }
          break;
        case 343 :
          if (type == 347 || type == 349 || type == 318 || type == 337 || type == 339 || type == 343)
          {
            return value.asGDay();
          }
          break;
        case 344 :
          if (type == 347 || type == 349 || type == 318 || type == 337 || type == 339 || type == 344)
          {
            return value.asGMonth();
          }
          break;
        case 345 :
          if (type == 347 || type == 349 || type == 318 || type == 336 || type == 346 || type == 345)
          {
            return value.asYearMonthDuration();
          }
          break;
        case 346 :
          if (type == 347 || type == 349 || type == 318 || type == 336 || type == 345 || type == 346)
          {
            return value.asDayTimeDuration();
          }
          break;
        case 347 :
          // Targets 347 and 349 take any source except 332 and 333.
          if (type != 332 && type != 333)
          {
            return value.asUntypedAtomic();
          }
          break;
        case 349 :
          if (type != 332 && type != 333)
          {
            return value.asAnySimpleType();
          }
          break;
        default :
          // A target code with no case in this switch is reported as unsupported, not as a value
          // error.
          throw new MinetraException(MinetraException.XQUERY_UNSUPPORTED, "line " + line
              + ": unsupported data type in cast " + typeName);
      }

    }
    catch (NumberFormatException nfe)
    {
      // A NumberFormatException from any conversion gets the same message as a source type that is
      // not allowed.
      throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + line
          + ": casting error, cannot cast " + value + " from " + value.getTypeName() + " to " + typeName.toString());
    }
    // Reached only when the case for the target code rejected the source code.
    throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + line + ": casting error, cannot cast "
        + value + " from " + value.getTypeName() + " to " + typeName.toString());
  }

  public SequenceResult evaluate(QueryContext context, boolean ordered)
  {
    SequenceResult res = operand.evaluate(context, ordered);
    XPathValue origVal = res.getValue();
    // A null value means the operand was the empty sequence.
    if (origVal == null)
    {
      if (acceptEmpty)
      {
        // With acceptEmpty the result is a SingleValueResult holding null, and castValue is never
        // called.
        return new SingleValueResult(null);
      }
      else
      {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + getLine()
            + ": casting error, cannot cast the empty sequence " + "to " + typeName.toString()
            + " (did you forget to supply a '?'?).");
      }
    }
    XPathValue val = castValue(origVal, targetType, scope, typeName, getLine());
    return new SingleValueResult(val);
  }

  /**
   * The static type of the result.
   */
  public SequenceTypeInfo resultType()
  {
    if (targetType != -1)
    {
      // The static type is the target code with 0 as the second argument; 350 is the code used for
      // -1.
      return new SequenceTypeInfo(targetType, (short)0);
    }
    else
    {
      return new SequenceTypeInfo((short)350, (short)0);
    }
  }

}
