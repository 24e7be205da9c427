/*
 * Lazily built singleton that parses a floating-feature string of comma-separated entries of the
 * form name.vendor.version into FeatureInfo records keyed by name. A version such as v2_1 gives
 * major 2 and minor 1. Entries with fewer than three dot-separated parts, or with version numbers
 * that don't parse, are logged and skipped. release clears both the singleton and the map, so the
 * next getInstance builds a fresh instance, while a reference kept to the released instance must
 * not be used again because its map is set to null.
 */
package com.samsung.android.camerasdkservice.util;

import android.util.Log;

import com.samsung.android.feature.SemFloatingFeature;

import java.util.Hashtable;
import java.util.Locale;

public class VendorLibFeature {
    private static final String TAG = VendorLibFeature.class.getSimpleName();

    private static final String VENDOR_LIB_FLOAING_FEATURE =
            "SEC_FLOATING_FEATURE_CAMERA_CONFIG_VENDOR_LIB_INFO";
    public static final String HUMAN_SEGMENTATION_FEATURE = "human_segmentation";
    private static VendorLibFeature sInstance = null;
    private Hashtable<String, FeatureInfo> mFeatureInfoList;

    private VendorLibFeature() {
        mFeatureInfoList = new Hashtable<>();
        String fullFeatureStr = SemFloatingFeature.getInstance().getString(VENDOR_LIB_FLOAING_FEATURE, "");
        String[] featureArray = fullFeatureStr.split(",");
        FeatureInfo featureInfo;
        for (String feature : featureArray) {
            // Splits on a literal dot; parts after the third are ignored.
            String[] info = feature.split("\\.");
            if (info.length >= 3) {
                try {
                    String name = info[0];
                    String vendor = info[1];
                    String[] versions = info[2].split("_");
                    // Every "v" and "lite" is stripped before parsing, so "v2lite_1" gives major
                    // 2, and a missing underscore part leaves minor at 0.
                    int majorVersion = Integer.parseInt(versions[0].replace("v", "")
                            .replace("lite", ""));
                    int minorVersion = 0;
                    if (versions.length >= 2) {
                        minorVersion = Integer.parseInt(versions[1]);
                    }
                    featureInfo = new FeatureInfo(name, vendor, majorVersion, minorVersion);
                    // If a name appears twice, the later entry replaces the earlier one.
                    mFeatureInfoList.put(name, featureInfo);
                } catch (Exception e) {
                    Log.e(TAG, String.format(Locale.UK, "Parsing vendor lib feature(%s) " +
                            "is failed - %s", feature, e));
                }
            } else {
                Log.e(TAG, "invalid feature " + feature);
            }
        }
    }

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public static synchronized VendorLibFeature getInstance() {
        if (sInstance == null) {
            sInstance = new VendorLibFeature();
        }

        return sInstance;
    }

    public void release() {
        clearInstance();
        if (mFeatureInfoList != null) {
            mFeatureInfoList.clear();
        }
        mFeatureInfoList = null;
    }

    private static synchronized void clearInstance() {
        sInstance = null;
    }

    /**
     * Returns null for a name that was not parsed.
     */
    public FeatureInfo getFeatureInfo(String featureName) {
        return mFeatureInfoList.get(featureName);
    }

    public boolean isAvailableFeature(String featureName) {
        return mFeatureInfoList.containsKey(featureName);
    }

    public static class FeatureInfo {
        public final String name;
        public final String vendor;
        public final int majorVersion;
        public final int minorVersion;

        public FeatureInfo(String name, String vendor, int majorVersion, int minorVersion) {
            this.name = name;
            this.vendor = vendor;
            this.majorVersion = majorVersion;
            this.minorVersion = minorVersion;
        }
    }
}
