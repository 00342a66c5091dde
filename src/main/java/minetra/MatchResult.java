package minetra;

/**
 * The groups of the last match that a RegexMatcher found: group 0 is the whole match. A group
 * that took part in no match has start and end -1 and the empty text (fn:replace's $N gives "").
 */
public class MatchResult {

    private String source;
    private int[] starts = new int[0];
    private int[] ends = new int[0];

    void set(String source, java.util.regex.Matcher matcher) {
        this.source = source;
        int n = matcher.groupCount() + 1;
        starts = new int[n];
        ends = new int[n];
        for (int i = 0; i < n; i++) {
            starts[i] = matcher.start(i);
            ends[i] = matcher.end(i);
        }
    }

    /** The number of groups, group 0 included. */
    public int groupCount() {
        return starts.length;
    }

    public int start(int group) {
        return starts[group];
    }

    public int end(int group) {
        return ends[group];
    }

    public String group(int group) {
        if (starts[group] < 0) {
            return "";
        }
        return source.substring(starts[group], ends[group]);
    }
}
