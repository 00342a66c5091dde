package minetra;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * This class implements an algorithm to compute the longest common subsequence (LCS) of two lists,
 * following Myers's O(ND) difference algorithm.
 * It creates lists with the elements that have been added to or removed from A to B.
 */
public class LcsDiff
{

	/** Lcs computation based on Myers's algorithm
	 * 
	 * @return false - a diagonal further than 10 from the main one is needed and the calculation is not forced
	 *         true - successfully filled the result lists
	 */
	public static <T> boolean computeLcs(final ArrayList<? extends T> A,
	                                     final ArrayList<? extends T> B, ArrayList<? super T> sourceLCSList,
	                                     ArrayList<? super T> targetLCSList, Comparator<? super T> comparator, boolean forceCalculation)
	{
		// Collects added and removed elements rather than the matched ones.
		return computeLcs(A, B, sourceLCSList, targetLCSList, comparator, forceCalculation, false);
	}

	/**
	 * With common true, both lists receive the matched pairs; otherwise the source list gets
	 * elements removed from A and the target list gets elements added from B.
	 */
	public static <T> boolean computeLcs(final ArrayList<? extends T> A,
	                                     final ArrayList<? extends T> B, ArrayList<? super T> sourceLCSList,
	                                     ArrayList<? super T> targetLCSList, Comparator<? super T> comparator, boolean forceCalculation, boolean common)
	{
		// Each trace holds a path of points; its last element holds the index
		// of the path's last point. A point's X and Y are stored as one long.

		final int N = A.size();
		final int M = B.size();
		// D never exceeds N + M. V is indexed by MAX + k for k in [-MAX, MAX], plus one spare slot
		// read when D is 0; for example N=3 and M=2 give MAX=5 and 12 slots.
		final int MAX = N + M;
		int traceSize = 0;
		int D;
		int k;
		int x = 0;
		int y = 0;
		// Each trace is traceSize + 1 longs: room for MAX + 2 points plus a final slot holding the
		// index of the last point.
		traceSize = MAX + 2;

		ArrayList<long[]> traces = new ArrayList<long[]>();

		int[] V = new int[2 * MAX + 2];

		for (D = 0; D < MAX + 1; D++)
		{

			for (k = -D; k < D + 1; k += 2)
			{
				// k starts at -D, so an unforced call gives up as soon as D reaches 11.
				if (Math.abs(k) > 10 && !forceCalculation)
				{
					// lcs diff algorithm cannot be used
					return false;
				}
				// Extend the furthest reaching D-path in diagonal k.
				if (k != -D && (k == D || V[MAX + k - 1] >= V[MAX + k + 1]))
				{
					// Step right from diagonal k-1; the previous point is (V[k-1], V[k-1]-k+1).
					x = V[MAX + k - 1] + 1;
					addTracePoint(traces, x, x - k, V[MAX + k - 1], V[MAX + k - 1] - k + 1, traceSize);
				}
				else
				{
					// Step down from diagonal k+1, keeping x; the previous point is (V[k+1],
					// V[k+1]-k-1).
					x = V[MAX + k + 1];
					addTracePoint(traces, x, x - k, V[MAX + k + 1], V[MAX + k + 1] - k - 1, traceSize);
				}

				y = x - k;
				// Follow matching elements diagonally, recording each step so the trace stays
				// continuous.
				while ((x < N) && (y < M) && comparator.compare(A.get(x), B.get(y)) == 0)
				{
					x = x + 1;
					y = y + 1;
					addTracePoint(traces, x, y, x - 1, y - 1, traceSize);
				}
				V[MAX + k] = x;
				if (x >= N && y >= M)
				{
					if (common)
					{
						collectCommon(traces, A, B, x, y, sourceLCSList, targetLCSList);
					}
					else
					{
						collectLcs(traces, A, B, x, y, sourceLCSList, targetLCSList);
					}
					return true;
				}
			}
		}
		// No solution found, if we reach this line.
		return false;
	}

	/**
	 * Extends the first trace ending at (xOud, yOud). Otherwise it branches a copy of the first
	 * trace containing that point earlier, cut off after it. The first call ignores the previous
	 * point and starts the trace at (x, y).
	 */
	private static void addTracePoint(ArrayList<long[]> traces, int x, int y, int xOud, int yOud,
	                                  int traceSize)
	{
		if (traces.size() > 0)
		{
			for (int i = 0; i < traces.size(); i++)
			{
				long[] trace = traces.get(i);
				int pos = (int) trace[trace.length - 1];

				final int xTemp = pointX(trace[(int) pos]);
				final int yTemp = pointY(trace[(int) pos]);
				if (xTemp == xOud && yTemp == yOud)
				{
					trace[pos + 1] = encodePoint(x, y);
					trace[trace.length - 1] = pos + 1;
					traces.set(i, trace);
					return;
				}
				else
				{
					for (int j = pos; j > -1; j--)
					{
						final int xTemp2 = pointX(trace[j]);
						final int yTemp2 = pointY(trace[j]);
						if (xTemp2 == xOud && yTemp2 == yOud)
						{
							long[] traceCopy = (long[]) trace.clone();
							traceCopy[j + 1] = encodePoint(x, y);
							for (int k = j + 2; k < traceCopy.length - 1; k++)
							{
								// Clear the copied tail so only the branched path remains.
								traceCopy[k] = encodePoint(0, 0);
							}
							traceCopy[traceCopy.length - 1] = j + 1;
							traces.add(traceCopy);
							return;
						}
					}
				}
			}
		}
		else
		{
			long[] trace = new long[traceSize + 1];
			trace[0] = encodePoint(x, y);
			int pos = (int) trace[trace.length - 1];
			trace[pos] = 0;
			traces.add(trace);
		}
	}

	/**
	 * Returns the first trace whose last point is (x, y), or null.
	 */
	private static long[] findTrace(ArrayList<long[]> traces, int x, int y)
	{
		for (int i = 0; i < traces.size(); i++)
		{
			long[] trace = traces.get(i);
			int pos = (int) trace[trace.length - 1];
			long traceElement = trace[pos];
			if (pointX(traceElement) == x && pointY(traceElement) == y)
			{
				return trace;
			}
		}
		return null;
	}

	/**
	 * Collect the removed and added elements along the trace ending at (x, y).
	 * 
	 * @param A
	 *            original sequence
	 * @param B
	 *            target sequence
	 */
	private static <T> void collectLcs(ArrayList<long[]> traces, final ArrayList<? extends T> A,
	                                   final ArrayList<? extends T> B, int x, int y,
	                                   ArrayList<? super T> sourceLCSList, ArrayList<? super T> targetLCSList)
	{
		long[] trace = findTrace(traces, x, y);
		for (int i = 1; i < trace[(int) trace.length - 1] + 1; i++)
		{
			// Exactly one coordinate moved. A step in x removes A's element, a step in y adds B's
			// element, and diagonal matches are skipped.
			if ((pointX(trace[i]) - pointX(trace[i - 1]) == 1) ^ (pointY(trace[i]) - pointY(trace[i - 1]) == 1))
			{
				if ((pointX(trace[i]) - pointX(trace[i - 1])) == 1) { sourceLCSList.add(A.get(pointX(trace[i]) - 1)); }
				else
				{
					targetLCSList.add(B.get(pointY(trace[i]) - 1));
				}
			}
		}
	}

	private static <T> void collectCommon(ArrayList<long[]> traces, final ArrayList<? extends T> A,
	                                      final ArrayList<? extends T> B, int x, int y,
	                                      ArrayList<? super T> sourceLCSList, ArrayList<? super T> targetLCSList)
	{
		long[] trace = findTrace(traces, x, y);
		for (int i = 1; i < trace[(int) trace.length - 1] + 1; i++)
		{
			// Only diagonal steps, where both coordinates advance, are matches.
			if ((pointX(trace[i]) - pointX(trace[i - 1]) == 1) && (pointY(trace[i]) - pointY(trace[i - 1]) == 1))
			{
				sourceLCSList.add(A.get(pointX(trace[i]) - 1));
				targetLCSList.add(B.get(pointY(trace[i]) - 1));
			}
		}
	}

	/**
	 * Encode point specified by x and y as one long value
	 * 
	 * @param x
	 *            x coordinate
	 * @param y
	 *            y coordinate
	 * @return encoded point
	 */
	public static long encodePoint(final int x, final int y)
	{
		// x goes in the high 32 bits and y in the low bits. For example, encodePoint(3, 5) =
		// 12884901893.
		long result = y;
		result |= (((long) x) << 32);
		return result;
	}

	/**
	 * Extract x value of trace point
	 * 
	 * @param tracePoint
	 *            encoded point
	 * @return x coordinate
	 */
	public static int pointX(final long tracePoint)
	{
		return (int) (tracePoint >> 32);
	}

	/**
	 * Extract y value of trace point
	 * 
	 * @param tracePoint
	 *            encoded point
	 * @return y coordinate
	 */
	public static int pointY(final long tracePoint)
	{
		// The int cast keeps just the low 32 bits.
		return (int) (tracePoint & 0xffffffff);
	}
}
