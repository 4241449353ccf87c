/*
 * Keeps the apps whose notifications flash the torch in a SQLite table, one row per package name,
 * with label, priority and position. getMonitoredApps reads all rows in position order into
 * MonitoredApp objects. addApp inserts a package's row or replaces the existing one. removeApp
 * deletes a row by package name.
 */
package com.pridelin.flash.alert;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the apps whose notifications flash the torch, one row per package name. Icons are not
 * stored; they are loaded from the PackageManager when the list is shown.
 */
public class NotificationRepository extends SQLiteOpenHelper {
    private static final String TABLE = "monitored_apps";

    public NotificationRepository(Context context) {
        // Database file at version 1; SQLiteOpenHelper calls onCreate only when the file is first
        // created.
        super(context, "notification_repository.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // package_name is the primary key, so a second insert for the same package conflicts, and
        // addApp turns that conflict into a replace.
        db.execSQL("CREATE TABLE " + TABLE + " (package_name TEXT PRIMARY KEY, label TEXT, priority INTEGER, position INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<MonitoredApp> getMonitoredApps() {
        List<MonitoredApp> apps = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"label", "package_name", "priority", "position"},
                null, null, null, null, "position")) {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection above: 0 label, 1 package name, 2 priority,
                // 3 position; the fourth constructor argument is null.
                MonitoredApp app = new MonitoredApp(cursor.getString(0), cursor.getString(1), cursor.getInt(2), null);
                app.setPosition(cursor.getInt(3));
                apps.add(app);
            }
        }
        return apps;
    }

    public void addApp(MonitoredApp app) {
        ContentValues values = new ContentValues();
        values.put("package_name", app.getPackageName());
        values.put("label", app.getLabel());
        values.put("priority", app.getPriority());
        values.put("position", app.getPosition());
        // CONFLICT_REPLACE means adding Chat at position 0 and then at position 4 leaves one Chat
        // row, at position 4.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeApp(MonitoredApp app) {
        // Only the package name of app is read, so its label and priority can hold any value.
        getWritableDatabase().delete(TABLE, "package_name = ?", new String[]{app.getPackageName()});
    }
}
