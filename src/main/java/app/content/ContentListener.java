/*
 * Callbacks that ContentLoader posts to the main thread around loading.
 */
package app.content;

public interface ContentListener {

    void onLoadStarted();

    void onLoadFinished();

    void onLoadError(String message, Throwable throwable);

    void onInitialized();
}
