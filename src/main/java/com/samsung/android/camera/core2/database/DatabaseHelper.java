/*
 * Opens core2.db at schema version 3 and creates or rebuilds the files table on first open or on
 * upgrade from an older version. It also holds the authority, content URI and match codes that the
 * provider uses. Table creation and the upgrade step each run in a transaction; SQL errors there
 * are logged and not rethrown, and a failed step is rolled back by endTransaction.
 */
package com.samsung.android.camera.core2.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.samsung.android.camera.core2.database.tables.FilesTable;
import com.samsung.android.camera.core2.util.CLog;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final CLog.Tag TAG = new CLog.Tag(DatabaseHelper.class.getSimpleName());

    /**
     * Current database version
     */
    private static final int DB_VERSION = 3;
    private static final String CORE2_DATABASE_NAME = "core2.db";

    public static final String AUTHORITY = "com.samsung.android.camera.core2";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CORE2_FILES_TABLE_URI = Uri.withAppendedPath(DatabaseHelper.AUTHORITY_URI, FilesTable.FILES_TABLE_NAME);

    /**
     * Codes returned by the provider's UriMatcher for "files" and "files/#".
     */
    public static final int FILES = 1;
    public static final int FILES_ID = 2;
    public static final String FILES_TABLE_NAME = "files";

    public DatabaseHelper(Context context) {
        super(context, CORE2_DATABASE_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CLog.i(TAG, "onCreate");
        // This method can be called if it is the first ignition after wiped.
        try {
            db.beginTransaction();
            db.execSQL(FilesTable.FILES_TABLE_FORMAT);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            CLog.e(TAG, "Error happened during executing SQL: " + e.toString());
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        CLog.i(TAG, "onUpgrade E - from: " + from + " to: " + to);

        // A target other than DB_VERSION, or any downgrade, throws IllegalArgumentException before
        // the schema is touched.
        int desiredDB_Version = getDatabaseVersion();
        if (to != desiredDB_Version) {
            CLog.e(TAG, "Illegal update request. Got " + to + ", expected " + desiredDB_Version);
            throw new IllegalArgumentException();
        } else if (from > to) {
            CLog.e(TAG, "Illegal update request: can't downgrade from " + from + " to " + to +
                    ". Did you forget to wipe data?");
            throw new IllegalArgumentException();
        }
        int checker = from;

        // DB Upgrade 3
        // - drop and create files table
        if (checker < 3) {
            try {
                db.beginTransaction();
                db.execSQL("DROP TABLE IF EXISTS " + FilesTable.FILES_TABLE_NAME + ";");
                db.execSQL(FilesTable.FILES_TABLE_FORMAT);

                CLog.i(TAG, "onUpgrade - drop and create table");

                db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                CLog.e(TAG, "Error happened during executing SQL: " + e.toString());
            } finally {
                db.endTransaction();
            }
            checker = 3;
        }

        CLog.i(TAG, "onUpgrade X - version upgrade to " + checker + "is done");
    }

    /**
     * Returns DB_VERSION and logs it on each call.
     */
    private int getDatabaseVersion() {
        int desiredDB_Version = DB_VERSION;
        CLog.i(TAG, "Database version :", desiredDB_Version);

        return desiredDB_Version;
    }
}
