/*
 * Base capture callback that keeps the device, its capability and log tag, plus a forward callback
 * of any type for subclasses to fetch with getForwardCallback. disableForwardCallback clears that
 * callback, so later lookups return null. finalize unregisters the instance from the device when
 * it is garbage collected.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraCaptureSession;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.util.CLog;

class CamDeviceCaptureCallback<ForwardCallback_T> extends CameraCaptureSession.CaptureCallback {

    protected final CamDeviceImpl mCamDeviceImpl;
    protected final CamCapability mCamCapability;
    protected final CLog.Tag TAG;

    private ForwardCallback_T mCallback;

    CamDeviceCaptureCallback(CamDeviceImpl camDeviceImpl,
                             ForwardCallback_T callback) {
        mCamDeviceImpl = camDeviceImpl;
        mCamCapability = mCamDeviceImpl.getCamCapability();
        TAG = mCamDeviceImpl.getTAG();
        mCallback = callback;
    }

    void disableForwardCallback() {
        // Callers of getForwardCallback must expect null after this.
        mCallback = null;
    }

    ForwardCallback_T getForwardCallback() {
        return mCallback;
    }

    @Override
    protected void finalize() {
        mCamDeviceImpl.unregisterCamDeviceCaptureCallback(this);
    }
}
