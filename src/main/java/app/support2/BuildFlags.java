package app.support2;

import android.os.Build;

/**
 * Build-time switches and platform capabilities, fixed for the life of the process.
 */
public class BuildFlags {
    /** Debug-only checks (subclasses calling through to the base callbacks, light status bar). */
    public static final boolean DEBUG = false;

    /** The licence check is never skipped, not on emulators either. */
    public static final boolean skipLicense = false;

    public static final boolean privacyDialogSuppressed = false;

    public static final boolean localBinderEnabled = true;
    public static final boolean connectionCheckEnabled = true;
    public static final boolean skipInNormalMode = false;
    public static final boolean skipInTestMode = false;
    public static final boolean pillShapeEnabled = true;
    public static final boolean supportsFragmentFocus = true;

    /** Activity.isDestroyed exists from API 17. */
    public static final boolean supportsIsDestroyed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    /** Application.getProcessName exists from API 28. */
    public static final boolean hasProcessNameApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    /** Runtime permissions exist from API 23; before, every permission is granted at install. */
    public static final boolean permissionsDisabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    /** Content drawn behind the status bar with window insets, and drawable tinting, from API 21. */
    public static final boolean supportsInsetsLayout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final boolean tintEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    /** TLS 1.2 is enabled by the platform from API 21; older devices need a security provider. */
    public static final boolean installTlsProvider = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
}
