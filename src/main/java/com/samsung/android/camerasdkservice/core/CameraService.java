/*
 * Bound service that starts the SDK service thread on create, hands the shared stub only to bind
 * intents carrying the expected action, and on destroy releases the stub and then the thread.
 */
package com.samsung.android.camerasdkservice.core;

import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.samsung.android.camerasdkservice.common.CameraSDKThreadManager;
import com.samsung.android.camerasdkservice.common.CameraServiceConstants;

/**
 * Service that hands out the camera SDK binder stub to clients
 */
public class CameraService extends Service implements ComponentCallbacks2{
    /**
     * Tag for log
     */
    private static final String TAG = CameraService.class.getSimpleName();

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
        CameraSDKThreadManager.getInstance().initServiceThread();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // The stub is released before the thread because its release may post client teardown to
        // the interface handler taken from the thread manager.
        CameraServiceStub.getInstance(this).release();
        CameraSDKThreadManager.getInstance().releaseServiceThread();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        if (intent != null
                && CameraServiceConstants.SERVICE_INTENT_ACTION.equals(intent.getAction())) {
            // A null intent or any other action returns null, so the bind gets no binder.
            return CameraServiceStub.getInstance(getApplicationContext());
        } else {
            return null;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Only logs the level; nothing is freed here.
        Log.i(TAG, "onTrimMemory " + level);
    }
}
