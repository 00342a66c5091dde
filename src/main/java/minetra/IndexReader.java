package minetra;

/**
 * Name-keyed lookups into one table; size reports its entry count.
 */
public interface IndexReader 
{
  int size();
  NamedProperty findFunction( String name );
  int lookupIndex( String name );
  TermDocs findType( String name );
  TermPositions findVariable( String name );
}
