/*
 * Holds what a camera device is set up with: a context, a state callback and a capability that are
 * fixed at construction, and a last camera id and a handler that setters can replace later. Values
 * are stored exactly as given, with no null checks, so a getter returns null if null was passed in
 * or set.
 */
package com.samsung.android.camera.core2.device;

import android.content.Context;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;

class CamDeviceConfig {
    private final Context mContext;
    private final CamDevice.StateCallback mStateCallback;
    private final CamCapability mCamCapability;
    private String mLastCameraId;
    private Handler mHandler;

    CamDeviceConfig(Context context, CamDevice.StateCallback stateCallback, CamCapability camCapability,
            String lastCameraId, Handler handler) {
        mContext = context;
        mStateCallback = stateCallback;
        mCamCapability = camCapability;
        mLastCameraId = lastCameraId;
        mHandler = handler;
    }

    Context getContext() {
        return mContext;
    }

    CamDevice.StateCallback getStateCallback() {
        return mStateCallback;
    }

    CamCapability getCamCapability() {
        return mCamCapability;
    }

    String getLastCameraId() {
        return mLastCameraId;
    }

    void setLastCameraId(String lastCameraId) {
        mLastCameraId = lastCameraId;
    }

    Handler getHandler() {
        return mHandler;
    }

    void setHandler(Handler handler) {
        mHandler = handler;
    }
}
