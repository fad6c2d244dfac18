package app.transition;

import app.option.DataSource;

/**
 * Builds a transition from where the resource came from and whether it is the first one.
 */
public interface TransitionFactory<R> {
    Transition<R> build(DataSource dataSource, boolean isFirstResource);
}
