/*
 * Exposes the files table through a ContentProvider: both "files" and "files/#" under the
 * DatabaseHelper authority map to that table, and the numeric form narrows the selection to one
 * _id. Query, update and delete follow one path: match the URI, rewrite the selection for an id
 * URI, resolve the table, then run against a writable database that is opened on first use and
 * kept for later calls. Insert resolves the table from the URI alone and appends the new row id to
 * it. A SQLiteException is logged and turned into a null cursor, a zero count or a null Uri
 * instead of being thrown.
 */
package com.samsung.android.camera.core2.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import com.samsung.android.camera.core2.database.tables.FilesTable;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Arrays;

public final class Core2Provider extends ContentProvider {
    private static final CLog.Tag TAG = new CLog.Tag(Core2Provider.class.getSimpleName());
    /**
     * Maps "files" to FILES and "files/<digits>" to FILES_ID; any other URI gives NO_MATCH, which
     * getTableName turns into null.
     */
    private static final UriMatcher PUBLIC_URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        PUBLIC_URI_MATCHER.addURI(DatabaseHelper.AUTHORITY, "files", DatabaseHelper.FILES);
        PUBLIC_URI_MATCHER.addURI(DatabaseHelper.AUTHORITY, "files/#", DatabaseHelper.FILES_ID);
    }
    private DatabaseHelper mDatabaseOpenHelper;
    /**
     * Filled by getWritableDatabase on first use; onCreate only builds the helper, so the database
     * file is not opened until the first request.
     */
    private SQLiteDatabase mWritableDatabase;

    @Override
    public boolean onCreate() {
        CLog.i(TAG, "onCreate");
        mDatabaseOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        CLog.i(TAG, "query - uri: " + uri + " sel: " + selection + " selArgs: " + Arrays.toString(selectionArgs));

        Cursor cursor = null;
        String tableName = null;

        int uriMatcherResult = PUBLIC_URI_MATCHER.match(uri);

        if (uriMatcherResult == DatabaseHelper.FILES_ID) {
            // For files/5 with selection "title = ?", the effective selection becomes "_id = 5 AND
            // (title = ?)", and selectionArgs still bind only the caller's placeholders.
            selection = getSelectionForURI(uri, selection);
        }

        tableName = getTableName(uriMatcherResult);
        if (tableName == null) {
            CLog.e(TAG, "Unable to find matched table");
        }

        try {
            SQLiteDatabase database = getWritableDatabase();
            cursor = database.query(tableName,
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder);
        } catch (SQLiteException e) {
            CLog.e(TAG, "Unable to query: " + e.toString());
        }

        // Null when the query throws a SQLiteException.
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        CLog.i(TAG, "insert - uri: " + uri + " values: " + contentValues);

        long rowId = 0;
        Uri insertedUri;
        String tableName = null;

        tableName = getTableName(uri);
        if (tableName == null) {
            CLog.e(TAG, "Unable to find matched table");
        }

        try {
            SQLiteDatabase database = getWritableDatabase();
            rowId = database.insert(tableName, null, contentValues);

            // Appends the new row id to the request URI. SQLiteDatabase.insert returns -1 on
            // failure, which gives null.
            insertedUri = rowId < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(rowId));
        } catch (SQLiteException e) {
            CLog.e(TAG, "Unable to insert: " + e.toString());
            insertedUri = null;
        }

        return insertedUri;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        CLog.i(TAG, "update - uri: " + uri + " values: " + contentValues + " selArgs" + Arrays.toString(selectionArgs));

        int affectedRowNum = 0;
        String tableName = null;

        int uriMatcherResult = PUBLIC_URI_MATCHER.match(uri);

        if (uriMatcherResult == DatabaseHelper.FILES_ID) {
            selection = getSelectionForURI(uri, selection);
        }

        tableName = getTableName(uriMatcherResult);
        if (tableName == null) {
            CLog.e(TAG, "Unable to find matched table");
        }

        try {
            SQLiteDatabase database = getWritableDatabase();
            affectedRowNum = database.update(tableName,
                    contentValues,
                    selection,
                    selectionArgs);
        } catch (SQLiteException e) {
            CLog.e(TAG, "Unable to update database: " + e.toString());
        }

        // Count of changed rows, or 0 when the update throws.
        return affectedRowNum;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        CLog.i(TAG, "delete - uri: " + uri + " selection: " + selection + " selArgs" + Arrays.toString(selectionArgs));

        int deleteCount = 0;
        String tableName = null;

        int uriMatcherResult = PUBLIC_URI_MATCHER.match(uri);

        if (uriMatcherResult == DatabaseHelper.FILES_ID) {
            selection = getSelectionForURI(uri, selection);
        }

        tableName = getTableName(uriMatcherResult);

        try {
            SQLiteDatabase db = getWritableDatabase();
            deleteCount = db.delete(tableName, selection, selectionArgs);
        } catch (SQLiteException e) {
            CLog.e(TAG, "Unable to delete: " + e.toString());
        }

        // Count of removed rows, or 0 when the delete throws.
        return deleteCount;
    }

    private String getSelectionForURI(Uri uri, String selection) {
        String selStatement = selection;
        long rowId;

        // Get rowID from Uri
        rowId = ContentUris.parseId(uri);

        // A negative id leaves the selection unchanged, so the call then applies to every row the
        // caller's selection matches.
        if (rowId >= 0) {
            // Generate query with rowID
            if (TextUtils.isEmpty(selection)) {
                selStatement = FilesTable.ID + " = " + rowId;
            } else {
                // Parenthesizing the caller's selection keeps an OR inside it from escaping the id
                // condition: "a OR b" becomes "_id = 5 AND (a OR b)".
                selStatement = FilesTable.ID + " = " + rowId + " AND (" + selection + ")";
            }
        }

        return selStatement;
    }

    /**
     * Used by insert, which has not matched the URI yet; the other operations match once and pass
     * the code to the int overload instead.
     */
    private String getTableName(Uri uri) {
        String tableName;
        int uriMatchResult = PUBLIC_URI_MATCHER.match(uri);

        CLog.i(TAG, "Uri: " + uri + " table: " + uriMatchResult);

        switch (uriMatchResult) {
            case DatabaseHelper.FILES:
            case DatabaseHelper.FILES_ID:
                // We only support one table for now
                tableName = FilesTable.FILES_TABLE_NAME;
                break;

            default:
                tableName = null;
                break;
        }

        return tableName;
    }

    private String getTableName(int uriMatchResult) {
        String tableName;

        switch (uriMatchResult) {
            case DatabaseHelper.FILES:
            case DatabaseHelper.FILES_ID:
                // We only support one table for now
                tableName = FilesTable.FILES_TABLE_NAME;
                break;

            default:
                tableName = null;
                break;
        }

        return tableName;
    }

    /**
     * The first call goes through the helper, which runs onCreate or onUpgrade as the stored
     * version needs; later calls reuse the same handle.
     */
    private SQLiteDatabase getWritableDatabase() {
        if (mWritableDatabase == null) {
            mWritableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        }

        return mWritableDatabase;
    }


}
