/*
 * Stand-in for the device framework's floating feature store (com.samsung.android.feature),
 * which a device fills from its feature list. Here the features are read from a properties file
 * whose path the Java system property "floating.feature.file" names, so that tests and starts
 * can set them; a feature that is not there reads as false, 0 or "" (or the caller's default).
 */
package com.samsung.android.feature;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SemFloatingFeature {
    public static final String FEATURE_FILE_PROPERTY = "floating.feature.file";

    private static final SemFloatingFeature sInstance = new SemFloatingFeature();

    private SemFloatingFeature() {
    }

    public static SemFloatingFeature getInstance() {
        return sInstance;
    }

    public boolean getBoolean(String tag) {
        return Boolean.parseBoolean(getString(tag, "false").trim());
    }

    public int getInt(String tag) {
        try {
            return Integer.parseInt(getString(tag, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getString(String tag) {
        return getString(tag, "");
    }

    public String getString(String tag, String defaultValue) {
        return load().getProperty(tag, defaultValue);
    }

    private static Properties load() {
        Properties features = new Properties();
        String path = System.getProperty(FEATURE_FILE_PROPERTY);
        if (path != null) {
            try (InputStream in = new FileInputStream(path)) {
                features.load(in);
            } catch (IOException e) {
                // No readable feature file: every feature reads as its default.
            }
        }
        return features;
    }
}
