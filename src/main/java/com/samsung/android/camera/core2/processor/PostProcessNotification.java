/*
 * Keeps one ongoing, low-importance progress notification under a fixed ID and channel. The
 * constructor creates the channel and a shared builder. setProgressAndNotify updates the builder's
 * progress and reposts it, and tracks whether a run has finished so the next run starts with a
 * fresh start time. All public methods synchronize on the instance because they share the builder
 * and the manager.
 */
package com.samsung.android.camera.core2.processor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.R;
import com.samsung.android.camera.core2.util.CLog;

public class PostProcessNotification {

    private static final CLog.Tag TAG = new CLog.Tag(PostProcessNotification.class.getSimpleName());

    private static final String ChannelID = "post_process_notichannel";

    public static final int NOTIFICATION_ID = 100;

    private final Context mContext;
    private NotificationManager mNotificationManager;
    private Notification.Builder mBuilder;
    /**
     * True between runs; it starts true so the first progress call is treated as the start of a
     * new run.
     */
    private boolean mIsProgressDone = true;

    PostProcessNotification(@NonNull Context context) {
        mContext = context;

        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notiChannel =
                new NotificationChannel(ChannelID,
                        context.getString(
                                R.string.general_notichannel_name),
                        NotificationManager.IMPORTANCE_LOW);
        notiChannel.setShowBadge(false);
        // The channel must exist before any notification is posted on it.
        mNotificationManager.createNotificationChannel(notiChannel);

        mBuilder = new Notification.Builder(context, ChannelID);
        mBuilder.setContentTitle(context.getString(
                R.string.post_process_notification_title));
        mBuilder.setSmallIcon(R.drawable.stat_notify_camera);
        mBuilder.setColor(context.getColor(R.color.post_process_notification_accent_color));
        mBuilder.setOngoing(true);
        mBuilder.setShowWhen(true);
        mBuilder.setUsesChronometer(true);
        mBuilder.setAutoCancel(true);
    }

    /**
     * Trace for max 10: (0,10) resets the start time, posts a cleared bar, marks the run as open
     * and posts 0/10; (5,10) posts 5/10; (10,10) marks it done and posts 10/10, so the next call
     * starts a new run. A first call with progress >= max keeps the flag true. Exceptions,
     * including build failures from buildNotificationAndNotify, are logged here.
     */
    public synchronized void setProgressAndNotify(int progress, int max) {
        try {
            if (mIsProgressDone) {
                mBuilder.setWhen(System.currentTimeMillis());
                mBuilder.setProgress(0, 0, false);
                buildNotificationAndNotify();
                if (progress < max) {
                    mIsProgressDone = false;
                }
            } else if (progress >= max) {
                mIsProgressDone = true;
            }
            mBuilder.setProgress(max, progress, false);
            buildNotificationAndNotify();
        } catch (Exception e) {
            CLog.e(TAG, "setProgressAndNotify is failed : " + e);
        }
    }

    /**
     * Returns null if the builder throws.
     */
    @Nullable
    public synchronized Notification buildNotification() {
        Notification notification = null;
        try {
            notification = mBuilder.build();
        } catch (Exception e) {
            CLog.e(TAG, "buildNotification is failed : " + e);
        }
        return notification;
    }

    /**
     * Build errors are not caught here and reach the caller; only the notify call is guarded.
     */
    public synchronized void buildNotificationAndNotify() {
        Notification notification = mBuilder.build();
        if (notification != null) {
            try {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            } catch (Exception e) {
                CLog.e(TAG, "buildNotificationAndNotify is failed : " + e);
            }
        } else {
            CLog.e(TAG, "buildNotificationAndNotify is failed : notification is null");
        }
    }

    public synchronized void cancelNotification() {
        CLog.i(TAG, "cancelNotification");
        try {
            mNotificationManager.cancel(NOTIFICATION_ID);
        } catch (Exception e) {
            CLog.e(TAG, "cancelNotification fail : " + e);
        }
    }

    public synchronized void deleteNotificationChannel() {
        CLog.i(TAG, "deleteNotificationChannel");
        try {
            mNotificationManager.deleteNotificationChannel(ChannelID);
        } catch (Exception e) {
            CLog.e(TAG, "deleteNotificationChannel is failed : " + e);
        }
    }

    /**
     * Deletes the channel and recreates it with the same ID, name and importance, then reposts the
     * current builder state.
     */
    public synchronized void refreshProcess() {
        CLog.i(TAG, "refreshProcess");
        deleteNotificationChannel();
        try {
            NotificationChannel notiChannel = new NotificationChannel(
                    ChannelID,
                    mContext.getString(R.string.general_notichannel_name),
                    NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(notiChannel);
        } catch (Exception e) {
            CLog.e(TAG, "refreshProcess is failed : " + e);
        }
        buildNotificationAndNotify();
    }
}
