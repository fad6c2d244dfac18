package v4;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The VPN usage time per DNS server: one row per server with its name, address and the total
 * milliseconds connected, stored as text.
 */
public class TimeUsageStore extends SQLiteOpenHelper {
    private static final String TABLE = "time_usage";

    public TimeUsageStore(Context context) {
        super(context, "time_usage.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, dns TEXT, usage TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void insertUsage(String name, String dns, String usage) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("dns", dns);
        values.put("usage", usage);
        getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * The stored milliseconds for the server, or "-1" when it has none yet.
     */
    public String getUsage(String dns) {
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"usage"}, "dns = ?", new String[]{dns}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : "-1";
        }
    }

    public void updateUsage(String dns, String usage) {
        ContentValues values = new ContentValues();
        values.put("usage", usage);
        getWritableDatabase().update(TABLE, values, "dns = ?", new String[]{dns});
    }

    /**
     * Every row, in insertion order: columns id, name, dns, usage.
     */
    public Cursor querySessions() {
        return getReadableDatabase().query(TABLE, new String[]{"id", "name", "dns", "usage"}, null, null, null, null, "id");
    }
}
