package minetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Typed values that the XQuery comparisons and casts rest on.
 */
public class TypedValueTest {

  @Test
  public void durationsKeepTheirComponents() {
    Duration d = new Duration("-P1Y2M3DT4H5M6.000007S");
    assertEquals("-P1Y2M3DT4H5M6.000007S", d.toString());
    assertEquals("PT0.5S", new Duration("PT0.5S").toString());
    assertTrue(new Duration("P1M").equalTo(new Duration("P1M"), null));
  }

  @Test
  public void decimalsKeepAllTheirDigits() {
    assertEquals("0.12345678901234567890123456789", new DecimalValue("0.12345678901234567890123456789").toString());
  }

  @Test
  public void timesCompareInOrder() {
    TimeValue nine = new TimeValue("09:00:00");
    TimeValue ten = new TimeValue("10:00:00");
    assertTrue(nine.lessThan(ten, null));   // 09:00 < 10:00
    assertFalse(nine.greaterThan(ten, null));        // 09:00 > 10:00
    assertTrue(ten.notLessThan(ten, null));       // 10:00 >= 10:00
    assertTrue(nine.notEqualTo(ten, null));
  }

  @Test
  public void addingADurationKeepsTheFraction() {
    AbstractDateTimeValue dt = new DateTimeValue("2000-01-01T00:00:00.99999997Z").add(new DayTimeDuration("PT0S"));
    assertEquals("2000-01-01T00:00:00.99999997Z", dt.toString());
  }

  @Test
  public void largeDurationsDivideExactly() {
    assertEquals(30000, new DayTimeDuration("P30000D").divide(new DayTimeDuration("P1D")).asDouble(), 0);
    assertEquals(720000, new DayTimeDuration("PT720000H").divide(new DayTimeDuration("PT1H")).asDouble(), 0);
  }
}
