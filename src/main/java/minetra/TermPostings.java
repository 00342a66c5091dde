package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

/**
 * Counts the occurrences of one token and keeps their positions in reading order.
 */
public class TermPostings {
    
    public int count;
    public int[] positions;

    /** Constructor: Track occurrence of a single token. */
    public TermPostings(int position) {
	count = 1;
	positions = new int[1];
	positions[0] = position;
    }
    
    /** Register extra occurrence of this token. */
    public final void addPosition(int position) {
	// Capacity doubles when full, growing 1, 2, 4, 8 as occurrences are added.
	if (positions.length == count) {
	    int[] newPositions = new int[count*2];
	    System.arraycopy(positions, 0, newPositions, 0, count);
	    positions = newPositions;
	}
	positions[count] = position;
	count++;
    }

    /** Getter: number of times occurred. */
    public int getCount() {
	return count;
    }

    /** Getter: positions. */
    public int[] getPositions() {
	// The array may be longer than getCount(); only the first count entries are valid.
	return positions;
    }

    /** Records the position of each token provided by a TokenStream
     *  in the map posmap; returns the number of tokens read. */
    public static int indexTokens(TokenStream tstream, 
				  Map<String,TermPostings> posmap) {
	try {
	    int tokenindex = 0;
	    for (Token token = tstream.next(); 
		 token != null;
		 token = tstream.next()) {
		String tokenstring = token.termText();
		TermPostings tinfo = posmap.get(tokenstring);
		if (tinfo != null) {
		    tinfo.addPosition(tokenindex);
		} else {
		    posmap.put(tokenstring, new TermPostings(tokenindex));
		}
		// Positions are token ordinals, not character offsets, and every token is counted,
		// including repeats.
		tokenindex++;
	    }
	    return tokenindex;
	} catch (IOException ioe) {
	    throw new MinetraException(MinetraException.INTERNAL_ERROR, ioe,
				     "Where did that came from !?");
	}
    }
}
