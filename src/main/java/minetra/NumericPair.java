/*
 * Mutable holder pairing a timestamp with a float weight.
 */
package minetra;

public final class NumericPair
{
    public float weight;

    public long timestamp;

    public NumericPair(long time, float orgweight)
    {
        timestamp = time;
        weight = orgweight;
    }
}
