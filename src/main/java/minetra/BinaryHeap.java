package minetra;

/** Straightforward binary heap implementation.
  */
public abstract class BinaryHeap {

  // Stores entries at 1..size; slot 0 is not used.
  private Object[] heap;
  private int size;

  public BinaryHeap() {}

    /** Allocates room for the entries, using 1-indexing. */
  public final void initialize(int maxSize) {
    size = 0;
    // Holds up to 2*maxSize entries at indices 1..2*maxSize; e.g. maxSize 4 gives 9 slots.
    // Inserting past that throws ArrayIndexOutOfBoundsException.
    int heapSize = 2*maxSize + 1;
    heap = new Object[heapSize];
  }

    /** Should yield true if first is less than second */
  public abstract boolean lessThan(Object first,Object second);

  /**
   * initialize must be called first, or heap is null.
   */
  public final void insert(Object Q) {
    size++;
    heap[size] = Q;
    siftUp();
  }

    /** Return the next element that can be yielded, without removing it. */
  public final Object peek() {
    if (size > 0)
      return heap[1];
    else 
      return null;
  }

    /** Pull the next element to yield. */
  public final Object poll() {
    if (size > 0) {
      Object result = heap[1];        // save first value
      heap[1] = heap[size];          // move last to first
      // Clears the vacated slot so the removed entry is not kept reachable.
      heap[size] = null;
      size--;
      heapifyDown();                    // adjust heap
      return result;
    } else
      return null;
  }

  /**
   * Restores order after the top entry changed in place.
   */
  public final void siftDown() {
    heapifyDown();
  }

  public final void clear() {
    for (int i=1; i<=size; i++)
    	heap[i] = null;
	  size = 0;
  }

  /**
    * Moves the last entry up past the parents that are greater than it.
    */
  private final void siftUp() {
	  int i = size;
	  Object v = heap[i];  // save initial value
	  // The parent of entry i is at i>>>1; e.g. entry 5 moves toward 2, then 1.
	  for(int k = i>>>1; k>0; k>>>=1) {
	    if( lessThan(v,heap[k])) {
        heap[i] = heap[k];   // slide smaller node(s) up
        i = k;
      } else
        break; // finished
	  }
	  heap[i] = v; // insert value
  }

  private final void heapifyDown() {
    int i = 1;
    Object v = heap[i]; // save initial value
    // The children of entry i are at 2i and 2i+1.
    int j = i << 1;   // find smaller child
    int k = j + 1;
    if( (k<=size) && lessThan(heap[k],heap[j]))
      j = k;
    // Stops once no child is smaller, so equal entries are not moved.
    while ((j <= size) && lessThan(heap[j],v)){
      heap[i] = heap[j]; // slide smaller child up
      i = j;
      j = i << 1;
      k = j + 1;
      if( (k<=size) && lessThan(heap[k],heap[j]))
      	j = k;
	 }
  	 heap[i] = v; // insert value
  }
}
