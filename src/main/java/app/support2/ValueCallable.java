/*
 * Narrows Callable so call declares no checked exceptions and callers need no try block.
 */
package app.support2;

import java.util.concurrent.Callable;

public interface ValueCallable<V> extends Callable<V> {

    @Override
    V call();

}
