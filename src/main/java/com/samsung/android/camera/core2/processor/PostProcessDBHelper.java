/*
 * Static helpers that turn a captured picture into MediaStore column values and push them through
 * the content resolver. createContentValues first calls setContentFileValues for the name, path,
 * volume and bucket columns, then adds time, size, orientation and location, and for non-draft
 * images writes extra tags into the picture file and picks a SEF type column from the tags the
 * file holds. The resulting ContentValues feed insertToDB or updateToDB, and sendIntentToGallery
 * reads the same map back to fill its broadcast extras. Each resolver call catches its own
 * exceptions and reports failure as null or false instead of throwing.
 */
package com.samsung.android.camera.core2.processor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureResult;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.database.DatabaseHelper;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.processor.util.DBLog;
import com.samsung.android.camera.core2.processor.util.PLog;
import com.samsung.android.camera.core2.processor.util.SDCardStorageVolumeManager;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.SEFInterface;
import com.samsung.android.media.SemExtendedFormat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Holds no instance state; every member is static.
 */
public class PostProcessDBHelper {

    private static final CLog.Tag TAG = new CLog.Tag(PostProcessDBHelper.class.getSimpleName());

    private static final String ACTION_UPDATE_GALLERY = "android.intent.action.POSTPROCESS_COMPLETE";
    private static final String MEDIA_COLUMN_DATA = "_data";
    private static final String MEDIA_COLUMN_LATITUDE = "latitude";
    private static final String MEDIA_COLUMN_LONGITUDE = "longitude";
    private static final String DB_SEF_TYPE = "sef_file_type";
    /**
     * Written as a string into the SEF type column for draft images; clearExpiredData's where
     * clause leaves out rows with this same value.
     */
    private static final String PPP_SEF_FILE_TYPE = "2928";

    /**
     * Compared with Build.VERSION.SDK_INT: below API level 30 the code writes the -1 SEF type and
     * the group_id column, and from 30 on it drops the SEF type key from non-draft values.
     */
    private static final int R_OS_VERSION = 30;

    /**
     * 90 days in milliseconds: 90 × 24 × 60 × 60 × 1000 = 7,776,000,000, which exceeds the int
     * range, so the 90L literal keeps the product in long arithmetic.
     */
    private static final long CORE2_EXPIRATION_PERIOD = 90L * 24 * 60 * 60 * 1000; // ms

    /**
     * SEF data types that createContentValues looks for in the file to choose the SEF type column;
     * the dual-shot ones are tested in the order DUAL_SHOT_INFO, DUAL_SHOT_ZOOMINOUT,
     * DUAL_SHOT_ONLY, DUAL_SHOT_BOKEH_INFO and the first one present wins.
     */
    private static final int SINGLE_SHOT_BOKEH_INFO = 2880;
    private static final int DUAL_SHOT_INFO = 2736;
    private static final int DUAL_SHOT_ZOOMINOUT = 2752;
    private static final int DUAL_SHOT_ONLY = 2768;
    private static final int DUAL_SHOT_BOKEH_INFO = 2784;

    /**
     * Used both as the SEF type column value and as the data type of the tag added for the
     * front-cam selfie shooting mode.
     */
    private static final int FRONT_CAM_SELFIE_INFO = 2320;


    /**
     * Names and size come from destFile, while the volume and bucket columns come from
     * resultFile's location, so the two files may differ. Missing SD card data leaves the affected
     * column out and logs an error rather than failing.
     */
    public static void setContentFileValues(@NonNull ContentValues values,
            @NonNull SDCardStorageVolumeManager.SDCardStorageAwareFile destFile,
            @NonNull SDCardStorageVolumeManager.SDCardStorageAwareFile resultFile,
            boolean isDraftImage) {

        // write file info
        values.put(MediaStore.MediaColumns.TITLE, FileUtils.getFileName(destFile.path));
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, destFile.file.getName());
        // This size is taken before createContentValues appends SEF tags; that method writes the
        // same _size key again at its end, overwriting this value.
        values.put(MediaStore.MediaColumns.SIZE, destFile.file.length());
        if (destFile.isSDCardStorageFile) {
            // SD card paths are rewritten to the readable form stored in the media database; a
            // null result leaves _data unset.
            String mediaDBFilePath = SDCardStorageVolumeManager
                    .replacedReadableSDCardStoragePathString(destFile.path);
            if (mediaDBFilePath != null) {
                values.put(MEDIA_COLUMN_DATA, mediaDBFilePath);
            } else {
                PLog.e(TAG, "can't add \"DATA\" to ContentValue for %s : mediaDBFilePath is null",
                        destFile.file);
            }
        } else {
            String mediaDBFilePath = destFile.path.toString();
            values.put(MEDIA_COLUMN_DATA, mediaDBFilePath);
        }

        // Write sef file type
        if (isDraftImage) {
            // Drafts get the string type value and IS_DRM 1; clearExpiredData skips rows whose
            // type equals this value.
            values.put(DB_SEF_TYPE, PPP_SEF_FILE_TYPE);
            values.put(MediaStore.Images.ImageColumns.IS_DRM, 1);
        } else {
            if (Build.VERSION.SDK_INT < R_OS_VERSION) {
                // On older releases non-draft rows start with -1; createContentValues may
                // overwrite it with a detected SEF type.
                values.put(DB_SEF_TYPE, -1);
            }
            values.put(MediaStore.Images.ImageColumns.IS_DRM, 0);
        }

        if (Build.VERSION.SDK_INT < R_OS_VERSION) {
            // write group ID from the lower case path without extension
            String lowerCasePath = resultFile.path.toString().toLowerCase(Locale.US);
            // Cuts at the first '.' anywhere in the lowercased path, e.g. /storage/dcim/img_01.jpg
            // gives /storage/dcim/img_01, whose String hashCode becomes group_id, so files
            // differing only in extension or letter case share a group. No dot (-1) or a dot at
            // index 0 skips the column.
            int groupIdIndex = lowerCasePath.indexOf('.');
            if (groupIdIndex > 0) {
                String groupKey = lowerCasePath.substring(0, groupIdIndex);
                int groupID = groupKey.hashCode();
                values.put("group_id", groupID);
            } else {
                PLog.e(TAG, "can't add \"group_id\" to ContentValue for %s : path is invalid",
                        resultFile.path);
            }
        }
        // write volume name
        if (resultFile.isSDCardStorageFile) {
            // The FS UUID is only used once the volume manager has loaded the SD card info;
            // otherwise volume_name is left out.
            if (SDCardStorageVolumeManager.isSdCardStorageVolumeInfoLoaded()) {
                String sdCardStorageVolumeFsUuid = SDCardStorageVolumeManager
                        .getSdCardStorageVolumeFsUuid();
                values.put(MediaStore.Files.FileColumns.VOLUME_NAME, sdCardStorageVolumeFsUuid);
            } else {
                PLog.e(TAG, "can't add \"volume_name\" to ContentValue for %s : "
                                + "sd card storage volume info isn't loaded", resultFile.path);
            }
        } else {
            values.put(MediaStore.Files.FileColumns.VOLUME_NAME,
                    MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }

        // write bucket info
        Path resultFileDirectoryPath = resultFile.path.getParent();
        String mediaDBDirectoryPath;
        if (resultFile.isSDCardStorageFile) {
            mediaDBDirectoryPath = SDCardStorageVolumeManager
                    .replacedReadableSDCardStoragePathString(resultFileDirectoryPath);
        } else {
            mediaDBDirectoryPath = resultFileDirectoryPath.toString();
        }
        if (mediaDBDirectoryPath != null) {
            // The bucket ID is the String hashCode of the lowercased directory path as stored in
            // the database, so the same folder gives the same ID whatever its letter case.
            int bucketID = mediaDBDirectoryPath.toLowerCase(Locale.US).hashCode();
            values.put(MediaStore.Images.ImageColumns.BUCKET_ID, bucketID);
            // The display name is the last element of the original directory path, not of the
            // rewritten SD card path.
            String dirName = resultFileDirectoryPath.getFileName().toString();
            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    dirName);
        } else {
            PLog.e(TAG, "can't add \"BUCKET_ID\" and \"BUCKET_DISPLAY_NAME\" to ContentValue for"
                            + " %s : mediaDBDirectoryPath is null",
                    resultFile.path);
        }
    }

    /**
     * Strips keys that createContentValues may add (datetime, media type, SEF type, latitude,
     * longitude); removing a key that is absent does nothing, so the map need not contain all of
     * them.
     */
    public static void removeSamsungCameraValue(ContentValues contentValues) {
        contentValues.remove("datetime");
        contentValues.remove(MediaStore.Files.FileColumns.MEDIA_TYPE);
        contentValues.remove(DB_SEF_TYPE);
        contentValues.remove(MEDIA_COLUMN_LATITUDE);
        contentValues.remove(MEDIA_COLUMN_LONGITUDE);
    }

    /**
     * For non-draft JPEG or format -1 pictures this also changes destFile on disk by inserting SEF
     * tags, so it must run after the picture is written. overwriteSize, when given, replaces the
     * picture size for the width and height columns only.
     */
    @Nullable
    public static ContentValues createContentValues(@NonNull Context context,
            @NonNull SDCardStorageVolumeManager.SDCardStorageAwareFile destFile,
            @NonNull ImageInfo pictureInfo,
            @Nullable CamCapability camCapability,
            @NonNull SDCardStorageVolumeManager.SDCardStorageAwareFile resultFile,
            boolean isDraftImage, @Nullable Size overwriteSize, int processedOption) {

        // create the content values for MediaStore
        ContentValues values = new ContentValues();

        // write media store info for file
        setContentFileValues(values, destFile, resultFile, isDraftImage);

        // Write date info
        long deltaTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        // The capture timestamp is treated as nanoseconds on the elapsed-realtime clock: dividing
        // by 10^6 gives milliseconds, and adding the wall-clock minus elapsed offset turns it into
        // epoch time. For example 5,000,000,000 ns with an offset of D ms gives 5000 + D ms.
        long timeTaken = pictureInfo.getTimestamp() / (1000 * 1000) + deltaTime;        // unit:msec
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, timeTaken);
        if (isDraftImage) {
            values.put("datetime", timeTaken);
        }
        // DATE_MODIFIED is in seconds, so integer division drops the remainder, e.g. 12,345 ms
        // becomes 12.
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, timeTaken / 1000);    // unit:sec

        // Write image info
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE,
                SEFInterface.getMimeType(pictureInfo.getFormat()));

        int value = (overwriteSize != null) ? overwriteSize.getWidth()
                : pictureInfo.getSize().getWidth();
        values.put(MediaStore.Images.ImageColumns.WIDTH, value);

        value = (overwriteSize != null) ? overwriteSize.getHeight()
                : pictureInfo.getSize().getHeight();
        values.put(MediaStore.Images.ImageColumns.HEIGHT, value);

        values.put(MediaStore.Images.ImageColumns.ORIENTATION,
                SemCaptureResult.get(pictureInfo.getCaptureResult(), CaptureResult.JPEG_ORIENTATION));

        // Stored as the string form of the image media-type constant; removeSamsungCameraValue
        // removes this key again.
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE,
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));

        CaptureResult result = pictureInfo.getCaptureResult();

        if (!isDraftImage) {
            switch (pictureInfo.getFormat()) {
                // Format -1 is handled the same way as JPEG.
                case -1:                         // falls through
                case ImageFormat.JPEG:

                    // write UTC time to SEF
                    timeTaken = pictureInfo.getTimestamp() / (1000 * 1000) + deltaTime;        // unit:msec
                    // Recomputes the same epoch milliseconds as DATE_TAKEN and stores them in the
                    // file as a UTC time tag.
                    SEFInterface.insertUTCToSEF(destFile.file, timeTaken);

                    //  write MCC(Mobile Country Code) to SEF
                    SEFInterface.insertMobileCountryCodeDataToSEF(context, destFile.file);

                    //get sensor name
                    String sensorName = "UNKNOWN";
                    if (null != camCapability) {
                        // The sensor name lookup prefers the physical camera ID reported in the
                        // capture result and falls back to the capability's camera ID; a missing
                        // capability or an unknown name leaves "UNKNOWN".
                        String physicalId = Optional.ofNullable(
                                SemCaptureResult.get(result, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID))
                                .orElse(camCapability.getCameraId());
                        sensorName = Optional.ofNullable(
                                camCapability.getSamsungSensorInfoSensorName(physicalId))
                                .orElse("UNKNOWN");
                    }

                    // set ultra wide lens tag info
                    SEFInterface.insertUltraLensWideDataToSEF(destFile.file, pictureInfo.getCaptureResult(),
                            sensorName, processedOption);

                    break;
                default:
                    break;
            }

            // insert a FRONTCAM_SELFIE_INFO tag to target if it was taken by front cam selfie
            if (Objects.equals(SemCaptureResult.get(
                    pictureInfo.getCaptureResult(), SemCaptureResult.CONTROL_SHOOTING_MODE),
                    2)) {
                values.put(DB_SEF_TYPE, FRONT_CAM_SELFIE_INFO);
                String name = "Front_Cam_Selfie_Info";
                SEFInterface.addData(destFile.file, name, name.getBytes(Charset.defaultCharset()),
                        FRONT_CAM_SELFIE_INFO);
            }

            // SEF types for dual shot modes, single bokeh or dual bokeh
            int dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(
                    result, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);
            // Later puts replace earlier ones, so a bokeh type found here overrides the selfie
            // type set above. An invalid file or no matching tag keeps the previous value, and
            // absent extra info counts as 0.
            try {
                if (PublicMetadata.getDsExtraInfoNeedDualBokeh(dsExtraInfo)) {
                    if (SemExtendedFormat.isValidFile(destFile.file)) {
                        if (SemExtendedFormat.hasData(destFile.file, DUAL_SHOT_INFO)) {
                            values.put(DB_SEF_TYPE, DUAL_SHOT_INFO);
                        } else if (SemExtendedFormat.hasData(destFile.file,
                                DUAL_SHOT_ZOOMINOUT)) {
                            values.put(DB_SEF_TYPE, DUAL_SHOT_ZOOMINOUT);
                        } else if (SemExtendedFormat.hasData(destFile.file,
                                DUAL_SHOT_ONLY)) {
                            values.put(DB_SEF_TYPE, DUAL_SHOT_ONLY);
                        } else if (SemExtendedFormat.hasData(destFile.file,
                                DUAL_SHOT_BOKEH_INFO)) {
                            values.put(DB_SEF_TYPE, DUAL_SHOT_BOKEH_INFO);
                        }
                    }
                } else if (PublicMetadata.getDsExtraInfoNeedSingleBokeh(dsExtraInfo)) {
                    if (SemExtendedFormat.isValidFile(destFile.file) && SemExtendedFormat.hasData(
                            destFile.file, SINGLE_SHOT_BOKEH_INFO)) {
                        values.put(DB_SEF_TYPE, SINGLE_SHOT_BOKEH_INFO);
                    }
                }
            } catch (IOException io) {
                // An I/O error while checking tags is only logged; the values built so far are
                // still returned.
                PLog.e(TAG, "createContentValues is failed : " + io);
            }

            if (Build.VERSION.SDK_INT >= R_OS_VERSION) {
                // From API level 30 the SEF type key is dropped from non-draft values, though the
                // tags already written into the file stay.
                values.remove(DB_SEF_TYPE);
            }
        }

        // Latitude and longitude are written only when the capture result carries a GPS location.
        Location location = result.get(CaptureResult.JPEG_GPS_LOCATION);
        if (location != null) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
        }

        // Read again because the SEF insertions above can grow the file; ImageColumns.SIZE and
        // MediaColumns.SIZE name the same column, so this replaces the size setContentFileValues
        // stored.
        long fileSize = destFile.file.length();
        values.put(MediaStore.Images.ImageColumns.SIZE, fileSize);

        return values;
    }

    /**
     * Returns the new row's URI; null means the provider returned none or threw, and both cases
     * are only logged.
     */
    @Nullable
    public static Uri insertToDB(@NonNull Context context, @NonNull Uri fileUri,
            @NonNull ContentValues values) {
        DBLog.i(TAG, DBLog.QueryType.INSERT, fileUri, " Start: " + System.currentTimeMillis());
        Uri resultUri = null;
        try {
            resultUri = context.getContentResolver().insert(fileUri, values);
            if (resultUri == null) {
                PLog.i(TAG, "insertToDB is failed : result uri is null");
            }
        } catch (Exception e) {
            PLog.e(TAG, "insertToDB is failed : " + e);
        }
        DBLog.i(TAG, DBLog.QueryType.INSERT, resultUri, " End: " + System.currentTimeMillis());
        return resultUri;
    }

    /**
     * Returns true only when the provider reports at least one deleted row; exceptions are logged
     * and give false.
     */
    public static boolean deleteToDB(@NonNull Context context, @NonNull Uri fileUri) {
        DBLog.i(TAG, DBLog.QueryType.DELETE, fileUri, " Start: " + System.currentTimeMillis());
        int ret = 0;
        boolean result = false;
        try {
            ret = context.getContentResolver().delete(fileUri, null, null);
            if (ret < 1) {
                PLog.e(TAG, "deleteToDB is failed : can't delete DB, uri %s, ret %d",
                        fileUri, ret);
            }
        } catch (Exception e) {
            PLog.e(TAG, "deleteToDB is failed : " + e);
        }
        DBLog.i(TAG, DBLog.QueryType.DELETE, fileUri,
                " End: " + System.currentTimeMillis() + " Count: " + ret);
        if (ret > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Returns true only for one or more updated rows. The end log prints the SEF type from values,
     * shown as null when the key is absent.
     */
    public static boolean updateToDB(@NonNull Context context, @NonNull Uri fileUri,
            @NonNull ContentValues values) {
        DBLog.i(TAG, DBLog.QueryType.UPDATE, fileUri, " Start: " + System.currentTimeMillis());
        int ret = 0;
        boolean result = false;
        try {
            ret = context.getContentResolver().update(fileUri, values, null, null);
            if (ret < 1) {
                PLog.e(TAG, "updateToDB is failed : can't update DB, uri %s, ret %d",
                        fileUri, ret);
            }
        } catch (Exception e) {
            PLog.e(TAG, "updateToDB is failed : " + e);
        }
        DBLog.i(TAG, DBLog.QueryType.UPDATE, fileUri,
                " End: " + System.currentTimeMillis() + " SEF: "
                        + values.getAsInteger(DB_SEF_TYPE)
                        + " Count: " + ret);
        if (ret > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Reads the _data column of the first row at fileUri; the result is null when the cursor is
     * null or empty or the query throws, and try-with-resources closes the cursor on every path.
     */
    @Nullable
    public static Path getDataPathFromDB(@NonNull Context context, @NonNull Uri fileUri) {
        Path path = null;
        try (Cursor cursor = context.getContentResolver().query(fileUri, new String[]{
                MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                path = Paths.get(cursor.getString(0));
            }
        } catch (Exception e) {
            PLog.e(TAG, "getDataPathFromDB is failed : " + e);
        }
        return path;
    }

    /**
     * values must hold _data as a String, or nothing is sent. Optional extras are added only when
     * their values are numbers, and a Number goes through the Serializable overload of putExtra.
     */
    public static void sendIntentToGallery(
            @NonNull Context appContext,
            @NonNull Uri fileUri,
            @Nullable Uri core2FileUri,
            ContentValues values) {

        Object dataPathObj = values.get(MediaStore.MediaColumns.DATA);
        if (!(dataPathObj instanceof String dataPath)) {
            PLog.e(TAG, "sendIntentToGallery is failed : dataPath is null");
            return;
        }
        File dataFile = new File(dataPath);
        Intent updateGallery = new Intent(ACTION_UPDATE_GALLERY);
        if (core2FileUri != null) {
            // parseId reads the trailing numeric path segment of the URI as the row ID.
            long core2FileID = ContentUris.parseId(core2FileUri);
            updateGallery.putExtra("core2Id", core2FileID);
        }
        updateGallery.putExtra("uri", fileUri);
        updateGallery.putExtra("fileId", ContentUris.parseId(fileUri));
        updateGallery.putExtra("filePath", dataFile.getAbsolutePath());
        // The length is read from the file at send time, not from the size stored in values.
        updateGallery.putExtra("fileSize", dataFile.length());
        updateGallery.putExtra("mimeType", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));

        Object modifyTimeObj = values.get(MediaStore.MediaColumns.DATE_MODIFIED);
        if (modifyTimeObj instanceof Number modifyTime) {
            updateGallery.putExtra("modifyTime", modifyTime);
        }

        Object sefTypeObj = values.get(DB_SEF_TYPE);
        // Only a numeric SEF type passes; the string value set for drafts fails this test, so
        // drafts get no sefType or sefSubType extras.
        if (sefTypeObj instanceof Number sefType) {
            updateGallery.putExtra("sefType", sefType);
            updateGallery.putExtra("sefSubType", 0);
        }

        Object widthObj = values.get(MediaStore.MediaColumns.WIDTH);
        if (widthObj instanceof Number width) {
            updateGallery.putExtra("width", width);
        }

        Object heightObj = values.get(MediaStore.MediaColumns.HEIGHT);
        if (heightObj instanceof Number height) {
            updateGallery.putExtra("height", height);
        }

        appContext.sendBroadcast(updateGallery);
        PLog.i(TAG, "sendIntentToGallery done");
    }

    public static void sendNotification(@NonNull Context context, @NonNull Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        // The null observer means no registered observer is excluded from the change notice.
        contentResolver.notifyChange(uri, null);
        PLog.i(TAG, "sendNotifyToGallery is done: " + uri);
    }

    /**
     * Deletes rows from the core2 files table whose datetime is older than now minus 90 days and
     * whose SEF type is not the draft value. Under SQL rules a null sef_file_type or datetime
     * makes the comparison null, so such rows are not deleted. Only SQLiteException is caught;
     * other exceptions reach the caller.
     */
    public static void clearExpiredData(@NonNull Context context) {
        long expirationTimeStamp = System.currentTimeMillis() - CORE2_EXPIRATION_PERIOD;
        int deleteCount = 0;
        String whereClause = "sef_file_type != 2928 AND datetime < ? ";
        String[] whereClauseParams = {Long.toString(expirationTimeStamp)};

        try {
            deleteCount = context.getContentResolver()
                    .delete(DatabaseHelper.CORE2_FILES_TABLE_URI, whereClause, whereClauseParams);
        } catch (SQLiteException e) {
            PLog.e(TAG, "clearExpiredData - Unable to delete: "
                    + e.toString());
        }
        PLog.i(TAG, "clearExpiredData - delete count: " + deleteCount);
    }
}
