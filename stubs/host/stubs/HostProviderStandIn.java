package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's content providers that Robolectric lacks: the calendar provider
 * (authority com.android.calendar: calendars, events, reminders) and the media provider's picture
 * paths (authority media). The start and the tests register it with
 * Robolectric.setupContentProvider, never the app's manifest. Rows live in an in-memory SQLite
 * database, one table per path (its id segment aside); a column comes with the first row that sets
 * it, typed INTEGER for a number and TEXT else (so a filter compares "5" with 5 as the provider's
 * typed columns do), and a filter on a column no row has set matches nothing.
 */
public class HostProviderStandIn extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    private static String id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && TextUtils.isDigitsOnly(last) ? last : null;
    }

    private static String table(Uri uri) {
        List<String> path = new ArrayList<>(uri.getPathSegments());
        if (id(uri) != null)
            path.remove(path.size() - 1);
        return TextUtils.join("_", path);
    }

    private static String where(Uri uri, String selection) {
        String id = id(uri);
        if (id == null)
            return selection;
        return "_id = " + id + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        // The table's columns as they are now (a cached SELECT * would keep the old list).
        List<String> known = new ArrayList<>();
        Cursor columns = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (columns.moveToNext())
            known.add(columns.getString(1));
        columns.close();
        for (String column : values.keySet())
            if (!known.contains(column))
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column + "\" " + (values.get(column) instanceof Number ? "INTEGER" : "TEXT"));
        long id = db.insert(table, null, values);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        } catch (SQLException e) {
            return new MatrixCursor(projection != null ? projection : new String[0]);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        try {
            return db.update(table(uri), values, where(uri, selection), selectionArgs);
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            return db.delete(table(uri), where(uri, selection), selectionArgs);
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
