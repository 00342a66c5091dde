/*
 * Implements a one- or two-argument function that takes a single dateTime, date or time value and
 * attaches, removes or shifts its time zone. The zone comes from the second argument, or, with one
 * argument, from a session setting. An empty first argument gives an empty result, and any change
 * is made on a copy of the converted value.
 */
package minetra;

import com.minetra.error.MinetraException;

public class AdjustTimeZoneFunction implements FunctionDefinition {
   private short resultType;

   /**
    * resultType 0 converts the argument with asDateTime, 2 with asDate, and any other value with
    * asTime.
    */
   public AdjustTimeZoneFunction(short resultType) {
      this.resultType = resultType;
   }

   public SequenceResult evaluate(ParseLocation info, QueryContext context, boolean ordered, ExpressionBase[] args) {
      ExpressionBase srcValExpr = args[0];
      ExpressionBase timeZoneExpr = null;
      if (args.length == 1) {
         timeZoneExpr = null;
      } else {
         timeZoneExpr = args[1];
      }

      SequenceResult srcValResult = null;
      srcValResult = srcValExpr.evaluate(context, true);
      XPathValue srcValue = srcValResult.nextValue();
      if (srcValue == null) {
         return new SingleValueResult(null);
      } else if (srcValResult.nextValue() != null) {
         throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "function adjust-datetime-to-timezone requires single srcval argument");
      } else {
         DayTimeDuration timeZoneValue = null;
         if (timeZoneExpr == null) {
            // With one argument, the zone is the setting returned by findValue(6), parsed as a
            // DayTimeDuration; when that setting is null, no zone applies.
            String implicitTimeZone = info.getSetting().findValue(6);
            if (implicitTimeZone != null) {
               timeZoneValue = new DayTimeDuration(implicitTimeZone);
            }
         } else {
            XPathValue value = null;
            SequenceResult timeZoneResult = null;
            timeZoneResult = timeZoneExpr.evaluate(context, true);
            value = timeZoneResult.nextValue();
            if (value != null) {
               if (timeZoneResult.nextValue() != null) {
                  throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "function adjust-datetime-to-timezone requires single timezone argument");
               }

               timeZoneValue = value.asDayTimeDuration();
            }
         }

         // Only zones within 14 hours either side pass: any day part, more than 14 hours, or 14
         // hours with a nonzero minute, second or fraction is rejected, so PT14H passes and
         // PT14H1M does not.
         if (timeZoneValue != null && (Math.abs(timeZoneValue.getDays()) > 0 || Math.abs(timeZoneValue.getHours()) > 14 || Math.abs(timeZoneValue.getHours()) == 14 && (Math.abs(timeZoneValue.getMinutes()) > 0 || Math.abs(timeZoneValue.getSeconds()) > 0 || Math.abs(timeZoneValue.getFraction()) > 0))) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "function adjust-datetime-to-timezone: invalid timezone value");
         } else {
            AbstractDateTimeValue dt = null;
            if (this.resultType == 0) {
               dt = srcValue.asDateTime();
            } else if (this.resultType == 2) {
               dt = srcValue.asDate();
            } else {
               dt = srcValue.asTime();
            }

            if (timeZoneValue == null && !dt.getHasTimeZone()) {
               return new SingleValueResult(dt);
            } else {
               int minutes;
               // A value without a zone takes the new zone with its clock unchanged; a zoned value
               // with no target zone drops its zone but keeps its local time; otherwise the clock
               // shifts by the difference between the two zones.
               if (!dt.getHasTimeZone()) {
                  dt = dt.copy();
                  dt.setHasTimeZone(true);
                  dt.setTimeZoneOffset(timeZoneValue.getHours() * 60 + timeZoneValue.getMinutes());
               } else if (timeZoneValue == null) {
                  dt = dt.copy();
                  dt.setHasTimeZone(false);
                  // setTimeZoneOffset(0) also sets the Z flag, but formatTimeZone checks
                  // hasTimeZone first, so the result prints with no zone.
                  dt.setTimeZoneOffset(0);
               } else {
                  // For 10:00 at -05:00 (offset -300) adjusted to +01:00, minutes is 60 - (-300) =
                  // 360, so six hours are added, giving 16:00+01:00.
                  minutes = timeZoneValue.getHours() * 60 + timeZoneValue.getMinutes() - dt.getTimeZoneOffset();
                  dt = dt.copy();
                  dt.add(new DayTimeDuration(minutes * 60, 0));
                  dt.setHasTimeZone(true);
                  dt.setTimeZoneOffset(timeZoneValue.getHours() * 60 + timeZoneValue.getMinutes());
               }

               return new SingleValueResult(dt);
            }
         }
      }
   }

   public boolean acceptsArgCount(int argc) {
      return argc == 1 || argc == 2;
   }

   public SequenceTypeInfo getSignature() {
      return new SequenceTypeInfo((short)337, (short)0);
   }
}
