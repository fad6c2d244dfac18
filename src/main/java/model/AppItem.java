package model;

import android.graphics.drawable.Drawable;

/**
 * A suggested app: its icon, its title and the package it is installed under.
 */
public class AppItem {
    private final Drawable icon;
    private final String title;
    private final String packageName;

    public AppItem(Drawable icon, String title, String packageName) {
        this.icon = icon;
        this.title = title;
        this.packageName = packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getPackageName() {
        return packageName;
    }
}
