/*
 * Single-method hook that runs one initialization step.
 */
package app.resource;

public interface ResourceInitializer {

    void initialize();
}
