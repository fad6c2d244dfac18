/*
 * Exposes one SQLite table, cross_promotions, to other apps through the content provider
 * interface, and answers only callers whose package appears in CrossPromotionManager's package
 * list. onCreate derives the authority and content URI from this app's package name, registers the
 * single URI pattern as code 1, and opens the database on a background thread. Before touching the
 * database, query, insert, update and delete each check the caller and then block in
 * awaitDatabase. That call returns once the background open has either set the database or flagged
 * failure, so requests that arrive during startup wait rather than see a null database.
 */
package com.syvano.core.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import app.support2.AppUtils;

import java.util.HashMap;

public class CPProvider extends ContentProvider {
    /**
     * These stay at their initial values until onCreate runs; they are static so
     * CrossPromotionManager can insert through contentUri.
     */
    static String authority = "";
    static String baseUriString = "";
    static Uri contentUri = Uri.parse("");

    /**
     * Shared static matcher; onCreate adds the authority/cross_promotions pattern as code 1, and
     * any other URI yields NO_MATCH.
     */
    static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public static Uri crossPromotionUri(String targetPkg) {
        String authority = targetPkg + ".CPProvider";
        return Uri.parse("content://" + authority + "/cross_promotions");
    }

    /**
     * Null until initDatabase succeeds; the request methods read it only after awaitDatabase
     * returns true.
     */
    private SQLiteDatabase database;

    /**
     * If set to true, it is an indicator that the database's creation has failed.
     */
    private boolean databaseFailed = false;

    /**
     * Monitor guarding database and databaseFailed; initDatabase notifies on it and awaitDatabase
     * waits on it.
     */
    private final Object lock = new Object();

    private static HashMap<String, String> projectionMap;

    /**
     * Runs on a background thread started by onCreate. Holding the lock while opening keeps
     * awaitDatabase from checking the state halfway, and the finally block wakes every waiter
     * whether the open succeeded or failed.
     */
    private void initDatabase(@NonNull Context context) {
        synchronized (lock) {
            try {
                /* Opens the database. performs creation and upgrade when needed. */
                database = new LoadingDialog(context).getWritableDatabase();
            } catch (Exception e) {
                Log.e("CPProvider", "onCreate: Failed to create database.", e);
                databaseFailed = true;
                // databaseFailed is already set before this rethrow, and the finally still
                // notifies, so waiters see the failure.
                if (AppUtils.isDebuggable()) {
                    throw new RuntimeException(e);
                }
            } finally {
                lock.notifyAll();
            }
        }
    }

    /**
     * Returns true once the database is usable. While initialization is pending the caller waits
     * on the lock, which releases it so initDatabase can enter. An interrupt yields false, which
     * each caller turns into its empty result, 0 or null.
     */
    private boolean awaitDatabase() {
        synchronized (lock) {
            // If database wasn't initialized and its initialization hasn't failed, wait for it to finish.
            if (database == null && !databaseFailed) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    return false;
                }
            }

            // Checked after any wake-up, so a failed open gives false.
            return !databaseFailed;
        }
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Bail out if the caller is not a cross promotion package.
        if (!CrossPromotionManager.crossPromotionPackages.contains(getCallingPackage())) {
            // Unlisted callers get zero rows, not an exception.
            return 0;
        }

        // Await database initialization
        if (!awaitDatabase()) {
            return 0;
        }

        // Only code 1, the whole table, is handled; any other URI throws, so selection and
        // selectionArgs always apply to the full table.
        int uriType = uriMatcher.match(uri);
        int rowsDeleted;
        switch (uriType) {
            case 1:
                rowsDeleted = database.delete("cross_promotions", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Cursors returned by query register on their URI, so they learn that the table changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Bail out if the caller is not a cross promotion package.
        if (!CrossPromotionManager.crossPromotionPackages.contains(getCallingPackage())) {
            return null;
        }

        switch (uriMatcher.match(uri)) {
            /**
             * Get all cross_promotions records.
             */
            case 1:
                return "vnd.android.cursor.dir/crosspromotions";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Bail out if the caller is not a cross promotion package.
        if (!CrossPromotionManager.crossPromotionPackages.contains(getCallingPackage())) {
            return null;
        }

        // Await database initialization
        if (!awaitDatabase()) {
            return null;
        }

        // The URI is not matched here. SQLiteDatabase.insert returns the new row id, or -1 on
        // error, and the row > 0 test below treats both -1 and 0 as failure.
        long row = database.insert("cross_promotions", "", values);
        // If record is added successfully
        if (row > 0) {
            // For example, row 42 yields contentUri with /42 appended, and observers of that URI
            // are notified.
            Uri _uri = ContentUris.withAppendedId(contentUri, row);
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // The authority depends on this app's package name, so each app hosting this provider
        // registers a distinct authority; it must be set before uriMatcher is filled.
        authority = getContext().getPackageName() + ".CPProvider";
        baseUriString = "content://" + authority + "/cross_promotions";
        contentUri = Uri.parse(baseUriString);

        uriMatcher.addURI(authority, "cross_promotions", 1);

        Context context = getContext();
        // Returning true before the database is open is why every data method calls awaitDatabase
        // first.
        AppUtils.runInBackground(() -> initDatabase(context));

        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        // Bail out if the caller is not a cross promotion package.
        if (!CrossPromotionManager.crossPromotionPackages.contains(getCallingPackage())) {
            return null;
        }

        // Await database initialization
        if (!awaitDatabase()) {
            return null;
        }

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("cross_promotions");
        switch (uriMatcher.match(uri)) {
            case 1:
                queryBuilder.setProjectionMap(projectionMap);
                break;
        }
        // Without a caller-supplied order, rows come back sorted by _id.
        if (sortOrder == null || sortOrder.equals("")) {
            sortOrder = "_id";
        }
        Cursor c = queryBuilder.query(
                database,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);
        /* register to watch a content URI for changes */
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // Bail out if the caller is not a cross promotion package.
        if (!CrossPromotionManager.crossPromotionPackages.contains(getCallingPackage())) {
            return 0;
        }

        // Await database initialization
        if (!awaitDatabase()) {
            return 0;
        }

        // Same single-pattern rule as delete: anything but code 1 throws before the table is
        // touched.
        int uriType = uriMatcher.match(uri);
        int rowsUpdated;
        switch (uriType) {
            case 1:
                rowsUpdated = database.update("cross_promotions",
                        values,
                        selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }
}
