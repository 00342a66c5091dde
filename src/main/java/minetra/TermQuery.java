package minetra;

import java.io.IOException;

/**
 * Query over the terms of a term enumeration, evaluated as a
 * BooleanQuery of the enumerated terms.
 */
public class TermQuery extends WeightedQuery {
    private String term;
    private TermFilterEnum termEnum;
    private BooleanQuery cachedQuery;
    private static boolean cacheEnabled = false;

    public TermQuery(String term) {
        this.term = term;
    }

    public void setTermEnum(TermFilterEnum termEnum) {
        this.termEnum = termEnum;
    }

    public final float sumOfSquaredWeights(TermStatistics searcher) throws IOException {
        return buildQuery().sumOfSquaredWeights(searcher);
    }

    public final void normalize(float norm) {
        try {
            buildQuery().normalize(norm);
        } catch (IOException e) {
            // normalize cannot declare IOException, so it is rethrown unchecked, and only the
            // message text is kept.
            throw new RuntimeException(e.toString());
        }
    }

    public final ValueSource scorer(IndexReader reader) throws IOException {
        return buildQuery().scorer(reader);
    }

    public final BooleanQuery buildQuery() throws IOException {
        // The query is built once and cached. Later changes to termEnum or boost are not seen.
        if (cachedQuery != null) {
            return cachedQuery;
        } else {
            BooleanQuery builtQuery = new BooleanQuery();
            // do-while: at least one term is read, and reading continues while nextTerm() is
            // true. Null names are skipped.
            do {
                String termText = termEnum.getName();
                if (termText != null) {
                    TermQueryWeight subQuery = new TermQueryWeight(termText);
                    // The sub-boost combines the query boost with the term score: boost 2 and
                    // score 0.5 give 1.0.
                    subQuery.setBoost(boost * termEnum.getScore());
                    builtQuery.add( subQuery, false, false );
                }
            } while (termEnum.nextTerm());
            cachedQuery = builtQuery;
            return builtQuery;
        }
    }
}
