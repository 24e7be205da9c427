/*
 * Names the files table's columns and builds the CREATE statement that DatabaseHelper runs on
 * first open and on upgrade. The provider uses ID to narrow a selection to one row.
 */
package com.samsung.android.camera.core2.database.tables;

/**
 * This class defines columns used by files table
 * @see com.samsung.android.camera.core2.database.DatabaseHelper
 */
public class FilesTable {
    /**
     * Declared INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns rising ids that are not
     * reused. These are the ids the provider appends to insert URIs and reads back from files/#
     * URIs.
     */
    public static final String ID = "_id";
    public static final String MEDIA_ID = "media_id";
    public static final String SEC_MEDIA_ID = "sec_media_id";
    public static final String DATA = "_data";
    public static final String VOLUME_NAME = "volume_name";
    public static final String TITLE = "title";
    public static final String DISPLAY_NAME = "_display_name";
    public static final String BUCKET_ID = "bucket_id";
    public static final String BUCKET_DISPLAY_NAME = "bucket_display_name";
    public static final String GROUP_ID = "group_id";
    public static final String SIZE = "_size";
    public static final String DATETIME = "datetime";
    public static final String DATETAKEN = "datetaken";
    public static final String DATE_MODIFIED = "date_modified";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ORIENTATION = "orientation";
    public static final String MEDIA_TYPE = "media_type";
    public static final String SEF_FILE_TYPE = "sef_file_type";
    public static final String MIME_TYPE = "mime_type";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String IS_DRM = "is_drm";

    /**
     * CORE2_FILES_TABLE_URI appends this name, while the provider's matcher uses the literal
     * "files", so URIs and the table line up only while this stays "files".
     */
    public static final String FILES_TABLE_NAME = "files";
    /**
     * IF NOT EXISTS makes the statement do nothing when the table is already there. When an insert
     * omits them, orientation defaults to 0 and sef_file_type to -1, and the other columns default
     * to NULL.
     */
    public static final String FILES_TABLE_FORMAT =
            "CREATE TABLE IF NOT EXISTS " + FILES_TABLE_NAME + "(" +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    MEDIA_ID + " INTEGER," +
                    SEC_MEDIA_ID + " INTEGER," +
                    DATA + " TEXT," +
                    VOLUME_NAME + " TEXT," +
                    TITLE + " TEXT," +
                    DISPLAY_NAME + " TEXT," +
                    BUCKET_ID + " TEXT," +
                    BUCKET_DISPLAY_NAME + " TEXT," +
                    GROUP_ID + " INTEGER," +
                    SIZE + " INTEGER," +
                    DATETIME + " INTEGER," +
                    DATETAKEN + " INTEGER," +
                    DATE_MODIFIED + " INTEGER," +
                    LATITUDE + " DOUBLE," +
                    LONGITUDE + " DOUBLE," +
                    ORIENTATION + " INTEGER DEFAULT 0," +
                    MEDIA_TYPE + " INTEGER," +
                    SEF_FILE_TYPE + " INTEGER DEFAULT -1," +
                    MIME_TYPE + " TEXT," +
                    WIDTH + " INTEGER," +
                    HEIGHT + " INTEGER," +
                    IS_DRM + " INTEGER" +
                    "  )";
}
