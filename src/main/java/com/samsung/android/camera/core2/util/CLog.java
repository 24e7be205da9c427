/*
 * Wraps android.util.Log with a length-limited tag type and printf-style overloads formatted in
 * Locale.UK. Error, warning and info messages always go to Log. Debug and verbose ones first read
 * the log.tag.SAMSUNG_CAMERA system property on each call and are dropped below the level it
 * names.
 */
package com.samsung.android.camera.core2.util;

import android.os.SemSystemProperties;
import android.util.Log;

import java.util.Locale;

public class CLog {

    private static final Tag TAG = new Tag("CLog");

    public static final Tag PERFORMANCE_TAG = new Tag("CameraPerformance");

    public final static class Tag {
        /**
         * Longer tags are warned about and cut to their first 23 characters.
         */
        private final static int MAX_TAG_LEN = 23;
        final String mValue;

        public Tag(String tag) {
            if (tag.length() > MAX_TAG_LEN) {
                // This warning uses the CLog tag, which is short enough not to come back through
                // this branch.
                CLog.w(TAG, "Tag(%s)'s length(%d) is longer than limit(%d).", tag, tag.length(), MAX_TAG_LEN);
                tag = tag.substring(0, MAX_TAG_LEN);
            }
            mValue = tag;
        }

        public String toString() {
            return mValue;
        }
    }

    /**
     * Only the first character counts, so "INFO" and "I" both give Log.INFO; null, empty or an
     * unknown letter falls back to Log.DEBUG.
     */
    public static int toLevel(String ret) {
        int level = Log.DEBUG;
        if (ret == null || ret.length() <= 0) {
            return level;
        }
        switch (ret.charAt(0)) {
            case 'S':
                level = -1; // silent: a negative level makes nothing loggable
                break;
            case 'V':
                level = Log.VERBOSE;
                break;
            case 'D':
                level = Log.DEBUG;
                break;
            case 'I':
                level = Log.INFO;
                break;
            case 'W':
                level = Log.WARN;
                break;
            case 'E':
                level = Log.ERROR;
                break;
            default:
                break;
        }
        return level;
    }

    public static boolean isCLoggable(int level) {
        String ret = SemSystemProperties.get("log.tag.SAMSUNG_CAMERA");
        int minLevel = toLevel(ret);
        // Example: property "W" gives Log.WARN (5), so a DEBUG (3) call fails; "S" gives -1, which
        // fails the non-negative test for every level.
        if (0 <= minLevel && level >= minLevel) {
            return true;
        }
        return false;
    }

    public static void e(Tag tag, String msg) {
        Log.e(tag.toString(), msg);
    }

    public static void e(Tag tag, String msg, Throwable tr) {
        Log.e(tag.toString(), msg, tr);
    }

    public static void e(Tag tag, String format, Object... args) {
        Log.e(tag.toString(), String.format(Locale.UK, format, args));
    }

    public static void w(Tag tag, String msg) {
        Log.w(tag.toString(), msg);
    }

    public static void w(Tag tag, String msg, Throwable tr) {
        Log.w(tag.toString(), msg, tr);
    }

    public static void w(Tag tag, String format, Object... args) {
        Log.w(tag.toString(), String.format(Locale.UK, format, args));
    }

    public static void i(Tag tag, String msg) {
        Log.i(tag.toString(), msg);
    }

    public static void i(Tag tag, String msg, Throwable tr) {
        Log.i(tag.toString(), msg, tr);
    }

    public static void i(Tag tag, String format, Object... args) {
        Log.i(tag.toString(), String.format(Locale.UK, format, args));
    }

    /**
     * Unlike e, w and i, the d and v overloads check isCLoggable first, which reads the system
     * property each time.
     */
    public static void d(Tag tag, String msg) {
        if (isCLoggable(Log.DEBUG)) {
            Log.d(tag.toString(), msg);
        }
    }

    public static void d(Tag tag, String msg, Throwable tr) {
        if (isCLoggable(Log.DEBUG)) {
            Log.d(tag.toString(), msg, tr);
        }
    }

    /**
     * With the property unset the level is DEBUG, so this logs while v calls do not; the message
     * is formatted only after the check passes.
     */
    public static void d(Tag tag, String format, Object... args) {
        if (isCLoggable(Log.DEBUG)) {
            Log.d(tag.toString(), String.format(Locale.UK, format, args));
        }
    }

    public static void v(Tag tag, String msg) {
        if (isCLoggable(Log.VERBOSE)) {
            Log.v(tag.toString(), msg);
        }
    }

    public static void v(Tag tag, String msg, Throwable tr) {
        if (isCLoggable(Log.VERBOSE)) {
            Log.v(tag.toString(), msg, tr);
        }
    }

    public static void v(Tag tag, String format, Object... args) {
        if (isCLoggable(Log.VERBOSE)) {
            Log.v(tag.toString(), String.format(Locale.UK, format, args));
        }
    }
}
