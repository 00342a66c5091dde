/*
 * Builds a single map during class initialization. It maps qualified names in the xs, xdt, op, fn
 * and minetra namespaces to function definitions. It then walks that map once to give each
 * AbstractFunction the name it is stored under. createFunctionCall is the map's only reader: it
 * looks up a name, asks the definition whether it accepts the call's argument count, and either
 * binds the call to that definition or builds an unbound call that carries just the name, scope
 * and arguments. Several classes are registered under more than one name, and some take a short
 * code that tells apart the entries sharing that class.
 */
package minetra;

import static minetra.NamespaceBindings.fnName;
import static minetra.NamespaceBindings.opName;
import static minetra.NamespaceBindings.xdtName;
import static minetra.NamespaceBindings.minetraName;
import static minetra.NamespaceBindings.xsName;

import java.util.HashMap;
import java.util.Map;

/**
 * Static table from qualified function name to the single FunctionDefinition that serves every
 * call of that name. Lookups depend on ExpandedName equality and hashing, so a name must be built with
 * the same namespace helper used here to be found.
 */
public class FunctionRegistry {
    /**
     * Written only inside the static block below; after class initialization createFunctionCall
     * just reads it. Every call site therefore receives the same definition object for a given
     * name, and any state held in a definition would be seen by every call of that name.
     */
    private static HashMap<ExpandedName, FunctionDefinition> functionsByName;
    static {
        // Insertion order has no effect on lookups. A repeated key would replace the earlier put
        // without any warning. Every value below is created with new, so no instance sits under
        // two keys.
        functionsByName = new HashMap();
        // Schema type constructors under the xs namespace. A call such as xs:int resolves to its
        // entry only if that constructor's acceptsArgCount allows the call's argument count.
        functionsByName.put(xsName("anyURI"), new AnyUriFunction());
        functionsByName.put(xsName("base64Binary"), new Base64BinaryConstructor());
        functionsByName.put(xsName("boolean"), new BooleanFunction());
        functionsByName.put(xsName("byte"), new ByteConstructor());
        functionsByName.put(xsName("decimal"), new DecimalConstructor());
        functionsByName.put(xsName("double"), new DoubleConstructor());
        functionsByName.put(xsName("float"), new FloatConstructor());
        functionsByName.put(xsName("hexBinary"), new HexBinaryConstructor());
        functionsByName.put(xsName("int"), new IntConstructor());
        functionsByName.put(xsName("integer"), new IntegerConstructor());
        functionsByName.put(xsName("long"), new LongConstructor());
        functionsByName.put(xsName("negativeInteger"), new NegativeIntegerConstructor());
        functionsByName.put(xsName("nonNegativeInteger"), new NonNegativeIntegerFunction());
        functionsByName.put(xsName("nonPositiveInteger"), new NonPositiveIntegerConstructor());
        functionsByName.put(xsName("positiveInteger"), new PositiveIntegerConstructor());
        // xs:QName maps to QNameLookupFunction, whereas fn:QName further down maps to
        // ExpandedQNameFunction, so the two prefixes reach different code.
        functionsByName.put(xsName("QName"), new QNameLookupFunction());
        functionsByName.put(xsName("short"), new ShortConstructor());
        // xs:string uses the no-argument CastFunction. The string-derived types from
        // normalizedString to ENTITY reuse the same class with one short code each, so that code
        // alone tells those entries apart.
        functionsByName.put(xsName("string"), new CastFunction());
        functionsByName.put(xsName("unsignedLong"), new UnsignedLongConstructor());
        functionsByName.put(xsName("unsignedInt"), new UnsignedIntConstructor());
        functionsByName.put(xsName("unsignedShort"), new UnsignedShortConstructor());
        functionsByName.put(xsName("unsignedByte"), new UnsignedByteConstructor());
        functionsByName.put(xsName("untypedAtomic"), new UntypedAtomicConstructor());
        functionsByName.put(xsName("normalizedString"), new CastFunction((short)319));
        functionsByName.put(xsName("token"), new CastFunction((short)320));
        functionsByName.put(xsName("language"), new CastFunction((short)321));
        functionsByName.put(xsName("NMTOKEN"), new CastFunction((short)329));
        functionsByName.put(xsName("Name"), new CastFunction((short)322));
        functionsByName.put(xsName("NCName"), new CastFunction((short)323));
        functionsByName.put(xsName("ID"), new CastFunction((short)324));
        functionsByName.put(xsName("IDREF"), new CastFunction((short)325));
        functionsByName.put(xsName("ENTITY"), new CastFunction((short)327));
        functionsByName.put(xsName("duration"), new DurationConstructor());
        functionsByName.put(xsName("dateTime"), new DateTimeConstructor());
        functionsByName.put(xsName("time"), new TimeConstructor());
        functionsByName.put(xsName("date"), new DateConstructor());
        functionsByName.put(xsName("gYearMonth"), new GYearMonthConstructor());
        functionsByName.put(xsName("gMonthDay"), new MonthDayFunction());
        functionsByName.put(xsName("gDay"), new GDayConstructor());
        functionsByName.put(xsName("gMonth"), new GMonthConstructor());
        functionsByName.put(xsName("gYear"), new GYearConstructor());
        // The xdt namespace gets its own entries. Its untypedAtomic has a separate
        // UntypedAtomicConstructor instance, so the xs and xdt names resolve independently.
        functionsByName.put(xdtName("yearMonthDuration"), new YearMonthDurationConstructor());
        functionsByName.put(xdtName("dayTimeDuration"), new DayTimeDurationConstructor());
        functionsByName.put(xdtName("untypedAtomic"), new UntypedAtomicConstructor());
        // Entries in the op namespace follow. Like every other entry, they are reached only
        // through createFunctionCall, and opName must build the key for a lookup to match.
        functionsByName.put(opName("anyURI-equal"), new AnyUriEqualFunction());
        functionsByName.put(opName("base64Binary-equal"), new Base64BinaryEqual());
        // One BooleanOperation class covers three names. Code 0 is registered as boolean-equal, 1
        // as boolean-greater-than and 2 as boolean-less-than, and the short argument is the only
        // difference between the three entries.
        functionsByName.put(opName("boolean-equal"), new BooleanOperation((short)0));
        functionsByName.put(opName("boolean-greater-than"), new BooleanOperation((short)1));
        functionsByName.put(opName("boolean-less-than"), new BooleanOperation((short)2));
        functionsByName.put(opName("concatenate"), new ConcatenateFunction());
        functionsByName.put(opName("hexBinary-equal"), new HexBinaryEqual());
        functionsByName.put(opName("node-after"), new NodeAfterFunction());
        functionsByName.put(opName("node-before"), new NodeBeforeFunction());
        functionsByName.put(opName("union"), new UnionFunction());
        functionsByName.put(opName("except"), new ExceptOperator());
        functionsByName.put(opName("intersect"), new IntersectExpression());
        functionsByName.put(opName("is-same-node"), new IsSameNodeFunction());
        functionsByName.put(opName("NOTATION-equal"), new NotationEqualFunction());
        functionsByName.put(opName("QName-equal"), new QNameEqualFunction());
        // ArithmeticExpr codes run from 0 to 5 in the order add, subtract, multiply, divide,
        // integer-divide, mod. Each name gets a fresh instance, and its code is all that separates
        // it from the other five.
        functionsByName.put(opName("numeric-add"), new ArithmeticExpr((short)0));
        functionsByName.put(opName("numeric-subtract"), new ArithmeticExpr((short)1));
        functionsByName.put(opName("numeric-multiply"), new ArithmeticExpr((short)2));
        functionsByName.put(opName("numeric-divide"), new ArithmeticExpr((short)3));
        functionsByName.put(opName("numeric-integer-divide"), new ArithmeticExpr((short)4));
        functionsByName.put(opName("numeric-mod"), new ArithmeticExpr((short)5));
        // Unary plus and unary minus are separate classes rather than further ArithmeticExpr
        // codes.
        functionsByName.put(opName("numeric-unary-plus"), new NumericUnaryPlusFunction());
        functionsByName.put(opName("numeric-unary-minus"), new NegateFunction());
        // NumericComparison follows the same 0, 1, 2 order of equal, greater-than and less-than
        // that BooleanOperation uses above.
        functionsByName.put(opName("numeric-equal"), new NumericComparison((short)0));
        functionsByName.put(opName("numeric-greater-than"), new NumericComparison((short)1));
        functionsByName.put(opName("numeric-less-than"), new NumericComparison((short)2));
        functionsByName.put(opName("to"), new IntegerRangeFunction());
        // Comparisons here use dedicated classes with no code. duration and the g-types register
        // only an equal form, while yearMonthDuration, dayTimeDuration, dateTime, date and time
        // also have less-than and greater-than.
        functionsByName.put(opName("duration-equal"), new DurationEqualFunction());
        functionsByName.put(opName("yearMonthDuration-equal"), new YearMonthDurationEqualFunction());
        functionsByName.put(opName("yearMonthDuration-less-than"), new YearMonthDurationLessThanFunction());
        functionsByName.put(opName("yearMonthDuration-greater-than"), new YearMonthDurationGreaterThanFunction());
        functionsByName.put(opName("dayTimeDuration-equal"), new DayTimeDurationEqualFunction());
        functionsByName.put(opName("dayTimeDuration-less-than"), new DayTimeDurationLessThanFunction());
        functionsByName.put(opName("dayTimeDuration-greater-than"), new DayTimeDurationGreaterThanFunction());
        functionsByName.put(opName("dateTime-equal"), new DateTimeEqualFunction());
        functionsByName.put(opName("dateTime-less-than"), new DateTimeLessThanFunction());
        functionsByName.put(opName("dateTime-greater-than"), new DateTimeGreaterThanFunction());
        functionsByName.put(opName("date-equal"), new DateEqualFunction());
        functionsByName.put(opName("date-less-than"), new DateLessThanFunction());
        functionsByName.put(opName("date-greater-than"), new DateGreaterThanFunction());
        // This class is also registered as fn:subtract-dateTimes-yielding-yearMonthDuration
        // further down, and SubtractDateTimesFunction likewise for the dayTimeDuration form, so both
        // prefixes resolve the same way.
        functionsByName.put(opName("subtract-dateTimes-yielding-yearMonthDuration"), new MonthsBetweenFunction());
        functionsByName.put(opName("subtract-dateTimes-yielding-dayTimeDuration"), new SubtractDateTimesFunction());
        functionsByName.put(opName("time-equal"), new TimeEqualOperator());
        functionsByName.put(opName("time-less-than"), new TimeLessThanFunction());
        functionsByName.put(opName("time-greater-than"), new TimeGreaterThanFunction());
        functionsByName.put(opName("gYearMonth-equal"), new GYearMonthEqualFunction());
        functionsByName.put(opName("gYear-equal"), new GYearEqualFunction());
        functionsByName.put(opName("gMonthDay-equal"), new GMonthDayEqualFunction());
        functionsByName.put(opName("gMonth-equal"), new GMonthEqualFunction());
        functionsByName.put(opName("gDay-equal"), new GDayEqualFunction());
        // Duration arithmetic: yearMonthDuration and dayTimeDuration each have add, subtract,
        // multiply and divide entries, and each entry is its own class.
        functionsByName.put(opName("add-yearMonthDurations"), new AddYearMonthDurationsFunction());
        functionsByName.put(opName("subtract-yearMonthDurations"), new SubtractYearMonthDurationsFunction());
        functionsByName.put(opName("multiply-yearMonthDuration"), new MultiplyYearMonthDurationFunction());
        functionsByName.put(opName("divide-yearMonthDuration"), new DivideYearMonthDurationFunction());
        functionsByName.put(opName("add-dayTimeDurations"), new AddDayTimeDurationsFunction());
        functionsByName.put(opName("subtract-dayTimeDurations"), new SubtractDayTimeDurationsFunction());
        functionsByName.put(opName("multiply-dayTimeDuration"), new DurationMultiplyFunction());
        functionsByName.put(opName("divide-dayTimeDuration"), new DivideDayTimeDurationFunction());
        // op:subtract-dates and op:subtract-dates-yielding-dayTimeDuration both use
        // SubtractDatesFunction, as two instances. The two names therefore run the same code, and
        // each instance receives its own name in the loop at the end.
        functionsByName.put(opName("subtract-dates"), new SubtractDatesFunction());
        functionsByName.put(opName("subtract-dates-yielding-dayTimeDuration"), new SubtractDatesFunction());
        functionsByName.put(opName("subtract-times"), new SubtractTimesFunction());
        // Adding and subtracting durations covers both duration kinds for dateTime and date; time
        // has only the dayTimeDuration forms.
        functionsByName.put(opName("add-yearMonthDuration-to-dateTime"), new AddYearMonthDurationToDateTimeFunction());
        functionsByName.put(opName("add-dayTimeDuration-to-dateTime"), new AddDayTimeDurationToDateTimeFunction());
        functionsByName.put(opName("subtract-yearMonthDuration-from-dateTime"), new SubtractYearMonthDurationFromDateTimeFunction());
        functionsByName.put(opName("subtract-dayTimeDuration-from-dateTime"), new SubtractDayTimeDurationFromDateTimeFunction());
        functionsByName.put(opName("add-yearMonthDuration-to-date"), new AddYearMonthDurationToDateFunction());
        functionsByName.put(opName("add-dayTimeDuration-to-date"), new AddDayTimeDurationToDateFunction());
        functionsByName.put(opName("subtract-yearMonthDuration-from-date"), new SubtractYearMonthDurationFromDateFunction());
        functionsByName.put(opName("subtract-dayTimeDuration-from-date"), new SubtractDayTimeDurationFromDateFunction());
        functionsByName.put(opName("add-dayTimeDuration-to-time"), new AddDayTimeDurationToTimeFunction());
        functionsByName.put(opName("subtract-dayTimeDuration-from-time"), new SubtractDayTimeDurationFromTimeFunction());
        // NumericFunction codes are spread across the fn entries: 0 abs, 1 floor, 2 ceiling, 3
        // round, 4 round-half-to-even. The registrations appear in alphabetical order, not in code
        // order.
        functionsByName.put(fnName("abs"), new NumericFunction((short)0));
        functionsByName.put(fnName("avg"), new AverageFunction());
        // fn:boolean uses EffectiveBooleanFunction, while xs:boolean above uses BooleanFunction,
        // and fn:boolean-from-string uses yet another class.
        functionsByName.put(fnName("boolean"), new EffectiveBooleanFunction());
        functionsByName.put(fnName("base-uri"), new DocumentPathFunction());
        functionsByName.put(fnName("boolean-from-string"), new BooleanCastFunction());
        functionsByName.put(fnName("ceiling"), new NumericFunction((short)2));
        functionsByName.put(fnName("codepoints-to-string"), new CodepointsToStringFunction());
        functionsByName.put(fnName("codepoint-equal"), new StringEqualsFunction());
        // collection, doc and document all go through DocumentResolver, each with a separate
        // instance.
        functionsByName.put(fnName("collection"), new DocumentResolver());
        functionsByName.put(fnName("compare"), new StringCompareFunction());
        functionsByName.put(fnName("concat"), new ConcatFunction());
        functionsByName.put(fnName("contains"), new ContainsFunction());
        // ContextItemFunction accepts zero or one argument, so calls of either arity bind to this
        // entry.
        functionsByName.put(fnName("context-item"), new ContextItemFunction());
        functionsByName.put(fnName("copy"), new CopyFunction());
        // CountFunction implements FunctionDefinition directly rather than extending
        // AbstractFunction, so the naming loop at the end skips it.
        functionsByName.put(fnName("count"), new CountFunction());
        functionsByName.put(fnName("data"), new DataFunction());
        // Shares DateTimeConstructor with xs:dateTime, so fn:dateTime and the constructor are
        // evaluated by the same code.
        functionsByName.put(fnName("dateTime"), new DateTimeConstructor());
        functionsByName.put(fnName("deep-equal"), new FnDeepEqualFunction());
        functionsByName.put(fnName("default-collation"), new DefaultCollationFunction());
        functionsByName.put(fnName("distinct-nodes"), new DistinctNodesFunction());
        functionsByName.put(fnName("distinct-values"), new DistinctOperatorFactory());
        functionsByName.put(fnName("doc"), new DocumentResolver());
        functionsByName.put(fnName("doc-available"), new DocumentExistsFunction());
        functionsByName.put(fnName("document"), new DocumentResolver());
        functionsByName.put(fnName("document-uri"), new DocumentUriFunction());
        functionsByName.put(fnName("ends-with"), new EndsWithFunction());
        functionsByName.put(fnName("error"), new ErrorFunction());
        functionsByName.put(fnName("escape-uri"), new EscapeUriFunction());
        functionsByName.put(fnName("exactly-one"), new ExactlyOneFunction());
        functionsByName.put(fnName("QName"), new ExpandedQNameFunction());
        functionsByName.put(fnName("false"), new FalseFunction());
        functionsByName.put(fnName("floor"), new NumericFunction((short)1));
        functionsByName.put(fnName("local-name-from-QName"), new LocalNameFromQNameFunction());
        functionsByName.put(fnName("namespace-uri-from-QName"), new NamespaceUriFromQNameFunction());
        functionsByName.put(fnName("namespace-uri-for-prefix"), new NamespaceUriForPrefixFunction());
        functionsByName.put(fnName("id"), new ElementByIdFunction());
        functionsByName.put(fnName("idref"), new IdrefFunction());
        functionsByName.put(fnName("implicit-timezone"), new ImplicitTimezoneFunction());
        functionsByName.put(fnName("index-of"), new IndexOfFunction());
        functionsByName.put(fnName("in-scope-prefixes"), new InScopePrefixesFunction());
        functionsByName.put(fnName("insert-before"), new InsertBeforeFunction());
        functionsByName.put(fnName("item-at"), new ItemAtFunction());
        functionsByName.put(fnName("lang"), new LangFunction());
        functionsByName.put(fnName("local-name"), new LocalNameFunction());
        functionsByName.put(fnName("lower-case"), new LowerCaseFunction());
        functionsByName.put(fnName("matches"), new MatchesFunction());
        // MinMaxFunction's boolean is false for max and true for min.
        functionsByName.put(fnName("max"), new MinMaxFunction(false));
        functionsByName.put(fnName("min"), new MinMaxFunction(true));
        functionsByName.put(fnName("name"), new NodeNameFunction());
        functionsByName.put(fnName("namespace-uri"), new NodeNamespaceUriFunction());
        functionsByName.put(fnName("node-kind"), new NodeTypeName());
        functionsByName.put(fnName("node-name"), new NodeQNameFunction());
        functionsByName.put(fnName("normalize-space"), new NormalizeSpaceFunction());
        functionsByName.put(fnName("normalize-unicode"), new NormalizeUnicodeFunction());
        functionsByName.put(fnName("number"), new NumberFunction());
        functionsByName.put(fnName("one-or-more"), new OneOrMoreFunction());
        functionsByName.put(fnName("prefix-from-QName"), new PrefixFromQNameFunction());
        functionsByName.put(fnName("remove"), new RemoveFunction());
        functionsByName.put(fnName("replace"), new RegexReplaceFunction());
        functionsByName.put(fnName("resolve-QName"), new ResolveQNameFunction());
        functionsByName.put(fnName("resolve-uri"), new ResolveUriFunction());
        functionsByName.put(fnName("reverse"), new ReverseFunction());
        functionsByName.put(fnName("root"), new RootFunction());
        functionsByName.put(fnName("round"), new NumericFunction((short)3));
        functionsByName.put(fnName("round-half-to-even"), new NumericFunction((short)4));
        functionsByName.put(fnName("sequence-node-identical"), new SequenceNodeIdenticalFunction());
        functionsByName.put(fnName("starts-with"), new StartsWithFunction());
        functionsByName.put(fnName("static-base-uri"), new BaseUriFunction());
        functionsByName.put(fnName("string"), new FnStringFunction());
        functionsByName.put(fnName("string-join"), new StringJoinFunction());
        functionsByName.put(fnName("string-length"), new StringLengthFunction());
        functionsByName.put(fnName("string-pad"), new StringPadFunction());
        functionsByName.put(fnName("string-to-codepoints"), new StringToCodePointsFunction());
        functionsByName.put(fnName("subsequence"), new SubsequenceFunction());
        functionsByName.put(fnName("substring"), new SubstringFunction());
        functionsByName.put(fnName("substring-after"), new SubstringAfterFunction());
        functionsByName.put(fnName("substring-before"), new SubstringBeforeFunction());
        functionsByName.put(fnName("sum"), new SumFunction());
        functionsByName.put(fnName("tokenize"), new TokenizeFunction());
        functionsByName.put(fnName("trace"), new TraceFunction());
        functionsByName.put(fnName("translate"), new TranslateFunction());
        functionsByName.put(fnName("true"), new TrueFunction());
        functionsByName.put(fnName("zero-or-one"), new ZeroOrOneFunction());
        functionsByName.put(fnName("unique-ID"), new ElementStringFunction());
        functionsByName.put(fnName("upper-case"), new UpperCaseFunction());
        // current-dateTime, current-date and current-time each have their own class.
        functionsByName.put(fnName("current-dateTime"), new CurrentDateTimeFunction());
        functionsByName.put(fnName("current-date"), new CurrentDateFunction());
        functionsByName.put(fnName("current-time"), new CurrentTimeFunction());
        // Component extractors use one class per component for durations, dateTimes, dates and
        // times; seconds-from-dateTime is served by SecondsDecimalFunction.
        functionsByName.put(fnName("years-from-duration"), new YearsFromDurationFunction());
        functionsByName.put(fnName("months-from-duration"), new MonthsFromDurationFunction());
        functionsByName.put(fnName("days-from-duration"), new DaysFromDurationFunction());
        functionsByName.put(fnName("hours-from-duration"), new HoursFromDurationFunction());
        functionsByName.put(fnName("minutes-from-duration"), new MinutesFromDurationFunction());
        functionsByName.put(fnName("seconds-from-duration"), new SecondsFromDurationFunction());
        functionsByName.put(fnName("year-from-dateTime"), new YearFromDateTimeFunction());
        functionsByName.put(fnName("month-from-dateTime"), new MonthFromDateTimeFunction());
        functionsByName.put(fnName("day-from-dateTime"), new DayFromDateTimeFunction());
        functionsByName.put(fnName("hours-from-dateTime"), new HoursFromDateTimeFunction());
        functionsByName.put(fnName("minutes-from-dateTime"), new MinutesFromDateTimeFunction());
        functionsByName.put(fnName("seconds-from-dateTime"), new SecondsDecimalFunction());
        functionsByName.put(fnName("timezone-from-dateTime"), new TimezoneFromDateTimeFunction());
        functionsByName.put(fnName("year-from-date"), new YearFromDateFunction());
        functionsByName.put(fnName("month-from-date"), new MonthFromDateFunction());
        functionsByName.put(fnName("day-from-date"), new DayFromDateFunction());
        functionsByName.put(fnName("timezone-from-date"), new TimezoneFromDateFunction());
        functionsByName.put(fnName("hours-from-time"), new HoursFromTimeFunction());
        functionsByName.put(fnName("minutes-from-time"), new MinutesFromTimeFunction());
        functionsByName.put(fnName("seconds-from-time"), new SecondsFromTimeFunction());
        functionsByName.put(fnName("timezone-from-time"), new TimezoneFromTimeFunction());
        functionsByName.put(fnName("subtract-dateTimes-yielding-yearMonthDuration"), new MonthsBetweenFunction());
        functionsByName.put(fnName("subtract-dateTimes-yielding-dayTimeDuration"), new SubtractDateTimesFunction());
        // AdjustTimeZoneFunction codes do not follow registration order: 0 is the dateTime form, 1
        // the time form and 2 the date form.
        functionsByName.put(fnName("adjust-date-to-timezone"), new AdjustTimeZoneFunction((short)2));
        functionsByName.put(fnName("adjust-dateTime-to-timezone"), new AdjustTimeZoneFunction((short)0));
        functionsByName.put(fnName("adjust-time-to-timezone"), new AdjustTimeZoneFunction((short)1));
        // Extensions in the minetra namespace, including updates, library management and version
        // queries.
        functionsByName.put(minetraName("document-name"), new DocumentNameFunction());
        functionsByName.put(minetraName("evaluate"), new EvaluateFunction());
        functionsByName.put(minetraName("if-absent"), new CoalesceFunction());
        functionsByName.put(minetraName("if-empty"), new FallbackFunction());
        functionsByName.put(minetraName("force"), new ForceFunction());
        functionsByName.put(minetraName("get-nodes-by-key"), new GetNodesByKeyFunction());
        functionsByName.put(minetraName("java"), new JavaCallFunction());
        functionsByName.put(minetraName("version"), new VersionFunction());
        functionsByName.put(minetraName("version-property"), new VersionPropertyFunction());
        functionsByName.put(minetraName("version-ids"), new MinetraVersionIdsFunction());
        functionsByName.put(minetraName("debug-out"), new DebugFunction());
        functionsByName.put(minetraName("create-library"), new CreateLibraryFunction());
        // InsertFunction codes are 0 before, 1 after and 2 into-as-first, and code 3 is shared by
        // insert-into and insert-into-as-last, so those two names run the same code.
        // insert-document uses CreateDocumentFunction instead.
        functionsByName.put(minetraName("insert-after"), new InsertFunction((short)1));
        functionsByName.put(minetraName("insert-before"), new InsertFunction((short)0));
        functionsByName.put(minetraName("insert-document"), new CreateDocumentFunction());
        functionsByName.put(minetraName("insert-into"), new InsertFunction((short)3));
        functionsByName.put(minetraName("insert-into-as-last"), new InsertFunction((short)3));
        functionsByName.put(minetraName("insert-into-as-first"), new InsertFunction((short)2));
        functionsByName.put(minetraName("rename-to"), new RenameToFunction());
        // remove and delete are two names for the same behaviour, each backed by its own
        // RemoveNodesFunction instance.
        functionsByName.put(minetraName("remove"), new RemoveNodesFunction());
        functionsByName.put(minetraName("delete"), new RemoveNodesFunction());
        functionsByName.put(minetraName("remove-library"), new RemoveLibraryFunction());
        functionsByName.put(minetraName("replace-value-of"), new ReplaceValueFunction());
        // Each definition learns the name it is registered under, for its error messages.
        for (Map.Entry<ExpandedName, FunctionDefinition> entry : functionsByName.entrySet()) {
            // Only AbstractFunction subclasses have a name field to fill, so other
            // FunctionDefinition implementations stay unnamed. Because every entry holds its own
            // instance, each assignment is unambiguous; an instance stored under two keys would
            // keep whichever key the HashMap visits last.
            if (entry.getValue() instanceof AbstractFunction) ((AbstractFunction) entry.getValue()).name = entry.getKey();
        }
    }
    
    /**
     * Resolves a parsed call to a FunctionCallExpr. For example, fn:count with one argument finds
     * CountFunction, acceptsArgCount(1) is true, and the call is bound to it. With two arguments,
     * acceptsArgCount(2) is false, so the unbound form is returned. An unregistered name yields
     * null from the map and also takes the unbound path, so this method never reports an unknown
     * function itself.
     */
    public static FunctionCallExpr createFunctionCall(ParseLocation info, ExpandedName qname, NamespaceBindings.Scope scope, ExpressionBase[] args) {
        FunctionDefinition res = functionsByName.get(qname);
        // The arity check comes before binding, so a bound definition only ever receives an
        // argument count it accepted. CountFunction, for example, indexes args[0] without checking
        // the length.
        if (res != null && res.acceptsArgCount(args.length)) {
            // The bound form carries the shared definition together with the name, scope and
            // arguments.
            return new FunctionCallExpr(info, res, qname, scope, args);
        }
        // No built-in matches this name and arity: build a call by name instead.
        return new FunctionCallExpr(info, qname, scope, args);
    }
}
