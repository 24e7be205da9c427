/*
 * Holds the camera device's state while a burst-picture-and-record request is repeating, and sends
 * all device access through the shared CamDeviceImpl given at construction.
 * stopBurstPicRecordRepeating hands the device back to preview repeating, and stopRepeating
 * switches to the stopped state before halting the session's repeating request. Camera2 exceptions
 * are rewrapped as CamAccessException or CamDeviceException.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;

import com.samsung.android.camera.core2.CamDeviceRepeatingState;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.util.CLog;

/**
 * CamDeviceRepeatState for repeating burst_picture_and_record mode<br>
 *
 * @hide
 */
class CamDeviceRepeatingStateBurstPicRecord extends CamDeviceRepeatingState {
    private final CLog.Tag TAG = new CLog.Tag("RepeatingBurstPicRecord");
    /**
     * Every method reads the session, session mode and state objects from this owner, so this
     * state keeps no camera state of its own.
     */
    private final CamDeviceImpl mCamDeviceImpl;

    CamDeviceRepeatingStateBurstPicRecord(CamDeviceImpl camDeviceImpl) {
        mCamDeviceImpl = camDeviceImpl;
    }

    @Override
    public final int getId() {
        return REPEATING_BURST_PIC_RECORD;
    }

    @Override
    public int stopBurstPicRecordRepeating() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "stopBurstPicRecordRepeating");
        CameraCaptureSession session = mCamDeviceImpl.getCaptureSession();
        // A missing session fails with NO_CAPTURE_SESSION before the session mode is checked.
        CamDeviceChecker.checkNotNull(session, CamDeviceException.Type.NO_CAPTURE_SESSION);
        // only the default session mode is supported
        if (mCamDeviceImpl.getSessionMode() != 0) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "sessionMode is not default");
        }
        // The int from restartPreviewRepeatingInternal is returned as is.
        return mCamDeviceImpl.restartPreviewRepeatingInternal();
    }

    @Override
    public void stopRepeating() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "stopRepeating");
        CameraCaptureSession session = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(session, CamDeviceException.Type.NO_CAPTURE_SESSION);
        // The state becomes stopped before session.stopRepeating runs, so the device is left
        // marked stopped even if that call throws.
        mCamDeviceImpl.setRepeatingState(mCamDeviceImpl.getRepeatingStateStopped());
        try {
            session.stopRepeating();
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (IllegalStateException e) {
            // Camera2 throws IllegalStateException when the session is no longer active; that case
            // maps to INVALID_OPERATION rather than an access error.
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        }
    }

    @Override
    public String toString() {
        return "REPEATING_BURST_PIC_RECORD";
    }
}
