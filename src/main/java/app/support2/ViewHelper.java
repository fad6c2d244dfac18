/*
 * Static helpers for Android views: padding, margin and height setters, unit conversions, theme
 * attribute lookups, tree walks, visibility changes with listener notification, and fade-outs. Its
 * core is three deferral helpers, runWhenAttached, runWhenDetached and runWhenLaidOut. Each runs a
 * Runnable at once when the view is ready; otherwise it parks the Runnable in a per-view
 * DeferredValue in a static map, together with one listener that drains the parked runnables when
 * the event arrives. Every deferral call first prunes map entries whose views are no longer alive,
 * using pendingViews as shared scratch space. The static maps are plain HashMaps without locking.
 */
package app.support2;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnAttachStateChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.support2.AppUtils.Consumer;
import app.support2.AppUtils.Mapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViewHelper {
    /**
     * Per-view holders for runnables waiting for attach. An entry is removed when its listener
     * fires, when the holder is already ready, or when pruning finds the view dead.
     */
    private static final Map<View, DeferredValue<OnAttachStateChangeListener>> attachListeners =
            new HashMap<>(0);
    /**
     * Same role as attachListeners, but for runWhenDetached.
     */
    private static final Map<View, DeferredValue<OnAttachStateChangeListener>> detachListeners =
            new HashMap<>(0);
    private static final Map<View, DeferredValue<ViewTreeObserver.OnPreDrawListener>> preDrawListeners =
            new HashMap<>(0);
    /**
     * Holders for runWhenLaidOut; the same map is also returned by getLayoutListeners.
     */
    private static final Map<View, DeferredValue<ViewTreeObserver.OnGlobalLayoutListener>> layoutListeners =
            new HashMap<>(0);
    /**
     * Read by notifyVisibilityListeners after each visibility change made through
     * setVisibilityAndNotify.
     */
    private static final Map<View, Set<ViewVisibilityListener>> visibilityListeners =
            new HashMap<>(0);
    private static final Map<View, Runnable> pendingRunnables =
            new HashMap<>(0);
    /**
     * Scratch list that is filled and cleared within a single pruning pass and shared by all three
     * deferral helpers, so those passes must not overlap.
     */
    private static final List<View> pendingViews =
            new ArrayList<>();


    /**
     * Adds to the current top padding instead of replacing it and keeps the other sides; a null
     * view is ignored.
     */
    public static void addPaddingTop(final View view, int amount) {
        if (view != null) {
            view.setPadding(view.getPaddingLeft(),
                    view.getPaddingTop() + amount,
                    view.getPaddingRight(),
                    view.getPaddingBottom());
        }
    }

    private static void addAttachListener(View view, OnAttachStateChangeListener listener) {
        view.addOnAttachStateChangeListener(listener);
    }

    private static void addDetachListener(View view, OnAttachStateChangeListener listener) {
        view.addOnAttachStateChangeListener(listener);
    }

    private static void addLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    /**
     * Removes the holder from the map first, then detaches its listener from the view through the
     * holder's unsubscribe consumer.
     */
    private static void clearAttachListeners(final View view) {
        final DeferredValue<OnAttachStateChangeListener> listener =
                attachListeners.remove(view);

        if (listener != null) {
            listener.unsubscribe(new Consumer<OnAttachStateChangeListener>() {
                @Override
                public void run(OnAttachStateChangeListener listener) {
                    removeAttachListener(view, listener);
                }
            });
        }
    }

    /**
     * Detach counterpart of clearAttachListeners.
     */
    private static void clearDetachListeners(final View view) {
        final DeferredValue<OnAttachStateChangeListener> listener =
                detachListeners.remove(view);

        if (listener != null) {
            listener.unsubscribe(new Consumer<OnAttachStateChangeListener>() {
                @Override
                public void run(OnAttachStateChangeListener listener) {
                    removeDetachListener(view, listener);
                }
            });
        }
    }

    /**
     * Layout counterpart; the listener is removed from the view's current ViewTreeObserver.
     */
    private static void clearLayoutListeners(final View view) {
        final DeferredValue<ViewTreeObserver.OnGlobalLayoutListener> listener =
                layoutListeners.remove(view);

        if (listener != null) {
            listener.unsubscribe(new Consumer<ViewTreeObserver.OnGlobalLayoutListener>() {
                @Override
                public void run(ViewTreeObserver.OnGlobalLayoutListener listener) {
                    removeLayoutListener(view, listener);
                }
            });
        }
    }

    public static void fadeOut(View view) {
        // Fades over 300 ms and leaves the view GONE.
        fadeOutWithVisibility(view, 300, View.GONE);
    }

    public static void fadeOutWithVisibility(View view, int duration, int visibility) {
        fadeOutWithListener(view, duration, visibility, null);
    }

    public static void fadeOutWithListener(final View view, final int duration, final int visibility,
                                           final Animation.AnimationListener listener) {
        // Only views with alpha 0.9 or above that are not GONE are faded; all other views are left
        // unchanged.
        if (view != null &&
                !(view.getAlpha() < 0.9f) &&
                view.getVisibility() != View.GONE) {
            // The animation is started through postDeferred, which hands it to AppUtils.runOnMain.
            postDeferred(new Runnable() {
                @Override
                public void run() {
                    startFadeOut(view, duration, listener, visibility);
                }
            });
        }
    }

    public static void forEachAncestor(View view, Consumer<View> consumer) {
        if (view == null) {
            return;
        }

        // The view itself is visited first, then each parent for as long as the parent is a View.
        // Example: a button inside a LinearLayout inside a FrameLayout is visited as button,
        // LinearLayout, FrameLayout, and so on upward.
        consumer.run(view);

        if (view.getParent() instanceof View) {
            forEachAncestor((View)view.getParent(), consumer);
        }
    }

    public static void forEachDescendant(View view, Consumer<View> consumer) {
        if (view == null) {
            return;
        }

        // Pre-order, depth-first: the view itself, then each child subtree in index order.
        consumer.run(view);

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                forEachDescendant(viewGroup.getChildAt(i), consumer);
            }
        }
    }

    public static int getDataOfAttribute(Context context, int id) {
        if (context != null && id != 0) {
            // Returns the data field of the resolved value, or 0 when context is null, id is 0 or
            // the attribute does not resolve.
            return resolveAttribute2(context, id, 0, new Mapper<TypedValue, Integer>() {
                @Override
                public Integer apply(TypedValue value) {
                    return toData(value);
                }
            });
        }

        return 0;
    }

    public static int getResourceIdOfAttribute(Context context, int id) {
        if (context != null && id != 0) {
            // Returns the resource id behind the attribute, or 0 when context is null, id is 0 or
            // the attribute does not resolve.
            return resolveAttribute2(context, id, 0, new Mapper<TypedValue, Integer>() {
                @Override
                public Integer apply(TypedValue value) {
                    return toResourceId(value);
                }
            });
        }

        return 0;
    }

    public static boolean hasAttribute(Context context, int id) {
        if (context != null && id != 0) {
            // Resolves with references followed and throws the value away, reporting only whether
            // resolution succeeded.
            return context.getTheme().resolveAttribute(id, new TypedValue(), true);
        }

        return false;
    }

    public static boolean isAliveInWindow(View view, boolean requireManagedContext) {
        if (view == null) {
            return false;
        } else if (requireManagedContext) {
            // With requireManagedContext, a view inside an added fragment counts as alive and a
            // view inside a fragment that is not added counts as dead. findFragment throws when no
            // fragment holds the view; the check then falls through to the context chain.
            Fragment fragment = null;
            try {
                fragment = FragmentManager.findFragment(view);
            } catch (IllegalStateException ex) {
                //ignore exception
            }

            if (fragment != null) {
                return fragment.isAdded();
            }
        }

        // Outside a fragment, an Activity context decides: alive while not finishing, and also not
        // destroyed when BuildFlags.supportsIsDestroyed allows that check.
        Activity activity = AppUtils.findContext(view.getContext(), Activity.class);
        if (activity != null) {
            if (BuildFlags.supportsIsDestroyed) {
                return !activity.isFinishing() && !activity.isDestroyed();
            } else {
                return !activity.isFinishing();
            }
        }

        // A Service or Application context has no finishing state to check here, so either counts
        // as alive; any other context does not.
        Service service = AppUtils.findContext(view.getContext(), Service.class);
        if (service != null) {
            return true;
        }

        Application application = AppUtils.findContextOfType(view.getContext(), Application.class, false);
        if (application != null) {
            return true;
        }

        return false;
    }

    public static boolean isGone(View view) {
        return view != null && view.getVisibility() == View.GONE;
    }

    public static boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private static void notifyVisibilityListeners(View view, int visibility) {
        Set<ViewVisibilityListener> listeners =
                visibilityListeners.get(view);

        if (listeners != null) {
            // Each listener receives the view and the visibility that was just set.
            AppUtils.forEachNonNullSafe(listeners, new Consumer<ViewVisibilityListener>() {
                @Override
                public void run(ViewVisibilityListener listener) {
                    dispatchVisibility(view, visibility, listener);
                }
            });
        }
    }

    private static void postDeferred(Runnable runnable) {
        AppUtils.runOnMain(runnable);
    }

    private static void removeAttachListener(View view, OnAttachStateChangeListener listener) {
        view.removeOnAttachStateChangeListener(listener);
    }

    private static void removeDetachListener(View view, OnAttachStateChangeListener listener) {
        view.removeOnAttachStateChangeListener(listener);
    }

    private static void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * The result is truncated toward zero: at density 1.5, 3 dp is 4.5 px and the method returns
     * 4.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int spToPx(Context context, float amount) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, amount , context.getResources().getDisplayMetrics());
    }

    /**
     * Divides by densityDpi / 160. At 480 dpi that factor is 3, so 90 px gives 30 dp, truncated.
     */
    public static int pxToDp(Context context, float px) {
        return (int) (px / (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    public static void setBottomMargin(View view, int margin) {
        // Takes effect only for MarginLayoutParams; other params are left unchanged. The params
        // are edited in place, hence requestLayout.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams)view.getLayoutParams()).bottomMargin = margin;
            view.requestLayout();
        }
    }

    /**
     * The params are changed in place, so requestLayout is needed for the change to take effect.
     */
    public static void setHeight(View view, int height) {
        if (view.getLayoutParams() != null) {
            view.getLayoutParams().height = height;
            view.requestLayout();
        }
    }

    private static void setLeftMargin(View view, int leftMargin) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams)view.getLayoutParams()).leftMargin = leftMargin;
            view.requestLayout();
        }
    }

    private static void setRightMargin(View view, int rightMargin) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams)view.getLayoutParams()).rightMargin = rightMargin;
            view.requestLayout();
        }
    }

    /**
     * Replaces the bottom padding, unlike addPaddingTop, which adds to it.
     */
    public static void setPaddingBottom(final View view, int amount) {
        if (view != null) {
            view.setPadding(view.getPaddingLeft(),
                    view.getPaddingTop(),
                    view.getPaddingRight(),
                    amount);
        }
    }

    public static void setLightStatusBar(final View view, boolean value) {
        // Acts only when BuildFlags.DEBUG is true, and always on the root view rather than the
        // given one.
        if (BuildFlags.DEBUG && view != null) {
            View root =
                    view.getRootView();
            if (value) {
                addSystemUiFlags(root, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                removeSystemUiFlags(root, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    public static void addSystemUiFlags(final View view, final int flags) {
        if (view != null) {
            // Writes only when at least one requested bit is missing. Example: flags 0b0110 on a
            // current value of 0b0010 mask to 0b0010, so 0b0110 is set.
            if ((view.getSystemUiVisibility() & flags) != flags) {
                int visibility = flags | view.getSystemUiVisibility();

                view.setSystemUiVisibility(visibility);
            }
        }
    }

    public static void removeSystemUiFlags(final View view, final int flags) {
        if (view != null) {
            // Clears only when every requested bit is present. With flags 0b0110 and a current
            // value of 0b0100, the mask gives 0b0100, which is not equal to flags, so nothing is
            // cleared.
            if ((view.getSystemUiVisibility() & flags) == flags) {
                int visibility = (~flags) & view.getSystemUiVisibility();
                view.setSystemUiVisibility(visibility);
            }
        }
    }

    public static void runSetBottomMargin(final View view, final int margin) {
        if (view == null) {
            return;
        }

        // Deferred through runWhenAttached, so on a detached view the margin is applied from
        // onViewAttachedToWindow.
        runWhenAttached(view, new Runnable() {
            @Override
            public void run() {
                setBottomMargin(view, margin);
            }
        });
    }

    public static void runSetLeftMargin(final View view, final int margin) {
        if (view == null) {
            return;
        }

        // Same deferral as runSetBottomMargin.
        runWhenAttached(view, new Runnable() {
            @Override
            public void run() {
                setLeftMargin(view, margin);
            }
        });
    }

    public static void runSetRightMargin(final View view, final int margin) {
        if (view == null) {
            return;
        }

        runWhenAttached(view, new Runnable() {
            @Override
            public void run() {
                setRightMargin(view, margin);
            }
        });
    }

    private static <T> T resolveAttribute2(Context context, int resId, T defaultValue, Mapper<TypedValue, T> mapper) {
        TypedValue typedValue = new TypedValue();

        // Follows references while resolving; returns the mapper's result on success and
        // defaultValue otherwise.
        if (context.getTheme().resolveAttribute(resId, typedValue, true)) {
            return mapper.apply(typedValue);
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("getResourceIdOfAttribute: Failed to resolve attribute ");
            builder.append(context.getResources().getResourceEntryName(resId));
        }

        return defaultValue;
    }

    private static Integer toResourceId(TypedValue typedValue) {
        return typedValue.resourceId;
    }

    private static Integer toData(TypedValue typedValue) {
        return typedValue.data;
    }

    /**
     * Runs at once when ViewCompat.isAttachedToWindow(view) is true. Otherwise the runnable is queued on a per-view
     * holder and run from onViewAttachedToWindow.
     */
    public static void runWhenAttached(final View view, final Runnable runnable) {
        if (view == null) {
            return;
        }

        if (!ViewCompat.isAttachedToWindow(view)) {
            // One holder per view collects every runnable queued before the attach happens.
            final DeferredValue<OnAttachStateChangeListener> holder =
                    AppUtils.getOrCreate(attachListeners, view, () -> createAttachHolder());

            // Drop the holders of views that are no longer alive.
            pendingViews.clear();
            // Pruning walks every holder, not only this view's; clearAttachListeners both drops
            // the entry and detaches its listener.
            AppUtils.forEachEntrySafe(attachListeners, (key, value) -> collectUnattachedForAttach(key, value));
            AppUtils.forEachNonNullSafe(pendingViews, new Consumer<View>() {
                @Override
                public void run(View view) {
                    clearAttachListeners(view);
                }
            });
            pendingViews.clear();

            // A new listener is built on every call, but it is registered only when the holder has
            // no subscribed listener yet.
            OnAttachStateChangeListener listener = new OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View attachedView) {
                    // Runs every parked runnable, then marks the holder ready, unregisters this
                    // listener and drops the map entry, so a later call starts with a new holder.
                    AppUtils.forEachNonNullSafe(holder.getPendingRunnables(),
                            new Consumer<Runnable>() {
                        @Override
                        public void run(Runnable runnable) {
                            runnable.run();
                        }
                    });

                    holder.markReady();
                    holder.unsubscribe(new Consumer<OnAttachStateChangeListener>() {
                        @Override
                        public void run(OnAttachStateChangeListener listener) {
                            removeAttachListener(view, listener);
                        }
                    });
                    attachListeners.remove(view);
                }

                @Override
                public void onViewDetachedFromWindow(View detachedView) {
                }
            };

            // A ready holder means the attach already fired, so the runnable runs now and the
            // entry is removed.
            if (holder.isReady()) {
                runnable.run();
                attachListeners.remove(view);
            } else if (!holder.isSubscribed()) {
                holder.whenReady(runnable);
                holder.setValue(listener);
                holder.subscribe(new Consumer<OnAttachStateChangeListener>() {
                    @Override
                    public void run(OnAttachStateChangeListener listener) {
                        addAttachListener(view, listener);
                    }
                });
            } else {
                // A listener is already registered, so the runnable only joins the queue. Example:
                // calls with A and then B before attach both run from that one listener.
                holder.whenReady(runnable);
            }
        } else {
            runnable.run();
        }
    }

    private static DeferredValue<OnAttachStateChangeListener> createAttachHolder() {
        return new DeferredValue<OnAttachStateChangeListener>();
    }

    private static void collectUnattachedForAttach(View view, DeferredValue<OnAttachStateChangeListener> value) {
        // Uses the strict check, so a view inside a fragment that is not added counts as dead and
        // is pruned.
        if (!isAliveInWindow(view, true)) {
            pendingViews.add(view);
        }
    }

    /**
     * Runs at once only when requireLayout is false and ViewCompat.isAttachedToWindow(view) is false. Otherwise it waits
     * for onViewDetachedFromWindow.
     */
    public static void runWhenDetached(final View view, final boolean requireLayout, final Runnable runnable) {
        if (view == null) {
            return;
        }

        if (!requireLayout && !ViewCompat.isAttachedToWindow(view)) {
            runnable.run();
        } else {
            // Same holder, pruning and queueing scheme as runWhenAttached, keyed in
            // detachListeners.
            final DeferredValue<OnAttachStateChangeListener> holder =
                    AppUtils.getOrCreate(detachListeners, view, () -> createDetachHolder());

            pendingViews.clear();
            AppUtils.forEachEntrySafe(detachListeners, (key, value) -> collectUnattachedForDetach(key, value));
            AppUtils.forEachNonNullSafe(pendingViews, new Consumer<View>() {
                @Override
                public void run(View view) {
                    clearDetachListeners(view);
                }
            });
            pendingViews.clear();

            OnAttachStateChangeListener listener = new OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View attachedView) {
                }

                @Override
                public void onViewDetachedFromWindow(View detachedView) {
                    // Drains the queued runnables on detach, then unregisters the listener and
                    // removes the holder.
                    AppUtils.forEachNonNullSafe(holder.getPendingRunnables(), new Consumer<Runnable>() {
                        @Override
                        public void run(Runnable runnable) {
                            runnable.run();
                        }
                    });

                    holder.markReady();
                    holder.unsubscribe(new Consumer<OnAttachStateChangeListener>() {
                        @Override
                        public void run(OnAttachStateChangeListener listener) {
                            removeDetachListener(view, listener);
                        }
                    });
                    detachListeners.remove(view);
                }
            };

            if (holder.isReady()) {
                runnable.run();
                detachListeners.remove(view);
            } else if (!holder.isSubscribed()) {
                holder.whenReady(runnable);
                holder.setValue(listener);
                holder.subscribe(new Consumer<OnAttachStateChangeListener>() {
                    @Override
                    public void run(OnAttachStateChangeListener listener) {
                        addDetachListener(view, listener);
                    }
                });
            } else {
                holder.whenReady(runnable);
            }
        }
    }

    private static DeferredValue<OnAttachStateChangeListener> createDetachHolder() {
        return new DeferredValue<OnAttachStateChangeListener>();
    }

    private static void collectUnattachedForDetach(View view, DeferredValue<OnAttachStateChangeListener> value) {
        if (!isAliveInWindow(view, true)) {
            pendingViews.add(view);
        }
    }

    public static void runWhenLaidOut(final View view, final Runnable runnable) {
        if (view == null) {
            return;
        }

        // Either dimension above zero counts as laid out, so a view 0 wide and 120 high runs the
        // runnable at once.
        if (view.getWidth() > 0 || view.getHeight() > 0) {
            runnable.run();
        } else if (view.getViewTreeObserver().isAlive()) {
            final DeferredValue<ViewTreeObserver.OnGlobalLayoutListener> holder =
                    AppUtils.getOrCreate(layoutListeners, view, () -> createLayoutHolder());

            pendingViews.clear();
            AppUtils.forEachEntrySafe(layoutListeners, (key, value) -> collectUnattachedForLayout(key, value));
            AppUtils.forEachNonNullSafe(pendingViews, new Consumer<View>() {
                @Override
                public void run(View view) {
                    clearLayoutListeners(view);
                }
            });
            pendingViews.clear();

            ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Fires on the first global layout pass without rechecking the size, then
                    // unregisters itself and removes the entry through getLayoutListeners, which
                    // is the same map.
                    AppUtils.forEachNonNullSafe(holder.getPendingRunnables(),
                            new Consumer<Runnable>() {
                        @Override
                        public void run(Runnable runnable) {
                            runnable.run();
                        }
                    });

                    holder.markReady();
                    holder.unsubscribe(new Consumer<ViewTreeObserver.OnGlobalLayoutListener>() {
                        @Override
                        public void run(ViewTreeObserver.OnGlobalLayoutListener listener) {
                            removeLayoutListener(view, listener);
                        }
                    });
                    getLayoutListeners().remove(view);
                }
            };

            if (holder.isReady()) {
                runnable.run();
                layoutListeners.remove(view);
            } else if (!holder.isSubscribed()) {
                holder.whenReady(runnable);
                holder.setValue(listener);
                holder.subscribe(new Consumer<ViewTreeObserver.OnGlobalLayoutListener>() {
                    @Override
                    public void run(ViewTreeObserver.OnGlobalLayoutListener listener) {
                        addLayoutListener(view, listener);
                    }
                });
            } else {
                holder.whenReady(runnable);
            }
        }
    }

    private static DeferredValue<ViewTreeObserver.OnGlobalLayoutListener> createLayoutHolder() {
        return new DeferredValue<ViewTreeObserver.OnGlobalLayoutListener>();
    }

    private static void collectUnattachedForLayout(View view, DeferredValue<ViewTreeObserver.OnGlobalLayoutListener> value) {
        if (!isAliveInWindow(view, true)) {
            pendingViews.add(view);
        }
    }

    private static void setVisibilityAndNotify(View view, int visibility) {
        // Listeners see the new value only after setVisibility has applied it.
        view.setVisibility(visibility);
        notifyVisibilityListeners(view, visibility);
    }

    public static void setGone(View view) {
        setVisibilityIfChanged(view, View.GONE);
    }

    public static void setInvisible(View view) {
        setVisibilityIfChanged(view, View.INVISIBLE);
    }

    public static void setVisibilityIfChanged(final View view, final int visibility) {
        // Compares against the visibility at call time; the change and the listener notification
        // are handed to postDeferred.
        if (view != null && view.getVisibility() != visibility) {
            postDeferred(new Runnable() {
                @Override
                public void run() {
                    setVisibilityAndNotify(view, visibility);
                }
            });
        }
    }

    public static void show(View view) {
        setVisibilityIfChanged(view, View.VISIBLE);
    }

    private static void startFadeOut(View view, int duration, Animation.AnimationListener listener, int visibility) {
        // Animates from the view's current alpha down to 0; VisibilityAnimationListener applies
        // the target visibility when the animation ends.
        Animation animation =
                new AlphaAnimation(view.getAlpha(), 0);
        animation.setDuration(duration);
        animation.setAnimationListener(new VisibilityAnimationListener(view, listener, visibility));
        view.startAnimation(animation);
    }

    public static void withStyledAttributes(Context context, AttributeSet attributes, int[] styles, Consumer<TypedArray> consumer) {
        TypedArray typedArray =
                context.obtainStyledAttributes(attributes, styles);
        consumer.run(typedArray);
        // The array is recycled as soon as the consumer returns, so the consumer must not keep it.
        typedArray.recycle();
    }

    /**
     * Raw-typed access to layoutListeners, used by the layout listener to remove its own entry.
     */
    static Map getLayoutListeners() {
        return layoutListeners;
    }

    private static void dispatchVisibility(View view, int visibility, ViewVisibilityListener listener) {
        listener.onVisibilityChanged(view, visibility);
    }
}
