/*
 * Stand-in for SQLCipher for Android's SQLiteDatabase (net.zetetic:android-database-sqlcipher),
 * whose native libraries exist for Android devices only. It hands the work on to the platform's
 * android.database.sqlite database on the same file. THE KEY CANNOT ENCRYPT HERE: the file is
 * plain SQLite, and opening it with another key than the one it was made with does not fail.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {

    /**
     * The app passes none (null); a stand-in database makes the platform's own cursors.
     */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase mDatabase;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * There is no native library to load.
     */
    public static void loadLibs(Context context) {
    }

    public boolean isOpen() {
        return mDatabase.isOpen();
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDatabase.update(table, values, whereClause, whereArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDatabase.insert(table, nullColumnHack, values);
    }

    /**
     * As on a device, the statement runs only when the cursor is first read.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return mDatabase.rawQuery(sql, selectionArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDatabase.delete(table, whereClause, whereArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public String getPath() {
        return mDatabase.getPath();
    }

    public void execSQL(String sql) {
        mDatabase.execSQL(sql);
    }
}
