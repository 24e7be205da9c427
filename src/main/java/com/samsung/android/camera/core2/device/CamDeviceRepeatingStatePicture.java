/*
 * Holds the camera device's state while a burst-picture-only request is repeating, and reaches the
 * session and mode through the shared CamDeviceImpl. stopBurstPictureRepeating returns the device
 * to preview repeating in default session mode only, and stopRepeating moves to the stopped state
 * and then stops the session's repeating request. Camera2 failures are rewrapped into the
 * library's exceptions.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;

import com.samsung.android.camera.core2.CamDeviceRepeatingState;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.util.CLog;

/**
 * CamDeviceRepeatState for repeating burst_picture only mode<br>
 *
 * @hide
 */
class CamDeviceRepeatingStatePicture extends CamDeviceRepeatingState {
    private final CLog.Tag TAG = new CLog.Tag("RepeatingPicture");
    /**
     * This owner supplies the capture session, the session mode and the stopped state object that
     * this state hands over to.
     */
    private final CamDeviceImpl mCamDeviceImpl;

    CamDeviceRepeatingStatePicture(CamDeviceImpl camDeviceImpl) {
        mCamDeviceImpl = camDeviceImpl;
    }

    @Override
    public final int getId() {
        return REPEATING_PICTURE;
    }

    @Override
    public int stopBurstPictureRepeating() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "stopBurstPictureRepeating");
        CameraCaptureSession session = mCamDeviceImpl.getCaptureSession();
        // The session check comes first, so with no open session the error is NO_CAPTURE_SESSION
        // even when the mode is not default.
        CamDeviceChecker.checkNotNull(session, CamDeviceException.Type.NO_CAPTURE_SESSION);
        // only the default session mode is supported
        if (mCamDeviceImpl.getSessionMode() != 0) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "sessionMode is not default");
        }
        // The result of restarting preview repeating is passed straight back to the caller.
        return mCamDeviceImpl.restartPreviewRepeatingInternal();
    }

    @Override
    public void stopRepeating() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "stopRepeating");
        CameraCaptureSession session = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(session, CamDeviceException.Type.NO_CAPTURE_SESSION);
        // Marking the device stopped first means a failed session.stopRepeating still leaves this
        // state object replaced.
        mCamDeviceImpl.setRepeatingState(mCamDeviceImpl.getRepeatingStateStopped());
        try {
            session.stopRepeating();
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (IllegalStateException e) {
            // This catches the camera2 failure for a session that is already closed.
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        }
    }

    @Override
    public String toString() {
        return "REPEATING_PICTURE";
    }
}
