package minetra;

import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.Writer;

/**
 * A <i>Reader</i> to be used by <i>Writable</i> objects that write themselves to a given stream.
 *
 */
public class WritableReader extends Reader {

    /* 
     * This class wraps a separate thread around a Writable,
     * so that its characters can be read at whatever pace the
     * reader sees fit.
     */
    private final SerializerWriter writer;
    /**
     * Set once by close and never reset, so every read after a close fails in checkOpen.
     */
    private boolean closed;

    /**
     * Construct a new <i>WritableReader</i>.
     *
     * @param session the session that the writing thread joins while the
     *                <i>Writable</i> writes itself.
     * @param writable a object that will write itself to the reader
     */
    public WritableReader(MinetraSessionIf session, Writable writable) {
        this.writer = new SerializerWriter(session, writable);
    }

    private void checkOpen() throws IOException {
        if (closed)
            throw new IOException("Reader closed");
    }

    /**
     * Read from the <i>Writable</i> object.
     *
     * @see Reader#read(char[],int,int)
     */
    public int read(char[] cbuf, int off, int len) throws IOException {
        checkOpen();
        try {
            // readWritten leaves the caller's session while it waits and joins it again before
            // returning, so the writing thread can hold the session in between.
            return writer.readWritten(cbuf, off, len);
        }
        catch (InterruptedException ie) {
            // An interrupted read cancels the writing thread through close, and the
            // InterruptedException is kept as the cause.
            InterruptedIOException iioe = new InterruptedIOException();
            iioe.initCause(ie);
            try {
                close();
            }
            catch (Throwable e1) {
                // A failure while closing is dropped so that the caller still sees the
                // InterruptedIOException.
                throw iioe;
            }
            throw iioe;
        }
    }

    /**
     * Close the reader.
     */
    public void close() {
        if (closed)
            return;
        closed = true;
        // Interrupting the writing thread ends a wait in awaitRequest, so the writing thread can
        // finish instead of waiting forever for a request.
        writer.cancel();
    }

    /** @see java.lang.Object#finalize() */
    public void finalize() throws Throwable {
        // An abandoned reader cancels its writing thread here, so that thread does not stay parked
        // waiting for a read.
        close();
    }

    /**
     * A <i>Writer</i> that lets its <i>Writable</i> write itself on a
     * separate daemon thread, and hands the written characters over to
     * whoever calls <i>read(char[],int,int)</i>.
     *
     * Control passes back and forth between the two threads: the writing
     * thread only runs while a reader waits for characters.
     */
    private static final class SerializerWriter extends Writer implements Runnable {
        private final MinetraSessionIf session;
        private final Writable writable;
        private final Thread thread;
        private char[] pending;
        private int pendingOffset;
        private int pendingLength;
        private char[] target;
        private int targetOffset;
        private int targetLength;
        private boolean finished;
        private Throwable failure;

        /**
         * Construct a <Code>SerializerWriter</Code>.
         *
         * @param session The session joined by the writing thread while the
         *                <i>Writable</i> writes, and left by the
         *                <Code>read</Code> method while it waits.
         * @param writable The <i>Writable</i> to be wrapped in a <i>Reader</i>.
         */
        public SerializerWriter(MinetraSessionIf session, Writable writable) {
            this.session = session;
            this.writable = writable;
            this.thread = new Thread(this, "SerializerReader thread");
            // A daemon thread waiting for a reader that never comes does not keep the JVM alive.
            this.thread.setDaemon(true);
            this.thread.start();
        }

        /**
         * Generate characters from our <i>Writable</i>.
         */
        public synchronized void run() {

            /*
             * As usual with threads, any Throwables have to be caught and stored
             * somewhere for later retrieval and rethrowal.  This is particularly
             * necessary because the code here has to support the write(char[],int,int)
             * method, so we have no way to pass the Throwable directly.
             */
            try {
                // The writing thread joins the session only after the first read has left it.
                awaitRequest();
                session.join();
                try {
                    writable.writeTo(this);
                }
                finally {
                    // The session is left even when writeTo fails, before finished is set.
                    session.leave();
                }
            }
            catch (Throwable t) {
                failure = t;
            }
            finally {
                // Set in finally so that a reader waiting in readWritten always wakes, even after a
                // failure.
                finished = true;
                notify();
            }
        }

        private void awaitRequest() throws InterruptedException {
            // A positive targetLength means a reader has posted a buffer. The loop also absorbs
            // spurious wakeups.
            while (targetLength == 0)
                wait();
        }

        /**
         * Read the characters that our <i>Writable</i> writes.
         *
         * @param cbuf A character buffer that our writer can put characters into.
         * @param off The start within <i>cbuf</i> where characters can be stored.
         * @param len The maximum number of characters to be stored in <i>cbuf</i>.
         *
         * @return The number of characters in <i>cbuf</i>, or -1 if the
         *         <i>Writable</i> has finished without writing any more characters.
         * @throws InterruptedException The calling thread has been interrupted.
         * @throws IOException The <i>Writable</i> failed with an I/O error.
         */
        public synchronized int readWritten(char[] cbuf, int off, int len) throws InterruptedException, IOException {
            // A zero or negative length returns 0 without waking the writing thread.
            if (len <= 0)
                return 0;

            int startlen = len;
            // Characters left over from the writer's last write are served first. With
            // pendingLength 10 and len 4, four characters are copied, 6 remain, and the writer is
            // not woken.
            if (pending != null) {
                if (len <= pendingLength) {
                    System.arraycopy(pending, pendingOffset, cbuf, off, len);
                    pendingOffset += len;
                    pendingLength -= len;
                    return len;
                }
                System.arraycopy(pending, pendingOffset, cbuf, off, pendingLength);
                off += pendingLength;
                len -= pendingLength;
            }

            // The caller's session is released so that the writing thread can join it while it
            // fills the buffer.
            session.leave();
            try {
                target = cbuf;
                targetOffset = off;
                targetLength = len;
                notify();
                while (true) {
                    if (finished) {
                        if (failure != null)
                            rethrow(failure);
                        // This counts pending characters as well. With startlen 8, 3 taken from
                        // pending, 2 written and then the Writable finished, targetLength is 3 and
                        // the result is 5. It is -1 only when nothing was delivered at all.
                        int result = startlen - targetLength;
                        return result == 0 ? -1 : result;
                    }
                    wait();
                    // write sets targetLength to 0 once the buffer is full.
                    if (targetLength <= 0)
                        return startlen;
                }
            }
            finally {
                // The buffer is released and the session rejoined on every exit, including
                // exceptions.
                target = null;
                session.join();
            }
        }

        private static void rethrow(Throwable t) throws InterruptedException, IOException {
            /*
             * Append the current stack to the failure's stack trace, so that the
             * failure reads as if it was thrown from the read(cbuf,off,len) call.
             */
            StackTraceElement[] top = t.getStackTrace();
            // This captures the reading thread's stack at the point of the rethrow.
            StackTraceElement[] bottom = new Throwable().getStackTrace();
            StackTraceElement[] total = new StackTraceElement[top.length + bottom.length];
            System.arraycopy(top, 0, total, 0, top.length);
            System.arraycopy(bottom, 0, total, top.length, bottom.length);
            t.setStackTrace(total);
            if (t instanceof Error)
                throw (Error) t;
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            if (t instanceof InterruptedException)
                throw (InterruptedException) t;
            if (t instanceof IOException)
                throw (IOException) t;
            // Other checked exceptions cannot pass the throws clause, so they are wrapped.
            throw new RuntimeException("Unexpected checked exception", t);
        }

        /**
         * This <i>write</i> method actually writes the characters
         * to the caller that invoked <i>read(char[],int,int)</i>.
         *
         * It is called on the writing thread.  Characters that do not fit
         * into the reader's buffer are kept until the next read, and the
         * session is left while waiting for it.
         *
         * @param cbuf A buffer that holds characters to be written.
         * @param off The start within <i>cbuf</i> of characters to be written.
         * @param len The number of characters within <i>cbuf</i> to be written.
         *
         * @throws IOException An I/O error occurred related to the writer.
         */

        public synchronized void write(char[] cbuf, int off, int len) throws IOException {

            if (len <= 0)
                return;

            // The test is strict, so a write that exactly fills the buffer takes the path below.
            // With targetLength 5 and len 5, all five characters are copied, nothing is pending,
            // and the reader is notified.
            if (len < targetLength) {
                System.arraycopy(cbuf, off, target, targetOffset, len);
                targetOffset += len;
                targetLength -= len;
                return;
            }

            System.arraycopy(cbuf, off, target, targetOffset, targetLength);
            off += targetLength;
            len -= targetLength;
            targetLength = 0;
            // The reader runs only after this thread releases the monitor in awaitRequest.
            notify();
            session.leave();
            try {
                // The rest is kept by reference. write does not return until a later read has
                // taken all of it, so the caller's buffer stays untouched meanwhile.
                pending = cbuf;
                pendingOffset = off;
                pendingLength = len;
                awaitRequest();
            }
            catch (InterruptedException ie) {
                InterruptedIOException iioe = new InterruptedIOException();
                iioe.initCause(ie);
                throw iioe;
            }
            finally {
                // By now readWritten has copied every pending character before posting a new request.
                pending = null;
                session.join();
            }
        }

        public void flush() {
        }

        public void close() {
        }

        /**
         * Terminate generation of characters early.
         */
        public void cancel() {
            thread.interrupt();
        }
    }

    /**
     * An object that can write itself to a <i>Writer</i>.
     */
    public interface Writable {
        /**
         * Write characters to the given writer.
         *
         * @param out Characters will be written to this object.
         *
         * @throws IOException An I/O error occurred related to the writer.
         */
        void writeTo(Writer out) throws IOException;
    }

}
