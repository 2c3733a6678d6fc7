package ixnotia.sa.util;

/**
 *
 * Progress monitor of one background job (e.g. a page being highlighted),
 * shared by the thread doing the job and the threads waiting for it.
 */

public class SyncObject {

    private boolean done = false;
    private boolean error = false;

    /**
     * Wait until the next change is notified, the job is done, or ms
     * milliseconds have passed. Returns at once when the job is done.
     */
    public synchronized void waitForNotify(long ms) {
        if (done) {
            return;
        }
        try {
            wait(ms);
        } catch (InterruptedException e) {
            ;
        }
    }

    /**
     * Wake every thread waiting in waitForNotify.
     */
    public synchronized void notifyChange() {
        notifyAll();
    }

    public synchronized boolean isDone() {
        return done;
    }

    public synchronized void setDone(boolean done) {
        this.done = done;
    }

    public synchronized void setError(boolean error) {
        this.error = error;
    }
}
