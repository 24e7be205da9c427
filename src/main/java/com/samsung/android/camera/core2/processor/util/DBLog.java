/*
 * Sends database-related log calls to a dedicated text file and also passes each message to PLog,
 * which feeds the general camera log. The static initializer runs createLogFile once when the
 * class loads. That step builds a java.util.logging Logger with one size-capped file handler.
 * Every public method first forwards to the matching PLog level, then writes through mDBLogger,
 * either directly or through one of the two private log helpers. If setup fails, mDBLogger stays
 * null: each later file write throws, is caught and only produces a PLog warning, while the PLog
 * output still happens.
 */
package com.samsung.android.camera.core2.processor.util;

import android.net.Uri;
import android.os.Binder;
import android.os.UserHandle;

import com.samsung.android.camera.core2.util.CLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class DBLog {

    public enum QueryType {
        INSERT,
        UPDATE,
        DELETE
    }

    private static final CLog.Tag TAG = new CLog.Tag("DBLog");

    /**
     * Single Date shared by every formatted record; its time is reset to the current clock just
     * before each record is formatted.
     */
    private static final Date mDate = new Date();
    /**
     * Null until createLogFile succeeds; every write through it sits inside a catch, which covers
     * the null case too.
     */
    private static Logger mDBLogger;

    private static final String SECURE_DBLOG_DIRECTORY_PATH = "/data/sec/log";
    /**
     * Size limit of 10 * 1024 * 1024 = 10485760 bytes, passed to the FileHandler together with a
     * file count of 1.
     */
    private static final int LOG_FILE_SIZE_LIMIT = 10 * 1024 * 1024;

    static {
        createLogFile();
    }

    /**
     * The QueryType overloads write "<type> <uri> <message>" to PLog at the method's own level but
     * always to the file at INFO. A null message shows as "null" in the PLog line but is left out
     * of the file line by log below.
     */
    public static void e(CLog.Tag tag, QueryType queryType, Uri uri, String message) {
        PLog.e(tag, queryType.toString() + " " + uri + " " + message);
        log(queryType, uri, message);
    }

    /**
     * This overload and its i, v and d twins write only the stack frames through Arrays.toString,
     * not the throwable's message or cause, and log them to the file at SEVERE.
     */
    public static void e(CLog.Tag tag, String s, Throwable t) {
        PLog.e(tag, s, t);

        try {
            mDBLogger.log(Level.SEVERE, s + ": " + Arrays.toString(t.getStackTrace()));
        } catch (Exception e) {
            PLog.w(TAG, "e log is failed : " + e);
        }
    }

    /**
     * PLog formats the pattern first, so a pattern that does not match its args throws from PLog
     * before anything reaches the file.
     */
    public static void e(CLog.Tag tag, String format, Object... args) {
        PLog.e(tag, format, args);
        log(tag, format, args);
    }

    public static void i(CLog.Tag tag, QueryType queryType, Uri uri, String message) {
        PLog.i(tag, queryType.toString() + " " + uri + " " + message);
        log(queryType, uri, message);
    }

    public static void i(CLog.Tag tag, String s, Throwable t) {
        PLog.i(tag, s, t);

        try {
            mDBLogger.log(Level.SEVERE, s + ": " + Arrays.toString(t.getStackTrace()));
        } catch (Exception e) {
            PLog.w(TAG, "e log is failed : " + e);
        }
    }

    public static void i(CLog.Tag tag, String format, Object... args) {
        PLog.i(tag, format, args);
        log(tag, format, args);
    }

    public static void v(CLog.Tag tag, QueryType queryType, Uri uri, String message) {
        PLog.v(tag, queryType.toString() + " " + uri + " " + message);
        log(queryType, uri, message);
    }

    public static void v(CLog.Tag tag, String s, Throwable t) {
        PLog.v(tag, s, t);

        try {
            mDBLogger.log(Level.SEVERE, s + ": " + Arrays.toString(t.getStackTrace()));
        } catch (Exception e) {
            PLog.w(TAG, "e log is failed : " + e);
        }
    }

    public static void v(CLog.Tag tag, String format, Object... args) {
        PLog.v(tag, format, args);
        log(tag, format, args);
    }

    public static void d(CLog.Tag tag, QueryType queryType, Uri uri, String message) {
        PLog.d(tag, queryType.toString() + " " + uri + " " + message);
        log(queryType, uri, message);
    }

    public static void d(CLog.Tag tag, String s, Throwable t) {
        PLog.d(tag, s, t);

        try {
            mDBLogger.log(Level.SEVERE, s + ": " + Arrays.toString(t.getStackTrace()));
        } catch (Exception e) {
            PLog.w(TAG, "e log is failed : " + e);
        }
    }

    public static void d(CLog.Tag tag, String format, Object... args) {
        PLog.d(tag, format, args);
        log(tag, format, args);
    }

    private static void log(DBLog.QueryType queryType, Uri uri, String message) {
        StringBuilder sb = new StringBuilder();
        sb.append(queryType);
        sb.append(" ");
        sb.append(uri);
        if (message != null) {
            sb.append(" ");
            sb.append(message);
        }

        String buf = sb.toString();

        try {
            mDBLogger.log(Level.INFO, buf);
        } catch (Exception e) {
            PLog.w(TAG, "log is failed : " + e);
        }
    }

    private static void log(CLog.Tag tag, String format, Object... args) {
        // Locale.UK keeps number formatting fixed whatever the device locale is; the tag leads the
        // line because this path has no query type.
        String message = String.format(Locale.UK, format, args);
        try {
            mDBLogger.log(Level.INFO, tag.toString() + " " + message);
        } catch (Exception e) {
            PLog.w(TAG, "log is failed : " + e);
        }
    }

    private static void createLogFile() {
        try {
            PLog.i(TAG, "DBLog - createLogFile start");

            int userId = UserHandle.myUserId();
            File dbLogFile = new File(SECURE_DBLOG_DIRECTORY_PATH, userId + "_com.samsung.android.camera.core2.database.txt");

            // The UTC timestamp ends with a space so that the uid follows directly, giving lines
            // of timestamp, calling uid, thread id and message.
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS ", Locale.UK);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            Formatter formatter = new Formatter() {
                @Override
                public String format(LogRecord record) {
                    mDate.setTime(System.currentTimeMillis());
                    // Binder.getCallingUid gives the binder caller's uid when run during an
                    // incoming binder call, and otherwise this process's own uid.
                    return sdf.format(mDate) + Binder.getCallingUid() + " " + android.os.Process.myTid() + " " + record.getMessage() + "\n";
                }
            };

            // Append mode keeps earlier content across process restarts.
            FileHandler fh = new FileHandler(dbLogFile.getAbsolutePath(), LOG_FILE_SIZE_LIMIT, 1, true);
            fh.setFormatter(formatter);

            // Owner and group read/write (rw-rw----). This has to come after the FileHandler is
            // built, because the handler creates the file.
            Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-rw----");
            Path filePath = Paths.get(dbLogFile.getAbsolutePath());
            Files.setPosixFilePermissions(filePath, perms);

            // Turning off parent handlers keeps these records out of the root logger's handlers,
            // so they go only to the file.
            mDBLogger = Logger.getLogger("DBLog");
            mDBLogger.addHandler(fh);
            mDBLogger.setUseParentHandlers(false);

            PLog.i(TAG, "DBLog - createLogFile end");
        } catch (Exception e) {
            // Any setup failure leaves mDBLogger null, and it is reported only at debug level,
            // which PLog drops unless debug logging is enabled.
            PLog.d(TAG, "DBLog createLogFile is failed");
        }
    }
}
