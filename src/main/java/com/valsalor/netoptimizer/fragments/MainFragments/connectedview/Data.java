/*
 * Describes one supported package for the connected view. It holds its icons, colour, texts,
 * install state and progress values, and can travel between components as a Parcelable. The full
 * constructor fills every display field. The single-argument constructor sets only the package
 * name, which is all that equals, hashCode and compareTo look at. Ordering comes from each
 * package's position in the fixed supported-package list. Writing to a parcel turns the
 * ApplicationInfo list into package-name strings first, and reading restores those strings into
 * packageNames while apps stays null.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.content.pm.ApplicationInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Data implements Parcelable, Comparable<Data> {
    /**
     * The order of this list is the sort order: sortIndex is a package's position here. A package
     * not in the list gets indexOf's -1 and so sorts before every known one.
     */
    private static final List<String> supportedPackages = Arrays.asList("com.valsalor.netoptimizer",
                                                                        "com.syvano.hypervpn",
                                                                        "com.martianmode.applock");
    public static final Creator<Data> CREATOR = new Creator<Data>() {
        @Override
        public Data createFromParcel(Parcel in) {
            return new Data(in);
        }

        @Override
        public Data[] newArray(int size) {
            return new Data[size];
        }
    };
    /**
     * Filled only by collectPackageNames before a parcel write, or by the parcel constructor. It
     * is how the app list survives parcelling, because ApplicationInfo objects themselves are not
     * written.
     */
    private List<String> packageNames = null;
    private int[] imageIds;
    private boolean initialized;
    private int activeIconId;
    private int passiveIconId;
    private int accentColor;
    private String headlineText;
    private String buttonText, summaryText;
    private SpannableString descriptionText;
    private String descriptionTextNoApps;
    private List<ApplicationInfo> apps = null;
    private boolean shouldUseNoApps;
    private String packageName;
    private int appNameResId;
    private boolean installed;
    /**
     * Starts at 0 unless setProgressUpside or a parcel read sets it. No constructor argument
     * provides it.
     */
    private int progressUpside = 0;
    private int progressDownside;
    private int sortIndex;

    public static Iterable<String> getKnownPackages() {
        return supportedPackages;
    }

    public static boolean isKnownPackage(String packageName) {
        return supportedPackages.contains(packageName);
    }

    public Data(int activeIconId, int passiveIconId, int accentColor, int progressDownside,
                int[] imageIds,
                int appNameResId, String headlineText, SpannableString descriptionText,
                String descriptionTextNoApps,
                String buttonText, String summaryText, String packageName, boolean installed,
                boolean shouldUseNoApps) {
        // Delegates with a null app list, so hasApps returns false for objects built this way.
        this(activeIconId, passiveIconId, accentColor, progressDownside, imageIds, appNameResId,
             headlineText, descriptionText, descriptionTextNoApps, buttonText, summaryText,
             packageName, installed, shouldUseNoApps, null);
    }

    public Data(int activeIconId, int passiveIconId, int accentColor, int progressDownside,
                int[] imageIds,
                int appNameResId, String headlineText, SpannableString descriptionText,
                String descriptionTextNoApps,
                String buttonText, String summaryText, String packageName, boolean installed,
                boolean shouldUseNoApps,
                List<ApplicationInfo> apps) {
        this.appNameResId = appNameResId;
        this.apps = apps;
        this.accentColor = accentColor;
        this.progressDownside = progressDownside;
        this.descriptionText = descriptionText;
        this.descriptionTextNoApps = descriptionTextNoApps;
        this.headlineText = headlineText;
        this.buttonText = buttonText;
        this.summaryText = summaryText;
        this.packageName = packageName;
        this.activeIconId = activeIconId;
        this.passiveIconId = passiveIconId;
        this.installed = installed;
        this.shouldUseNoApps = shouldUseNoApps;
        this.imageIds = imageIds;
        // sortIndex is derived here rather than passed in, so it always matches supportedPackages.
        // It is not parcelled either; the parcel constructor recomputes it the same way.
        sortIndex = supportedPackages.indexOf(packageName);
        initialized = true;
    }

    /**
     * Leaves initialized false and every display field at its default. The object is still fully
     * usable for equals, hashCode and compareTo, since those read only packageName and sortIndex.
     */
    public Data(String packageName) {
        this.packageName = packageName;
        sortIndex = supportedPackages.indexOf(packageName);
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. Reordering or adding a
     * field on one side only would shift every later value in the stream.
     */
    protected Data(Parcel in) {
        initialized = in.readByte() != 0;
        installed = in.readByte() != 0;
        shouldUseNoApps = in.readByte() != 0;
        activeIconId = in.readInt();
        passiveIconId = in.readInt();
        accentColor = in.readInt();
        headlineText = in.readString();
        buttonText = in.readString();
        summaryText = in.readString();
        packageName = in.readString();
        descriptionTextNoApps = in.readString();
        // A fresh list is required because readStringList fills an existing list rather than
        // creating one.
        packageNames = new ArrayList<>();
        in.readStringList(packageNames);
        appNameResId = in.readInt();
        imageIds = in.createIntArray();
        descriptionText = (SpannableString) TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        progressUpside = in.readInt();
        progressDownside = in.readInt();
        sortIndex = supportedPackages.indexOf(packageName);
    }

    /**
     * Rebuilt from scratch on every call, so repeated parcel writes never accumulate duplicates.
     * With a null app list the result is an empty list.
     */
    private void collectPackageNames() {
        packageNames = new ArrayList<>();
        if (apps != null) {
            for (ApplicationInfo app : apps) {
                packageNames.add(app.packageName);
            }
        }
    }

    public int getAppNameResId() {
        return appNameResId;
    }

    public List<ApplicationInfo> getApps() {
        return apps;
    }

    public String getButtonText() {
        return buttonText;
    }

    public SpannableString getDescriptionText() {
        // When shouldUseNoApps is set, the plain no-apps string is wrapped in a new
        // SpannableString on each call. Otherwise the spanned description is returned as stored.
        return shouldUseNoApps ? new SpannableString(descriptionTextNoApps) : descriptionText;
    }

    public String getSummaryText() {
        return summaryText;
    }

    public String getHeadlineText() {
        return headlineText;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getProgressUpside() {
        return progressUpside;
    }

    public String getProgressText() {
        // The stored value is read as whole percent. For example, 25 becomes 0.25f before the
        // percent formatter runs, and the result is prefixed with "+ ".
        return "+ " + PercentFormat.getPercentFormat().format(progressUpside / 100f);
    }

    public boolean hasApps() {
        // Requires a non-null, non-empty list. After unparcelling this is false, because only
        // package names are restored.
        return apps != null && apps.size() > 0;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    /**
     * Returns this so the call can be chained directly after construction.
     */
    public Data setProgressUpside(int progressUpside) {
        this.progressUpside = progressUpside;
        return this;
    }

    @Override
    public int compareTo(Data data) {
        // Subtraction cannot overflow here, because sortIndex only ranges from -1 to 2. For
        // example, index 0 compared with index 2 gives -2, so it sorts first.
        return sortIndex - data.sortIndex;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Data)) return false;

        Data data = (Data) o;

        // Identity is the package name alone, matching hashCode. Two objects for the same package
        // are equal even if their texts or progress differ.
        return packageName != null ? packageName.equals(data.packageName)
                                   : data.packageName == null;
    }

    @Override
    public int hashCode() {
        return packageName != null ? packageName.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Data{" +
                "packageName='" + packageName + '\'' +
                ", initialized=" + initialized +
                ", installed=" + installed +
                ", shouldUseNoApps=" + shouldUseNoApps +
                ", activeIconId=" + activeIconId +
                ", passiveIconId=" + passiveIconId +
                ", accentColor=" + accentColor +
                ", headlineText='" + headlineText + '\'' +
                ", buttonText='" + buttonText + '\'' +
                ", descriptionTextNoApps='" + descriptionTextNoApps + '\'' +
                ", descriptionText=" + descriptionText +
                ", apps=" + apps +
                ", appNameResId=" + appNameResId +
                ", imageIds=" + Arrays.toString(imageIds) +
                ", progressUpside=" + progressUpside +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (initialized ? 1 : 0));
        dest.writeByte((byte) (installed ? 1 : 0));
        dest.writeByte((byte) (shouldUseNoApps ? 1 : 0));
        dest.writeInt(activeIconId);
        dest.writeInt(passiveIconId);
        dest.writeInt(accentColor);
        dest.writeString(headlineText);
        dest.writeString(buttonText);
        dest.writeString(summaryText);
        dest.writeString(packageName);
        dest.writeString(descriptionTextNoApps);
        // Converts apps into package-name strings just before writing, because the stream carries
        // only names.
        collectPackageNames();
        dest.writeStringList(packageNames);
        dest.writeInt(appNameResId);
        dest.writeIntArray(imageIds);
        // Must come after imageIds and before the progress ints, matching the
        // CHAR_SEQUENCE_CREATOR read in the parcel constructor.
        TextUtils.writeToParcel(descriptionText, dest, flags);
        dest.writeInt(progressUpside);
        dest.writeInt(progressDownside);
    }

    public int getAccentColor() {
        return accentColor;
    }

    public int getProgressDownside() {
        return progressDownside;
    }

    public int getActiveIconId() {
        return activeIconId;
    }
}
