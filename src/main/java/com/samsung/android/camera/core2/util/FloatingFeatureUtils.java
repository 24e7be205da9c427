/*
 * Reads boolean, integer and string feature values by tag through one SemFloatingFeature instance,
 * fetched once at class load and shared by all three getters.
 */
package com.samsung.android.camera.core2.util;

import com.samsung.android.feature.SemFloatingFeature;

public class FloatingFeatureUtils {
    private final static SemFloatingFeature sFloatingFeature = SemFloatingFeature.getInstance();

    public static boolean getFeatureBoolean(String tag) {
        return sFloatingFeature.getBoolean(tag);
    }

    public static int getFeatureInt(String tag) {
        return sFloatingFeature.getInt(tag);
    }

    public static String getFeatureString(String tag) {
        return sFloatingFeature.getString(tag);
    }
}
