package com.samsung.android.camera.core2.exception;

import android.hardware.camera2.CameraAccessException;
import android.util.AndroidException;

/**
 * An exception about accessing the camera: the framework refused the call, or the caller lacks
 * the permission for it. The cause is kept as given.
 */
public class CamAccessException extends AndroidException {
    /**
     * The two constructors take only these cause types: a framework refusal or a permission
     * failure.
     */
    public CamAccessException(CameraAccessException cause) {
        super(cause);
    }

    public CamAccessException(SecurityException cause) {
        super(cause);
    }
}
