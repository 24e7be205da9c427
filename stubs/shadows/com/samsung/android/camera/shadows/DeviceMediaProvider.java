/*
 * Stand-in for the device's media provider (authority "media") as the camera, a system app that
 * writes its pictures by path, sees it: an image row is inserted with its file path in _data and
 * updated through its own uri. Robolectric's FakeMediaProvider plays an ordinary app under scoped
 * storage and refuses _data, so a test registers this one in its place with
 * Robolectric.setupContentProvider(DeviceMediaProvider.class, "media"). Rows are kept in an
 * in-memory table of the image columns; a column the table doesn't have fails the call, as on the
 * device.
 */
package com.samsung.android.camera.shadows;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class DeviceMediaProvider extends ContentProvider {
    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, volume_name TEXT,"
                + " title TEXT, _display_name TEXT, _size INTEGER, bucket_id TEXT, bucket_display_name TEXT,"
                + " group_id INTEGER, datetaken INTEGER, date_modified INTEGER, mime_type TEXT, width INTEGER,"
                + " height INTEGER, orientation INTEGER, is_drm INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDatabase.insertOrThrow("files", null, values));
    }

    /**
     * Only the uri's trailing id picks rows here; selection is ignored. MediaProvider honours
     * selection too, and its getType gives MIME types, not null.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDatabase.update("files", values, "_id = ?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDatabase.query("files", projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDatabase.delete("files", "_id = ?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
