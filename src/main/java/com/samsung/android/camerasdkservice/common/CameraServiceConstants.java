package com.samsung.android.camerasdkservice.common;

/**
 * Constants shared by the service and its clients
 */
public class CameraServiceConstants {
    /**
     * Action a client binds with; onBind hands out the binder only for this action.
     */
    public static final String SERVICE_INTENT_ACTION = "com.samsung.android.camerasdkservice.ICameraSDKService";

    /**
     * Holds constants only and is never instantiated.
     */
    private CameraServiceConstants() {
        // NOP
    }
}
