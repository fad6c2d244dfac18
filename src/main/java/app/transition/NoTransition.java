/*
 * A Glide transition that never animates: transition returns false, so Glide sets the resource on
 * the view directly. A single shared instance and factory serve every resource type through
 * unchecked casts.
 */
package app.transition;

import com.bumptech.glide.request.transition.Transition;

public class NoTransition<R> implements Transition<R> {
    @SuppressWarnings("rawtypes")  private static final TransitionFactory<?> FACTORY = new NoTransitionFactory();

    @SuppressWarnings("unchecked")
    public static <R> TransitionFactory<R> getFactory() {
        // The cast holds because the shared factory keeps no state of type R.
        return (TransitionFactory<R>)FACTORY;
    }

    static final NoTransition<?> NO_TRANSITION = new NoTransition<Object>();

    @Override
    public boolean transition(R current, Transition.ViewAdapter viewAdapter) {
        return false;
    }

    public static class NoTransitionFactory<R> implements TransitionFactory<R> {
        @Override
        public Transition<R> build(com.bumptech.glide.load.DataSource dataSource,
                                   boolean isFirstResource) {
            return (Transition<R>)NO_TRANSITION;
        }
    }
}
