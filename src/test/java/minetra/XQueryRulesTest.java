package minetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.util.HashMap;
import java.util.Iterator;

import org.junit.Test;

/**
 * The rules that the XQuery job rests on, on expressions that need no document: the operator codes
 * that XQueryTreeParser hands to the comparisons, variable bindings and predicates on sequences.
 */
public class XQueryRulesTest {

  private static String eval(String query) {
    XQueryFunctionModule module = QueryCompiler.compile(query, new ModuleImportResolver(null));
    Iterator<? extends MinetraXQueryValueIf> it = module.iterate(null, new HashMap<ExpandedName, Iterator>(),
        new HashMap<ExpandedName, MinetraXQueryExtensionFunctionIf>(), null);
    StringBuilder s = new StringBuilder();
    while (it.hasNext()) {
      s.append(s.length() > 0 ? " " : "").append(it.next().asString());
    }
    return s.toString();
  }

  @Test
  public void comparisonsFollowTheirOperators() {
    assertEquals("true false true false true false",
        eval("(2 > 1, 1 > 2, 1 <= 1, 2 <= 1, 2 >= 2, 1 >= 2)"));
    assertEquals("true false true false", eval("(2 gt 1, 2 lt 1, 1 le 1, 1 ge 2)"));
    assertEquals("true true false", eval("((1, 2) = (2, 3), (1, 2) != (1, 2), () = ())"));
    assertEquals("true false", eval("(xs:anyURI('a') lt xs:anyURI('b'), xs:anyURI('a') > 'b')"));
    assertEquals("1 2 3", eval("distinct-values((1, 2.0, 3, 2))"));
    assertEquals("true 3 2 true", eval("(1 eq xs:int('1'), max((xs:int('3'), xs:long('2'))), 1e0 + xs:int('1'),"
        + " -xs:long('3') instance of xs:long)"));
    assertEquals("1 P2Y PT12H 3 P333DT8H", eval("(--1, xdt:yearMonthDuration('P1Y') * xs:int('2'),"
        + " xdt:dayTimeDuration('P1D') div xs:long('2'), xdt:dayTimeDuration('PT0.3S') div xdt:dayTimeDuration('PT0.1S'),"
        + " xdt:dayTimeDuration('P1000D') div 3)"));
  }

  @Test
  public void bindingsAndPredicates() {
    assertEquals("a3 a1 b3 b1",
        eval("for $x in (3, 1, 2), $y in ('b', 'a') where $x != 2 order by $y, $x descending return concat($y, $x)"));
    assertEquals("1 2", eval("for $x in (2, 1) stable order by if ($x) then $x else 0 return $x"));
    // a positional variable that nothing reads has no slot to carry through the sort
    assertEquals("a b c", eval("for $x at $i in ('c', 'a', 'b') order by $x return $x"));
    // a let variable carried through the sort keeps its own tuple's value, in the where and the return
    assertEquals("7 6", eval("for $x in (5, 6, 7) let $p := $x where $p > 5 order by $x descending return $p"));
    assertEquals("2 6 16", eval("(for $x at $p in (5, 6, 7) where $x = 6 return $p,"
        + " for $x at $p in (5, 6, 7) where $p = 2 return $x,"
        + " for $x in (1, 2) for $y at $i in (5, 6) where $i = 2 and $x = 1 return concat($x, $y))"));
    assertEquals("a!", eval("typeswitch ('a') case $v as xs:integer return $v default $d return concat($d, '!')"));
    assertEquals("i", eval("typeswitch (if (1) then 2 else 'a') case xs:integer return 'i' default return 'x'"));
    // a type with no occurrence indicator takes exactly one item: the empty sequence is none
    assertEquals("false true", eval("(() instance of xs:integer, () instance of xs:integer?)"));
    try {
      eval("() treat as xs:integer");
      fail("no error");
    } catch (MinetraException e) {
      // XPDY0050: no item to treat
    }
    assertEquals("2 3 7", eval("((1, 2, 3)[. > 1], (5, 6, 7)[position() = last()])"));
    assertEquals("NaN 1", eval("for $x in (xs:double('NaN'), 1) return $x"));
    // a declared variable's own bindings take slots apart from the main expression's
    assertEquals("2 4 5", eval("declare variable $x := for $i in (1, 2) return $i * 2; for $j in 5 return ($x, $j)"));
    assertEquals("2005-02-28", eval("xs:date('2004-02-29') + xdt:yearMonthDuration('P1Y')"));
    // a field that the string ends before is not castable, in a date, a time or a gDay alike
    assertEquals("false false false", eval("('2001-01-1' castable as xs:date, '12:00:0' castable as xs:time,"
        + " '---1' castable as xs:gDay)"));
    // a subtraction leaves its operands in their own time zones
    assertEquals("-PT5H 2004-01-01+05:00",
        eval("let $d := xs:date('2004-01-01+05:00') return ($d - xs:date('2004-01-01Z'), string($d))"));
  }
}
