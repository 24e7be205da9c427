/*
 * Finds the first mounted SD card volume through reflection on StorageManager and the VolumeInfo
 * and DiskInfo classes. It keeps the volume's path, internal path and lower-cased filesystem UUID
 * in static fields shared by all instances. The static initializer resolves the methods once.
 * refreshSDCardStorageVolumeInfo, called on an instance, fills the fields; the static getters, the
 * path rewriting and SDCardStorageAwareFile read them afterwards. The refresh and every static
 * reader hold the class lock, so a reader never sees a refresh half done.
 */
package com.samsung.android.camera.core2.processor.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.samsung.android.camera.core2.util.CLog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

public class SDCardStorageVolumeManager {
    private final StorageManager mStorageManager;

    private static final Path ROOT_DATA_DIRECTORY_PATH = Paths.get("/data");
    private static final CLog.Tag TAG = new CLog.Tag(SDCardStorageVolumeManager.class.getSimpleName());

    /**
     * Reflection handles resolved in the static block; they stay null if resolution fails.
     */
    private static Method GetVolumesMethod = null;
    private static Method GetStateMethod = null;
    private static Method GetEnvironmentForStateMethod = null;
    private static Method GetDiskMethod = null;
    private static Method GetPathMethod = null;
    private static Method GetInternalPathMethod = null;
    private static Method GetFsUuidMethod = null;
    private static Method IsSdMethod = null;
    /**
     * True only if every lookup in the static block succeeded; one missing method makes every
     * refresh return early.
     */
    private static boolean IsMethodsLoaded = false;

    static {
        try {
            GetVolumesMethod = StorageManager.class.getMethod("getVolumes");

            Class VolumeInfoClass = Class.forName("android.os.storage.VolumeInfo");
            GetStateMethod = VolumeInfoClass.getMethod("getState");
            GetEnvironmentForStateMethod = VolumeInfoClass.getMethod("getEnvironmentForState", int.class);
            GetDiskMethod = VolumeInfoClass.getMethod("getDisk");
            GetPathMethod = VolumeInfoClass.getMethod("getPath");
            GetInternalPathMethod = VolumeInfoClass.getMethod("getInternalPath");
            GetFsUuidMethod = VolumeInfoClass.getMethod("getFsUuid");

            Class DiskInfoClass = Class.forName("android.os.storage.DiskInfo");
            IsSdMethod = DiskInfoClass.getMethod("isSd");

            IsMethodsLoaded = true;
        } catch (Exception e) {
            PLog.e(TAG, "can't load methods for sd card storage volume info : " + e);
        }
    }

    /**
     * Each instance holds its own StorageManager, but the values a refresh finds go into the
     * shared static fields.
     */
    public SDCardStorageVolumeManager(Context context) {
        mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    }

    private static String mSdCardStorageVolumePath;
    private static String mSdCardStorageVolumeInternalPath;
    private static String mSdCardStorageVolumeFsUuid;

    public static synchronized String getSdCardStorageVolumePath() {
        return mSdCardStorageVolumePath;
    }

    public static synchronized String getSdCardStorageVolumeInternalPath() {
        return mSdCardStorageVolumeInternalPath;
    }

    public static synchronized String getSdCardStorageVolumeFsUuid() {
        return mSdCardStorageVolumeFsUuid;
    }

    /**
     * All three values must be present; a volume with a path but no UUID counts as not loaded.
     */
    public static synchronized boolean isSdCardStorageVolumeInfoLoaded() {
        return mSdCardStorageVolumePath != null && mSdCardStorageVolumeInternalPath != null && mSdCardStorageVolumeFsUuid != null;
    }

    public void refreshSDCardStorageVolumeInfo() {
        synchronized (SDCardStorageVolumeManager.class) {
        // Clearing first means no value from an earlier refresh survives. A later failure can
        // leave only some fields set, and isSdCardStorageVolumeInfoLoaded then reports not loaded.
        mSdCardStorageVolumePath = null;
        mSdCardStorageVolumeInternalPath = null;
        mSdCardStorageVolumeFsUuid = null;

        if (!IsMethodsLoaded) {
            PLog.e(TAG, "refreshSDCardStorageVolumeInfo is failed : reflection methods are not loaded");
            return;
        }

        try {
            for (Object volume : ((List<Object>) GetVolumesMethod.invoke(mStorageManager))) {
                // getEnvironmentForState turns the volume's numeric state into an Environment
                // string, which is compared with MEDIA_MOUNTED so that only mounted volumes pass.
                Object VOLUME_STATE_MOUNTED_ENVIRONMENT = GetEnvironmentForStateMethod.invoke(volume, GetStateMethod.invoke(volume));
                if (!Environment.MEDIA_MOUNTED.equals(VOLUME_STATE_MOUNTED_ENVIRONMENT)) {
                    continue;
                }

                Object DISK_INFO = GetDiskMethod.invoke(volume);
                // Volumes with no disk, or whose disk is not an SD card, are skipped.
                if (DISK_INFO == null || !(boolean) IsSdMethod.invoke(DISK_INFO)) {
                    continue;
                }

                File path = (File) GetPathMethod.invoke(volume);
                // The first mounted SD volume ends the loop even if its path, internal path or
                // UUID is null; no later SD volume is examined.
                if (path == null) {
                    break;
                }
                mSdCardStorageVolumePath = path.getAbsolutePath();

                File internalPath = (File) GetInternalPathMethod.invoke(volume);
                if (internalPath == null) {
                    break;
                }
                mSdCardStorageVolumeInternalPath = internalPath.getAbsolutePath();

                String fsUuid = (String) GetFsUuidMethod.invoke(volume);
                if (fsUuid != null) {
                    // Locale.UK keeps lower-casing independent of the device locale.
                    mSdCardStorageVolumeFsUuid = fsUuid.toLowerCase(Locale.UK);
                }
                break;
            }
        } catch (Exception e) {
            PLog.e(TAG, "refreshSDCardStorageVolumeInfo is failed : " + e);
            return;
        }

        // Logs only when at least one value was found.
        if (mSdCardStorageVolumePath != null || mSdCardStorageVolumeInternalPath != null || mSdCardStorageVolumeFsUuid != null) {
            PLog.i(TAG, "refreshSDCardStorageVolumeInfo - SdCardStorageVolumePath %s, SdCardStorageVolumeInternalPath %s, SdCardStorageVolumeFsUuid %s",
                    mSdCardStorageVolumePath, mSdCardStorageVolumeInternalPath, mSdCardStorageVolumeFsUuid);
        }
        }
    }

    private static synchronized boolean isSDCardStoragePath(Path path) {
        // Path.startsWith with a String compares whole name elements, so /data/x matches the /data
        // root but /database does not. A path outside both the external storage directory and
        // /data counts as SD storage even when no volume info is loaded.
        return mSdCardStorageVolumePath != null && path.startsWith(mSdCardStorageVolumePath) ||
                mSdCardStorageVolumeInternalPath != null && path.startsWith(mSdCardStorageVolumeInternalPath) ||
                !(path.startsWith(Environment.getExternalStorageDirectory().toPath()) || path.startsWith(ROOT_DATA_DIRECTORY_PATH));
    }

    /**
     * Maps a path under the internal SD path to the public one. For example, with internal path
     * /a/int and public path /b/pub, /a/int/DCIM/x.jpg becomes /b/pub/DCIM/x.jpg. Returns null for
     * a null path or when the volume info is not loaded, and the unchanged string for paths
     * elsewhere.
     */
    public static synchronized String replacedReadableSDCardStoragePathString(Path sdStoragePath) {
        if (sdStoragePath == null) {
            return null;
        }

        if (!isSdCardStorageVolumeInfoLoaded()) {
            PLog.e(TAG, "replacedSDStoragePathString is failed for %s : sd card storage volume info isn't loaded", sdStoragePath);
            return null;
        }

        String road = getSdCardStorageVolumePath();
        String marker = getSdCardStorageVolumeInternalPath();
        if (sdStoragePath.startsWith(marker)) {
            // String.replace swaps every occurrence of the internal path text, not only the
            // leading one.
            return sdStoragePath.toString().replace(marker, road);
        }

        return sdStoragePath.toString();
    }

    /**
     * Bundles a file with its Path and an SD flag worked out once at construction; a later refresh
     * does not change the flag.
     */
    public static class SDCardStorageAwareFile {
        public final File file;
        public final Path path;
        public final boolean isSDCardStorageFile;

        public SDCardStorageAwareFile(File file) {
            this.file = file;
            this.path = file.toPath();
            this.isSDCardStorageFile = isSDCardStoragePath(file.toPath());
        }
    }
}
