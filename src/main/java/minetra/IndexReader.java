package minetra;

/**
 * The terms of a full-text index: an enumeration from a term, node frequencies, and cursors over
 * a term's nodes and positions.
 */
public interface IndexReader 
{
  int size();
  TermEnumeration termsFrom( String name );
  int nodeFrequency( String name );
  TermDocs openTermDocs( String name );
  TermPositions openTermPositions( String name );
}
