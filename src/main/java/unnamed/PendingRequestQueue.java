/*
 * Several download threads call next at once, and synchronized makes each read-and-increment one
 * step, so no two threads get the same index.
 */
package unnamed;

/**
 * Hands out the page indexes of one task to its download threads, each index once.
 */
public class PendingRequestQueue {
    private final int size;
    private int next;

    public PendingRequestQueue(int size) {
        this.size = size;
    }

    /**
     * The next page index to fetch, or -1 when every page has been handed out.
     */
    public synchronized int next() {
        // With size 3 it returns 0, 1 and 2, then -1 from then on; size 0 gives -1 at once.
        return this.next < this.size ? this.next++ : -1;
    }

    /**
     * A handed-out index is never handed out again, so a finished page needs no bookkeeping.
     */
    public void finish(int index) {
    }
}
