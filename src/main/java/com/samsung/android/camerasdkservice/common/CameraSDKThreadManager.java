package com.samsung.android.camerasdkservice.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

/**
 * Owns the service thread; binder calls, picture frames and client teardown are posted to its
 * interface handler.
 */
public class CameraSDKThreadManager {
    /**
     * Tag for log
     */
    private static final String TAG = CameraSDKThreadManager.class.getSimpleName();

    /**
     * Single instance
     */
    private static CameraSDKThreadManager sInstance;

    private HandlerThread mServiceThread;
    private Handler mInterfaceHandler;

    private CameraSDKThreadManager() {
        // NOP
    }

    /**
     * Get single instance
     */
    public synchronized static CameraSDKThreadManager getInstance() {
        if (sInstance == null) {
            // Created under the class lock on the first call.
            sInstance = new CameraSDKThreadManager();
        }
        return sInstance;
    }

    /**
     * Starts the service thread and its handler; a thread already running is kept.
     */
    public synchronized void initServiceThread() {
        Log.d(TAG, "initServiceThread");
        if (mServiceThread != null) {
            // A second call keeps the running thread and its handler.
            return;
        }
        mServiceThread = new HandlerThread("CameraSDKServiceThread");
        mServiceThread.start();
        // getLooper waits until the new thread has prepared its looper, so the handler is never
        // built on a null looper.
        mInterfaceHandler = new Handler(mServiceThread.getLooper());
    }

    /**
     * Null until initServiceThread has run. After releaseServiceThread the old handler is still
     * returned, and what is posted to it then is dropped.
     */
    public synchronized Handler getInterfaceHandler() {
        return mInterfaceHandler;
    }

    /**
     * Quits safely, so the teardown posted to the interface handler before this call still runs.
     * Does not wait for it.
     */
    public synchronized void releaseServiceThread() {
        Log.d(TAG, "releaseServiceThread");
        if (mServiceThread != null) {
            mServiceThread.quitSafely();
            // The handler is not cleared, so getInterfaceHandler keeps returning it until the next
            // initServiceThread replaces it.
            mServiceThread = null;
        }
    }
}
