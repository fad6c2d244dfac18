/*
 * Callbacks fired when a group of animations starts or finishes, in either direction.
 */
package ui.animation;

public interface AnimationCallbacks {
   void onForwardStart();
   void onForwardEnd();
   void onReverseStart();
   void onReverseEnd();
}
