package minetra;

import java.io.IOException;

/** A Query that matches all terms starting with a given prefix.
 *
 * The work is delegated to a BooleanQuery holding one term query for every
 * term that starts with the prefix. That BooleanQuery is built lazily and
 * cached until the reader is changed.
 */
public final class PrefixTermQuery extends WeightedQuery {
    /**
     * Unused by this class's shown code; its match test uses the prefix as given.
     */
    private String prefix;

    //The BooleanQuery all work is delegated to, built on first use.
    private BooleanQuery rewritten;
    //The reader used to look up the terms for the prefix.
    private IndexReader reader;

    private PrefixTermQuery(){}

    public PrefixTermQuery(String pref) {
        prefix= pref;

    }

    /** Sets the reader to use for this prefix query.
     * The reader is needed to find all terms for this prefix.
     * Setting it discards the cached BooleanQuery, so it is rebuilt
     * from the new reader on next use.
     */
    public final void prepare(IndexReader reader) {
        // The cache is cleared before the reader is swapped, so the next rewrite() scans the new
        // reader. A reader must be set before rewrite() runs, because the scan dereferences it.
        this.rewritten = null;
        this.reader = reader;
    }

    public final float sumOfSquaredWeights(TermStatistics searcher) throws IOException {
        return rewrite().sumOfSquaredWeights(searcher);
    }

    public void normalize(float norm) {
        try {
            rewrite().normalize(norm);
        } catch (IOException e) {
            // normalize cannot declare IOException, so a failed rewrite surfaces unchecked and
            // carries only the exception's text.
            throw new RuntimeException(e.toString());
        }
    }

    public ValueSource scorer(IndexReader reader) throws IOException {
        return rewrite().scorer(reader);
    }

    public BooleanQuery rewrite() throws IOException {
        if (rewritten == null) {
            BooleanQuery rewritten = new BooleanQuery();
            // The scan starts at the term the reader returns for the prefix.
            TermEnumeration it = reader.termsFrom(prefix);
            //Add a term query for every term starting with the prefix,
            // stopping at the first term that does not.
            String pfx = prefix;
            while(it.nextTerm()) {
                String fld = it.getName();
                if(fld == null || !fld.startsWith(pfx)) break;
                TermQueryWeight query = new TermQueryWeight(fld);
                query.setBoost(boost);
                rewritten.add(query, false, false);
            }
            // The field is published only after the scan finishes, so a scan that throws leaves it
            // null and the next call retries.
            this.rewritten = rewritten;
        }

        return rewritten;
    }
}
