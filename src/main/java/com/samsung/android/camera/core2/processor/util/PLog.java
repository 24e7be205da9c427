/*
 * Keeps a bounded in-memory buffer of formatted log lines and writes it to a timestamped file
 * under /data/sec/log, while also forwarding every call to CLog. Each public method builds its
 * line through cachePLog. Only the error methods call flushPLogToFile, so warning, info, debug and
 * verbose lines reach disk the next time an error is logged. Debug and verbose lines are cached
 * only when CLog reports that level as loggable. The cache, the lazily created file path and the
 * pruning in removeExceededPLogFiles share the class lock through static synchronized methods.
 */
package com.samsung.android.camera.core2.processor.util;

import android.annotation.SuppressLint;
import android.util.Log;

import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.FileUtils;

import java.io.BufferedWriter;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public class PLog {
    private static final CLog.Tag TAG = new CLog.Tag("PLog");

    private static final Path SECURE_DIRECTORY_PATH = Paths.get("/data/sec/log");
    /**
     * Set on the first flush that creates the file, then reused for the rest of the process, so
     * one process appends to one file.
     */
    private static Path mFilePath;

    /**
     * cachePLog drops the oldest line only when the size already exceeds 200, so the buffer holds
     * at most 201 lines: at 201, a poll brings it to 200 and the add brings it back to 201.
     */
    private static final int CACHE_MAX_SIZE = 200;
    /**
     * Number of newest camera_log files that removeExceededPLogFiles keeps.
     */
    private static final int FILE_MAX_STORE_COUNT = 20;

    private static final Deque<String> CACHE = new ArrayDeque<>(CACHE_MAX_SIZE);

    public static void e(CLog.Tag tag, String s) {
        cachePLog(tag, "E", s);
        flushPLogToFile();

        CLog.e(tag, s);
    }

    public static void e(CLog.Tag tag, String s, Throwable t) {
        cachePLog(tag, "E", s);
        flushPLogToFile();

        CLog.e(tag, s, t);
    }

    /**
     * A bad pattern makes String.format throw before anything is cached; CLog receives the
     * unformatted pattern and args.
     */
    public static void e(CLog.Tag tag, String format, Object... args) {
        cachePLog(tag, "E", String.format(Locale.UK, format, args));
        flushPLogToFile();

        CLog.e(tag, format, args);
    }

    public static void w(CLog.Tag tag, String s) {
        cachePLog(tag, "W", s);

        CLog.w(tag, s);
    }

    public static void w(CLog.Tag tag, String s, Throwable t) {
        cachePLog(tag, "W", s);

        CLog.w(tag, s, t);
    }

    public static void w(CLog.Tag tag, String format, Object... args) {
        cachePLog(tag, "W", String.format(Locale.UK, format, args));

        CLog.w(tag, format, args);
    }

    public static void i(CLog.Tag tag, String s) {
        cachePLog(tag, "I", s);

        CLog.i(tag, s);
    }

    public static void i(CLog.Tag tag, String s, Throwable t) {
        cachePLog(tag, "I", s);

        CLog.i(tag, s, t);
    }

    public static void i(CLog.Tag tag, String format, Object... args) {
        cachePLog(tag, "I", String.format(Locale.UK, format, args));

        CLog.i(tag, format, args);
    }

    public static void d(CLog.Tag tag, String s) {
        // The level check guards both the cache and CLog, so suppressed debug lines never reach
        // the file, even after a later error flush.
        if (CLog.isCLoggable(Log.DEBUG)) {
            cachePLog(tag, "D", s);

            CLog.d(tag, s);
        }
    }

    public static void d(CLog.Tag tag, String s, Throwable t) {
        if (CLog.isCLoggable(Log.DEBUG)) {
            cachePLog(tag, "D", s);

            CLog.d(tag, s, t);
        }
    }

    public static void d(CLog.Tag tag, String format, Object... args) {
        if (CLog.isCLoggable(Log.DEBUG)) {
            cachePLog(tag, "D", String.format(Locale.UK, format, args));

            CLog.d(tag, format, args);
        }
    }

    public static void v(CLog.Tag tag, String s) {
        if (CLog.isCLoggable(Log.VERBOSE)) {
            cachePLog(tag, "V", s);

            CLog.v(tag, s);
        }
    }

    public static void v(CLog.Tag tag, String s, Throwable t) {
        if (CLog.isCLoggable(Log.VERBOSE)) {
            cachePLog(tag, "V", s);

            CLog.v(tag, s, t);
        }
    }

    public static void v(CLog.Tag tag, String format, Object... args) {
        if (CLog.isCLoggable(Log.VERBOSE)) {
            cachePLog(tag, "V", String.format(Locale.UK, format, args));

            CLog.v(tag, format, args);
        }
    }

    private synchronized static void cachePLog(CLog.Tag tag, String code, String message) {
        if (CACHE.size() > CACHE_MAX_SIZE) {
            CACHE.poll();
        }

        // The timestamp uses the default time zone, unlike DBLog's UTC lines.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.UK);
        String date = sdf.format(Calendar.getInstance().getTime());
        int pid = android.os.Process.myPid();
        int tid = android.os.Process.myTid();

        // Each line ends in a newline so the flush can append lines one after another unchanged.
        CACHE.add(String.format(Locale.UK, "%s %d %d %s %s: %s\n", date, pid, tid, code, tag, message));
    }

    private synchronized static void flushPLogToFile() {
        if (CACHE.isEmpty()) {
            return;
        }

        // If the directory or file cannot be created, the cache is kept and creation is tried
        // again on the next flush.
        if (mFilePath == null) {
            try {
                FileUtils.createDirectories(SECURE_DIRECTORY_PATH);

                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.UK);
                // The timestamp runs from year down to second, so name order matches creation
                // order; removeExceededPLogFiles relies on this.
                String fileName = String.format("camera_log-%s.txt", sdf.format(Calendar.getInstance().getTime()));

                mFilePath = FileUtils.createFile(SECURE_DIRECTORY_PATH.resolve(fileName), "rw-rw----");
            } catch (Exception e) {
                CLog.e(TAG, "flushPLogToFile is failed : " + e);
                return;
            }
        }

        // Without CREATE, the file must already exist. The cache is cleared only after the loop
        // finishes, so a failed write keeps the lines for the next flush.
        try (BufferedWriter bw = Files.newBufferedWriter(mFilePath, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
            for (String log : CACHE) {
                bw.append(log);
            }

            CACHE.clear();
        } catch (Exception e) {
            CLog.w(TAG, "flushPLogToFile is failed : " + e);
        }
    }

    public synchronized static void removeExceededPLogFiles() {
        if (!Files.exists(SECURE_DIRECTORY_PATH)) {
            return;
        }

        // The glob is matched against the file name alone, not the full path.
        PathMatcher pLogFileMatcher = FileSystems.getDefault().getPathMatcher("glob:camera_log-*");
        AtomicInteger storedFileCount = new AtomicInteger();

        // skip(1) drops the start directory, which Files.walk returns first. Reverse order puts
        // the newest names first, so the counter passes 20 at the 21st newest file, and that file
        // and every older one are deleted.
        try (Stream<Path> pathStream = Files.walk(SECURE_DIRECTORY_PATH)) {
            pathStream
                    .skip(1)
                    .filter(path -> pLogFileMatcher.matches(path.getFileName()))
                    .sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        if (storedFileCount.incrementAndGet() > FILE_MAX_STORE_COUNT) {
                            FileUtils.deleteFiles(path);
                        }
                    });
        } catch (Exception e) {
            // Goes through PLog's own w, so the warning is cached and reaches disk with the next
            // error flush.
            w(TAG, "removeExceededPLogFiles is failed : " + e);
        }
    }
}
