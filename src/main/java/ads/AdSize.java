/*
 * Banner sizes passed to createBanner, showBanner and getBannerHeight.
 */
package ads;

public enum AdSize {
    NORMAL,
    MEDIUM_RECTANGLE,
    ADAPTIVE,
}
