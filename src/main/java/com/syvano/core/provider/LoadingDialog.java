package com.syvano.core.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database behind CPProvider and creates its cross_promotions table.
 */
class LoadingDialog extends SQLiteOpenHelper {
    LoadingDialog(Context context) {
        super(context, "cross_promotions.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cross_promotions (_id INTEGER PRIMARY KEY, target_package TEXT NOT NULL, utc_time INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS cross_promotions");
        onCreate(db);
    }
}
