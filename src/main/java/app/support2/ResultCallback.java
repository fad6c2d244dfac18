/*
 * Callback for asynchronous work: a start signal, a result value, or an error code with an
 * exception.
 */
package app.support2;

public interface ResultCallback<T> {
    void onError(String code, Exception exception);
    void onResult(T value);
    void onStart();
}
