/*
 * Produces a Transition for a loaded resource from its data source and whether it is the first
 * resource of the request.
 */
package app.transition;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;

public interface TransitionFactory<R> {
    Transition<R> build(DataSource dataSource, boolean isFirstResource);
}
