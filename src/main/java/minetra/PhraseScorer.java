/*
 * Scores matches of several terms by keeping one cursor per term in a linked list from head to
 * tail. nextHit advances the head until its current value is no longer below the tail's, then
 * rotates it to the end. Once head and tail agree, the subclass gives a frequency. A positive
 * frequency is scored as tf times weight times the decoded norm.
 */
package minetra;

import java.io.IOException;

public abstract class PhraseScorer extends ValueSource {
    
    public float weight;

    public PairQueue termQueue;

    public RecordCursor head;
    public RecordCursor tail;
    
    private boolean hasMore = true;

    
    public abstract float getFrequency() throws IOException;
    

    public PhraseScorer(TermPositions[] terms, 
                      float value) throws IOException 
    {
        weight = value;
        termQueue = buildTermQueue(terms);
        if( termQueue != null ) {
            buildList();
        }
    }


    /**
     * Returns null when any term cursor is empty at the start. The constructor then leaves the
     * list unbuilt, and nextHit always returns null.
     */
    private static PairQueue buildTermQueue(TermPositions[] terms)
        throws IOException {

        PairQueue termQueue = new PairQueue(terms.length);

        for (int i = 0; i < terms.length; i++) {
            RecordCursor cursor = new RecordCursor(terms[i], i);
            if (!cursor.advance()) {
                return null;
            } 
            termQueue.insert(cursor);
        }

        return( termQueue );
    }
    
    public final NumericPair nextHit() throws IOException {
        NumericPair result = null;
        if (termQueue != null) {
            while( result == null && hasMore ) {
                // Example with current values 3, 5, 9: head 3 moves to at least 9 and rotates to
                // the end, then 5 does the same. This repeats until head and tail hold the same
                // value.
                while (head.current < tail.current) {
                    do {
                        hasMore = head.advance();
                    } while (head.current < tail.current);
                    rotate();
                    // A single exhausted cursor ends the search, since no later value can have all
                    // terms.
                    if( !hasMore ) {
                        return null;
                    }
                }
                
                float count = getFrequency();
                // A zero frequency gives no hit; the loop continues after the tail is advanced.
                if( count > 0.0 ) {
                    float d = Similarity.tf(count);
                    	
                    d *= weight;
                    d *= Similarity.decodeNorm(head.kind);
                    result = new NumericPair(head.current, d);
                }

                // Advancing the tail moves past the value just examined, so the next call searches
                // further on.
                hasMore = tail.advance();
            }
        }
        return result;
    }

    /**
     * Empties the queue into a singly linked list in poll order, with the first polled cursor as
     * head.
     */
    public final void buildList() {
        head = null;
        tail = null;
        
        while (termQueue.peek() != null) {
            RecordCursor cursor;
            cursor = (RecordCursor) termQueue.poll();
            if (tail != null) {
                tail.next = cursor;
            } else {
                head = cursor;
            }
            tail = cursor;
            tail.next = null;
        }
    }

    /**
     * Moves the head to the end of the list; for example, A, B, C becomes B, C, A.
     */
    public final void rotate() {
        tail.next = head;
        tail = head;
        head = head.next;
        tail.next = null;
    }

}
