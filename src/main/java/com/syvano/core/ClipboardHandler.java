package com.syvano.core;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public final class ClipboardHandler {
    @SuppressLint("StaticFieldLeak")
    private static ClipboardHandler instance;
    private final Context context;

    private ClipboardHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ClipboardHandler getInstance(Context context) {
        if (instance == null) instance = new ClipboardHandler(context);
        return instance;
    }

    public void copyText(String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }
}
