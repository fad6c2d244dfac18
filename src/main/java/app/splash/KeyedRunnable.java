/*
 * Base for runnables whose identity is their integer position: two instances with the same
 * position are equal and hash alike, whatever subclass or task they run.
 */
package app.splash;

public abstract class KeyedRunnable implements Runnable {
    private final int position;

    public KeyedRunnable(int position) {
        this.position = position;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof KeyedRunnable)) return false;
        KeyedRunnable runnable = (KeyedRunnable) obj;
        return position == runnable.position;
    }

    @Override
    public int hashCode() {
        return position;
    }
}
