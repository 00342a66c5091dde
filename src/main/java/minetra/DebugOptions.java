package minetra;

import java.io.PrintStream;
import java.util.Hashtable;

/**
 * Helper class to keep track of the options which
 * have debugging implications
 */
public class DebugOptions {
    //the _debug contexts each keep their last defined value for this type
    
    public static class Setting {
        public Setting(int newType, String newValue, Setting parent) {
            type = newType;
            value = newValue;
            this.parent = parent;
        }

        public String findValue(int sType) {
            Setting current = this;
            while (current != null) {
                if (current.type == sType) break;
                current = current.parent;
            }
            if (current == null) {
                return null;
            } else {
                return current.value;
            }
        }       

        private int type;
        private String value;
        private Setting parent;         
    }

    public Setting getSettings() {
        return settings;
    }

    public static PrintStream getOutputStream(Setting s, int purpose) {
        switch (purpose) {
        // 1: queryplan-debug, 2: pathexpr-debug, 3: index-debug
        case 1:
        case 2:
        case 3:
            String outstr = s.findValue(purpose);
            if (outstr == null) return null;
            if (outstr.equals("stdout")) return System.out;
            if (outstr.equals("stderr")) return System.err;
            return null;
        default:         
        }
        return null;
    }  

    /**
     * @param name the name of the new debug option to be pushed on the stack
     * @param value the value of the debug option to be set.
     **/
    public void pushSetting(ExpandedName name, String value) {
        Integer type = optionTypes.get(name);
        if (type == null) return;
        settings = new Setting(type.intValue(), value, settings);
    }

    public void restoreSettings(Setting old) {
        settings = old;
    }

    //hashtable to keep the types of the debug options.
    private static final Hashtable<ExpandedName, Integer> optionTypes = new Hashtable<ExpandedName,Integer>();

    //the qnames we keep track of.
    private static final ExpandedName QUERYPLAN_DEBUG    =
        new ExpandedName("minetra", "http://www.x-hive.com/2001/08/xquery-functions", "queryplan-debug");
    private static final ExpandedName PATHEXPR_DEBUG    =
        new ExpandedName("minetra", "http://www.x-hive.com/2001/08/xquery-functions", "pathexpr-debug");
    private static final ExpandedName INDEX_DEBUG    =
        new ExpandedName("minetra", "http://www.x-hive.com/2001/08/xquery-functions", "index-debug");
    private static final ExpandedName FTS_ANALYZER_CLASS    =
        new ExpandedName("minetra", "http://www.x-hive.com/2001/08/xquery-functions", "fts-analyzer-class");
    private static final ExpandedName RETURN_BLOBS    =
        new ExpandedName("minetra", "http://www.x-hive.com/2001/08/xquery-functions", "return-blobs");
    
    private static final ExpandedName IMPLICIT_TIMEZONE    =
        new ExpandedName("", null, "implicit-timezone");

    public Setting settings = new Setting(-1, null, null);
    
    static {
        optionTypes.put(QUERYPLAN_DEBUG,Integer.valueOf(1));
        optionTypes.put(PATHEXPR_DEBUG,Integer.valueOf(2));
        optionTypes.put(INDEX_DEBUG,Integer.valueOf(3));
        optionTypes.put(FTS_ANALYZER_CLASS,Integer.valueOf(4));
        optionTypes.put(RETURN_BLOBS,Integer.valueOf(5));
        optionTypes.put(IMPLICIT_TIMEZONE,Integer.valueOf(6));
    }

}
