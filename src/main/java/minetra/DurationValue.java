package minetra;

import java.math.BigDecimal;

public abstract class DurationValue extends DateTimeValue2 { 

    public abstract void normalize2();
    
    public BigDecimal asDecimal() { 
       //Generate universal numeric value for comparison
       //duration has internal format:
       //year,month,day,hour,minute,second,nanoSecond
        
       BigDecimal seconds = new BigDecimal(0.0);
       //fraction part
       seconds = seconds.add(new BigDecimal(fraction/1.0E9));
       //seconds part
       seconds = seconds.add(BigDecimal.valueOf(this.seconds));
       //minutes part
       seconds = seconds.add(BigDecimal.valueOf(minutes*60));
       //hours part  
       seconds = seconds.add(BigDecimal.valueOf(hours*60*60));
       //days part
       seconds = seconds.add(BigDecimal.valueOf(days*60*60*24));
       //months part
       BigDecimal monthDec = BigDecimal.valueOf(months*60*60);
       // A month is valued as 30 days: 3600 × 720 = 2,592,000 seconds.
       monthDec = monthDec.multiply(BigDecimal.valueOf((4*30*6)));
       seconds = seconds.add(monthDec);
       //years part
       BigDecimal yearDec = BigDecimal.valueOf(years*60*60);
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
    public int compareValue (DateTimeValue2 dt) { 
        if (years<dt.getYear()) { 
            return -1; 
        } 
        if (years>dt.getYear()) { 
            return 1; 
        } 
        
        if (months<dt.getMonth()) { 
            return -1; 
        } 
        if (months>dt.getMonth()) { 
            return 1; 
        } 
        
        
        if (days<dt.getDay()) { 
            return -1; 
        } 
        if (days>dt.getDay()) { 
            return 1; 
        }
        
        
        if (hours<dt.getHour()) { 
            return -1; 
        } 
        if (hours>dt.getHour()) { 
            return 1; 
        }
        
        if (minutes<dt.getMinute()) { 
            return -1; 
        } 
        if (minutes>dt.getMinute()) { 
            return 1; 
        } 
        
        if (seconds<dt.getSecond()) { 
            return -1; 
        } 
        if (seconds>dt.getSecond()) { 
            return 1; 
        } 
        
        if (fraction<dt.getNanoSecond()) { 
            return -1; 
        } 
        if (fraction>dt.getNanoSecond()) { 
            return 1; 
        }
        
        return 0; 
    } 
    
    /**
     * This negates every field in place and returns this object.
     */
    public DurationValue negate() {     
      years=-years;
      months=-months;
      days=-days;
      hours=-hours;
      minutes=-minutes;
      seconds=-seconds;
      fraction=-fraction;
      return this;
    }
    
    /**
     * Mutates and returns this object, then carries overflow of the lower units through
     * normalize2.
     */
    public DateTimeValue2 add(DurationValue other) {

        years += other.years;
        months += other.months;
        days += other.days;
        hours += other.hours;
        minutes += other.minutes;
        seconds += other.seconds;
        fraction += other.fraction;
        
        //carry overflow of lower units
        normalize2();
        
        return this;
    }
    
    
}
