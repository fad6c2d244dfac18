/*
 * Runnable whose run has no effect, usable wherever a task is required.
 */
package app.support2;

class EmptyRunnable implements Runnable {
    /**
     * Does nothing.
     */
    @Override
    public void run() {

    }
}
