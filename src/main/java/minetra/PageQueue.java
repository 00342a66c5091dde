package minetra;

/**
 * Queue of {@link Page} instances with linked-list like behaviour. When an
 * element is removed from an arbitrary location, its prev and next pointers are
 * spliced together.
 */
public final class PageQueue{

    /**
     * Head and tail of queue
     */
    private Page head, tail;
    /**
     * True when we are done and shutting down
     */
    private boolean done;
    /**
     * True while {@link #take} must keep waiting; set by {@link #drainAndWait}
     */
    private boolean closing;
    /**
     * True while a thread is waiting in {@link #take}
     */
    private boolean waiting;

    /**
     * Add a page at the tail of the queue.
     * @param p appendage
     * @param notify whether to notify a waiting thread when the queue was empty
     */
    public void append(Page p, boolean notify){
        p.setQueued(true);
        if(tail == null){
            head = p;
            // Only an append to an empty queue notifies, since take waits only while head is null.
            if(notify){
                synchronized(this){
                    notify();
                }
            }
        }else{
            p.setPrev(tail);
            tail.setNext(p);
        }
        tail = p;
    }

    /**
     * Wait for and take the page at the head of the queue.
     * @return head of queue, or <tt>null</tt> when finished with an empty queue
     */
    public synchronized Page take() throws InterruptedException{
        // The loop rechecks after every wakeup. While closing is set it blocks even with pages
        // queued; once done it returns head, which may be null.
        while(!done && (closing || head == null)){
            try{
                // waiting is true only while this thread is inside wait, which is the condition
                // drainAndWait blocks on.
                waiting = true;
                notifyAll(); // wakes a thread waiting in drainAndWait()
                wait();
            }finally{
                waiting = false;
            }
        }
        // Returns the head without unlinking it; remove must be called separately.
        return head;
    }

    /**
     * @return the page at the head of the queue
     */
    public Page getHead(){
        return head;
    }

    public void remove(Page target){
        // NB: target usually is the head of the queue but not always
        Page prev = target.getPrev();
        Page next = target.getNext();
        // Clears the links so a page appended again starts with no stale pointers.
        target.setPrev(null);
        target.setNext(null);
        if(prev == null){
            assert head == target;
            head = next;
        }else{
            prev.setNext(next);
        }
        if(next == null){
            assert tail == target;
            tail = prev;
        }else{
            next.setPrev(prev);
        }
        target.setQueued(false);
    }

    /**
     * @return true if the queue is empty
     */
    public boolean isEmpty(){
        return head == null;
    }

    public synchronized void finish(){
        done = true;
        /* Wake threads waiting in take(). */
        notifyAll();
    }

    public synchronized boolean isFinished(){
        return done;
    }

    /**
     * Makes {@link #take} keep waiting and returns only after a thread is
     * waiting in it.
     */
    public synchronized void drainAndWait(){
        closing = true;
        boolean interrupted = false;
        // Rechecks after each wakeup. An interrupt does not end the wait; it is recorded and
        // restored afterwards.
        while(!waiting){
            try{
                wait();
            }catch(InterruptedException ie){
                interrupted = true; // we do not handle this interrupt ourselves
            }
        }
        if(interrupted) Thread.currentThread().interrupt();
    }

    /**
     * Lets {@link #take} return again and wakes waiting threads.
     */
    public synchronized void resetClosing(){
        closing = false;
        notifyAll();
    }
}
