package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;

import java.util.Arrays;
import java.util.Comparator;

/**
 * ExternalKeySorter collects many key/value pairs, converts the keys to
 * bytes, sorts them by converted key and hands the sorted data to
 * populateHeap. When the buffered keys exceed a limit, they are dumped
 * into sorted chunks in the database, and these chunks are merged with a
 * streaming approach, so the amount of keys is not bounded by Java memory.
 */
public abstract class ExternalKeySorter extends PairCallback
{

	/** Index in which the key/value pairs are found */
	private final Index index;

	/** The amount of chunks (pages filled with sorted data) merged in one step */
	private final int runSize;

	/** The number of bytes the buffer for unsorted data can get before it is to be dumped into a chunk */
	private final int bufferLimit;

	/** The number of the root page used when allocating chunk pages */
	private final long rootPage;

	/** The number of entries in the unsorted buffer arrays */
	private int keyCount = 0;

	/** The unsorted buffer for keys. */
	private byte[][] keys = new byte[1][];

	/** The amount of stored data in the keys array */
	private int bufferedSize = 0;

	/** The number of sorted chunks */
	private int chunkCount = 0;

	/** The page numbers of the pages in which sorted chunks are stored */
	private long[] chunkPages = new long[1];

	/** The number of merged chunks being built during stepwise merge */
	private int mergedChunkCount = 0;

	/** Pages in which merged chunks are stored for stepwise merge */
	private long[] mergedChunkPages = null;

	public static final boolean assertionsDisabled = !ClassLiteral.getClass("minetra/ExternalKeySorter").desiredAssertionStatus();

	/*
	 * Returns the root page number used for allocating chunk pages.
	 */
	public abstract long allocateRootPage();

	/*
	 * Consumes the merged, sorted entries from the heap.
	 */
	public abstract void populateHeap(byte[][] dataheap, int[] offsetheap);

	/**
	 * Creates a new ExternalKeySorter fed with key/values through the
	 * accept(Object, Object) method.
	 * 
	 * @param index
	 *            index in which key/values are stored
	 */
	public ExternalKeySorter(Index index)
	{
		this.index = index;
		int cachesize = index.getSession().getCacheMaximumPages();
		// Half the cache pages, but at least 2, so one merge step holds runSize chunk pages. For
		// example, a 100-page cache gives 50, and 5 pages give 2.
		if (cachesize > 5)
		{
			runSize = cachesize / 2;
		}
		else
		{
			runSize = 2;
		}
		int pagesize = index.getSession().getPageSize();
		// For example, runSize 50 with 4096-byte pages lets 204800 buffered bytes accumulate
		// before a flush.
		bufferLimit = runSize * pagesize;
		// Called from the constructor, before any subclass constructor body has run.
		rootPage = allocateRootPage();
	}

	/*
	 * Allocates a pagehandle for dumping sort chunks on.
	 */
	private PageHandle newPage()
	{
		return index.getSession().createPage(rootPage, 1);
	}

	/*
	 * Write an array with sorted keys to a new chunk, linked list of pages in the resource.
	 */
	private void flushSortedChunk()
	{
		// Requires at least one buffered key, so every chunk holds one or more entries.
		if (!ExternalKeySorter.assertionsDisabled && keyCount <= 0) { throw new AssertionError(); }
		Arrays.sort(keys, 0, keyCount, new Comparator<byte[]>()
		{
			public int compare(byte[] left, byte[] right)
			{
				return Index.compareKeyBytes(left, right);
			}
		});
		PageHandle page = newPage();
		if (chunkCount == chunkPages.length)
		{
			long[] newChunks = new long[chunkCount * 2];
			System.arraycopy(chunkPages, 0, newChunks, 0, chunkCount);
			chunkPages = newChunks;
		}
		int chunk = chunkCount++;
		// Holds each chunk's first page; advanceHeap later replaces it with the next page as pages
		// are consumed.
		chunkPages[chunk] = page.getPageId();
		byte[] data = page.getDataForUpdate();
		// Page layout: a long56 at 27 links to the next page, with 0 ending the chunk. The chunk
		// number is an int at 34. Entries start at 38 as a 2-byte length plus key bytes, and a
		// zero length ends the page.
		PageHandle.writeLong56(data, 27, 0);
		PageHandle.writeInt(data, 34, chunk);

		int offset = 38;
		for (int i = 0; i < keyCount; i++)
		{
			byte[] key = keys[i];
			// Sorting puts equal keys next to each other, so a key equal to its predecessor is
			// written only once.
			if (i <= 0 || Index.compareKeyPrefix(keys[i - 1], key, 0, key.length) != 0)
			{
				// Reserve room for this entry plus a trailing zero length; otherwise close this
				// page and link a fresh one.
				if (offset + 2 + key.length + 2 > data.length)
				{
					PageHandle.writeShort(data, offset, 0);
					PageHandle newPage = newPage();
					data = page.getDataForUpdate();
					PageHandle.writeLong56(data, 27, newPage.getPageId());
					page = newPage;

					data = page.getDataForUpdate();
					PageHandle.writeLong56(data, 27, 0);
					PageHandle.writeInt(data, 34, chunk);
					offset = 38;
				}
				PageHandle.writeShort(data, offset, key.length);
				offset += 2;
				System.arraycopy(key, 0, data, offset, key.length);
				offset += key.length;
			}
		}
		// Terminate the last page of the chunk.
		PageHandle.writeShort(data, offset, 0);
	}

	/*
	 * Put the key in a buffer for later sorting, dump keys to chunks if the buffer is full.
	 */
	public final void accept(Object key, Object value)
	{
		byte[] searchKey = index.encodeEntry(key, value, true);

		if (keyCount == keys.length)
		{
			byte[][] newKeys = new byte[keyCount * 2][];
			System.arraycopy(keys, 0, newKeys, 0, keyCount);
			keys = newKeys;
		}
		keys[keyCount++] = searchKey;

		// Counts the same 2-byte length prefix the page format uses.
		bufferedSize += 2 + searchKey.length;
		if (bufferedSize >= bufferLimit)
		{
			flushSortedChunk();
			keyCount = 0;
			bufferedSize = 0;
		}
	}

	/*
	 * Move heap entry i to its next key, following to the next chunk page (and freeing the old one)
	 * when the page is exhausted, then restore the heap order.
	 */
	public final void advanceHeap(byte[][] dataheap, int[] offsetheap, int i)
	{
		// Skip the current entry. A zero length next means the page is used up, so follow its link
		// and free it.
		int keylen = PageHandle.readShort(dataheap[i], offsetheap[i]);
		offsetheap[i] += 2 + keylen;
		keylen = PageHandle.readShort(dataheap[i], offsetheap[i]);
		if (keylen == 0)
		{
			long nextpagenumber = PageHandle.readLong56(dataheap[i], 27);
			int chunk = PageHandle.readInt(dataheap[i], 34);
			// The chunk number read from the page indexes chunkPages. Merged chunks are therefore
			// numbered by their slot in mergedChunkPages, which later becomes chunkPages.
			long oldpagenumber = chunkPages[chunk];
			chunkPages[chunk] = nextpagenumber;
			index.getSession().freePage(oldpagenumber);
			if (nextpagenumber == 0)
			{
				// Null marks the chunk as exhausted.
				dataheap[i] = null;
			}
			else
			{
				dataheap[i] = index.getSession().getPage(nextpagenumber).readData();
				offsetheap[i] = 38;
			}
		}
		siftDown(dataheap, offsetheap, i);
	}

	/*
	 * Compare two entries populated by advanceHeap earlier and return something negative if the entries sort before,
	 * zero if they're the same, and positive when they sort after. Equal keys are skipped.
	 */
	private int compareEntries(byte[][] dataheap, int[] offsetheap, int j, byte[] data, int offset)
	{
		do
		{
			byte[] dataj = dataheap[j];
			// Exhausted chunks sort after every key, so a null root means all chunks are drained.
			if (dataj == null) { return data == null ? 0 : 1; }
			if (data == null) { return -1; }
			int offsetj = offsetheap[j];
			int keylenj = PageHandle.readShort(dataj, offsetj);
			int keylen = PageHandle.readShort(data, offset);
			int cmp = Index.compareBytes(dataj, offsetj + 2, keylenj, data, offset + 2, keylen);
			if (cmp != 0) { return cmp; }
			// On a tie, entry j is advanced and compared again, which drops keys repeated across
			// chunks.
			advanceHeap(dataheap, offsetheap, j);
		} while (true);
	}

	/*
	 * Ensures the binary tree structure of a heap in a heap sort algorithm.
	 */
	private void siftDown(byte[][] dataheap, int[] offsetheap, int i)
	{
		byte[] data = dataheap[i];
		int offset = offsetheap[i];
		int j;
		// Min-heap with children at 2i+1 and 2i+2, so index 0 holds the smallest current key.
		while ((j = i + i + 1) < dataheap.length)
		{
			if (j + 1 < dataheap.length && compareEntries(dataheap, offsetheap, j, dataheap[j + 1], offsetheap[j + 1]) > 0)
			{
				j++;
			}
			if (compareEntries(dataheap, offsetheap, j, data, offset) >= 0) { break; }
			dataheap[i] = dataheap[j];
			offsetheap[i] = offsetheap[j];
			i = j;
		}
		dataheap[i] = data;
		offsetheap[i] = offset;
	}

	/*
	 * Write one merged chunk for partial merging.
	 */
	private void drainHeapToChunk(byte[][] dataheap, int[] offsetheap)
	{
		PageHandle outpage = newPage();
		int outchunk = mergedChunkCount++;
		mergedChunkPages[outchunk] = outpage.getPageId();
		byte[] outa = outpage.getDataForUpdate();
		PageHandle.writeLong56(outa, 27, 0);
		PageHandle.writeInt(outa, 34, outchunk);
		int outoffset = 38;
		// Needs a non-null root on entry; each chunk holds at least one key.
		do
		{
			int keylen = PageHandle.readShort(dataheap[0], offsetheap[0]);
			outa = outpage.getDataForUpdate();
			if (outoffset + 2 + keylen + 2 > outa.length)
			{
				PageHandle.writeShort(outa, outoffset, 0);
				PageHandle newPage = newPage();
				outa = outpage.getDataForUpdate();
				PageHandle.writeLong56(outa, 27, newPage.getPageId());
				outpage = newPage;

				outa = outpage.getDataForUpdate();
				PageHandle.writeLong56(outa, 27, 0);
				PageHandle.writeInt(outa, 34, outchunk);
				outoffset = 38;
			}
			// Copies the 2-byte length together with the key bytes.
			System.arraycopy(dataheap[0], offsetheap[0], outa, outoffset, 2 + keylen);
			outoffset += 2 + keylen;
			advanceHeap(dataheap, offsetheap, 0);
		} while (dataheap[0] != null);
	}

	/*
	 * Main merge algorithm. Merge a range of sorted chunks using a minimum memory algorithm, either
	 * handing the heap to populateHeap or writing a merged chunk to the database file.
	 */
	private void mergeRange(int from, int to, boolean intoTree)
	{
		// Keep the current page bytes and offset of each chunk in a heap
		// ordered by the current key of each chunk.

		int len = to - from;
		byte[][] dataheap = new byte[len][];
		for (int i = 0; i < len; i++)
		{
			dataheap[i] = index.getSession().getPage(chunkPages[from + i]).readData();
		}
		int[] offsetheap = new int[len];
		// Every chunk's entries begin just after the page header.
		Arrays.fill(offsetheap, 38);
		// Heapify bottom-up; for example len=5 sifts index 1, then 0.
		for (int i = (len / 2) - 1; i >= 0; i--)
		{
			siftDown(dataheap, offsetheap, i);
		}
		if (intoTree)
		{
			populateHeap(dataheap, offsetheap);
		}
		else
		{
			drainHeapToChunk(dataheap, offsetheap);
		}

	}

	/**
	 * Flushes the buffered keys and merges all chunks, handing the result
	 * to populateHeap. After calling reset() no new pairs can be added.
	 */
	public final void reset()
	{
		if (keyCount > 0)
		{
			flushSortedChunk();
		}
		// From here on accept fails on the null buffer.
		keys = null;
		if (chunkCount == 0) { return; }

		// First, partially merge runs stepwise
		while (chunkCount > runSize)
		{
			// Ceiling of chunkCount / runSize; for example 7 chunks with runSize 3 merge into 3
			// chunks of 3, 3 and 1.
			mergedChunkPages = new long[(chunkCount - 1) / runSize + 1];
			mergedChunkCount = 0;
			int from = 0;
			int to = runSize;
			while (from < chunkCount)
			{
				mergeRange(from, to > chunkCount ? chunkCount : to, false);
				from = to;
				to += runSize;
			}
			chunkPages = mergedChunkPages;
			chunkCount = mergedChunkCount;
		}

		// Finally, merge all to a single index
		mergedChunkPages = null;
		mergedChunkCount = 0;
		// At most runSize chunks remain for the final merge into populateHeap.
		mergeRange(0, chunkCount, true);
	}
}
