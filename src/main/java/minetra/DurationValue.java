package minetra;

import java.math.BigDecimal;

public abstract class DurationValue extends AbstractDateTimeValue { 

    /**
     * A duration keeps its components in the date and time fields: year, month, day, hour,
     * minute, second and nanoSecond; a negative duration has every component negative.
     */
    public int getYears() {
        return year;
    }

    public int getMonths() {
        return month;
    }

    public int getDays() {
        return day;
    }

    public int getHours() {
        return hour;
    }

    public int getMinutes() {
        return minute;
    }

    public int getSeconds() {
        return second;
    }

    /**
     * The fraction of a second, in nanoseconds.
     */
    public int getFraction() {
        return nanoSecond;
    }

    public abstract void carryOverflow();
    
    public BigDecimal asDecimal() { 
       //Generate universal numeric value for comparison
       //duration has internal format:
       //year,month,day,hour,minute,second,nanoSecond
        
       BigDecimal seconds = new BigDecimal(0.0);
       //fraction part
       seconds = seconds.add(BigDecimal.valueOf(nanoSecond, 9).stripTrailingZeros());
       //seconds part
       seconds = seconds.add(BigDecimal.valueOf(this.second));
       //minutes part
       seconds = seconds.add(BigDecimal.valueOf((long) minute*60));
       //hours part  
       seconds = seconds.add(BigDecimal.valueOf((long) hour*60*60));
       //days part
       seconds = seconds.add(BigDecimal.valueOf((long) day*60*60*24));
       //months part
       BigDecimal monthDec = BigDecimal.valueOf((long) month*60*60);
       // A month is valued as 30 days: 3600 × 720 = 2,592,000 seconds.
       monthDec = monthDec.multiply(BigDecimal.valueOf((4*30*6)));
       seconds = seconds.add(monthDec);
       //years part
       BigDecimal yearDec = BigDecimal.valueOf((long) year*60*60);
       yearDec = yearDec.multiply(BigDecimal.valueOf(4*30*6));
       // A year is 12 such months, 360 days = 31,104,000 seconds.
       yearDec = yearDec.multiply(BigDecimal.valueOf(12));
       seconds = seconds.add(yearDec);
       
       return seconds;
    } 

    public double asDouble() { 
       return asDecimal().doubleValue(); 
    } 

    /**
     * This is field by field from years down, not by total length. For example 1 month compares
     * greater than 0 months and 40 days.
     */
    public int compareValue (AbstractDateTimeValue dt) { 
        if (year<dt.getYear()) { 
            return -1; 
        } 
        if (year>dt.getYear()) { 
            return 1; 
        } 
        
        if (month<dt.getMonth()) { 
            return -1; 
        } 
        if (month>dt.getMonth()) { 
            return 1; 
        } 
        
        
        if (day<dt.getDay()) { 
            return -1; 
        } 
        if (day>dt.getDay()) { 
            return 1; 
        }
        
        
        if (hour<dt.getHour()) { 
            return -1; 
        } 
        if (hour>dt.getHour()) { 
            return 1; 
        }
        
        if (minute<dt.getMinute()) { 
            return -1; 
        } 
        if (minute>dt.getMinute()) { 
            return 1; 
        } 
        
        if (second<dt.getSecond()) { 
            return -1; 
        } 
        if (second>dt.getSecond()) { 
            return 1; 
        } 
        
        if (nanoSecond<dt.getNanoSecond()) { 
            return -1; 
        } 
        if (nanoSecond>dt.getNanoSecond()) { 
            return 1; 
        }
        
        return 0; 
    } 
    
    /**
     * This negates every field in place and returns this object.
     */
    public DurationValue negate() {     
      year=-year;
      month=-month;
      day=-day;
      hour=-hour;
      minute=-minute;
      second=-second;
      nanoSecond=-nanoSecond;
      return this;
    }
    
    /**
     * Mutates and returns this object, then carries overflow of the lower units through
     * carryOverflow.
     */
    public AbstractDateTimeValue add(DurationValue other) {

        year += other.year;
        month += other.month;
        day += other.day;
        hour += other.hour;
        minute += other.minute;
        second += other.second;
        nanoSecond += other.nanoSecond;
        
        //carry overflow of lower units
        carryOverflow();
        
        return this;
    }
    
    
}
