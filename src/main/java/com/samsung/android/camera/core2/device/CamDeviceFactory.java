package com.samsung.android.camera.core2.device;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import com.google.ar.core.Session;
import com.google.ar.core.SharedCamera;
import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.util.CLog;
import com.sec.android.app.TraceWrapper;

/**
 * Creates a CamDevice for the camera of a CamCapability and opens that camera. The open is
 * asynchronous: its result reaches the StateCallback on the given handler (onCameraDeviceOpened,
 * or onCameraDeviceError / onCameraDeviceDisconnected).
 */
public final class CamDeviceFactory {
    private static final CLog.Tag TAG = new CLog.Tag(CamDeviceFactory.class.getSimpleName());

    private CamDeviceFactory() {
    }

    /**
     * A CamDevice of its own. lastCameraId, when given, names the camera used before this one, so
     * the device is told of the switch when it opens.
     */
    public static CamDevice create(Context context, CamDevice.StateCallback callback, CamCapability camCapability,
                                   Handler handler, String lastCameraId) throws CamDeviceException, CamAccessException {
        // The device object exists before the open starts; if the open is refused, openCamera
        // closes it before throwing.
        return openCamera(context, new CamDeviceImpl(new CamDeviceConfig(context, callback, camCapability, lastCameraId, handler)));
    }

    /**
     * A CamDevice on a camera shared with ArCore; it supports ArCore when both the session and the
     * shared camera are given.
     */
    public static CamDevice create(Context context, Session sharedSession, SharedCamera sharedCamera,
                                   CamDevice.StateCallback callback, CamCapability camCapability,
                                   Handler handler) throws CamDeviceException, CamAccessException {
        return openCamera(context, new CamDeviceImpl(context, sharedSession, sharedCamera, callback, camCapability, handler));
    }

    /**
     * The "OpenCamera" trace begun here ends in the device's CameraDevice.StateCallback, or here
     * when the open is refused; a refused device is closed.
     */
    private static CamDevice openCamera(Context context, CamDeviceImpl camDevice) throws CamAccessException {
        CLog.i(TAG, "openCamera - Id %s", camDevice.getCamCapability().getCameraId());
        // Every end of this trace must use the same name and cookie 0 as this begin.
        TraceWrapper.asyncTraceBegin("OpenCamera", 0);
        try {
            // This only starts the open: the result reaches the device's
            // CameraDevice.StateCallback on the device's background handler.
            context.getSystemService(CameraManager.class).openCamera(camDevice.getCamCapability().getCameraId(),
                    camDevice.getCameraDeviceStateCallback(), camDevice.getBackgroundHandler());
        } catch (CameraAccessException e) {
            // A refused open ends its trace here, and the device is closed before the exception is
            // thrown.
            TraceWrapper.asyncTraceEnd("OpenCamera", 0);
            camDevice.close();
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            // SecurityException is unchecked; it is wrapped the same way, so callers catch one
            // exception type for both refusals.
            TraceWrapper.asyncTraceEnd("OpenCamera", 0);
            camDevice.close();
            throw new CamAccessException(e);
        }
        return camDevice;
    }
}
