/*
 * Stand-in for SQLCipher for Android's SQLiteOpenHelper (net.zetetic:android-database-sqlcipher),
 * whose native libraries exist for Android devices only. A platform
 * android.database.sqlite.SQLiteOpenHelper does the work on context.getDatabasePath(name) and
 * calls onCreate/onUpgrade by version as SQLCipher does. THE KEY CANNOT ENCRYPT HERE: the password
 * is not used, the file is plain SQLite. An open failure throws android.database.SQLException.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper mHelper;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        mHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return new SQLiteDatabase(mHelper.getWritableDatabase());
    }

    public synchronized void close() {
        mHelper.close();
    }
}
