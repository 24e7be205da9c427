package com.samsung.android.camera.shadows;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.impl.CameraMetadataNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.Set;

/**
 * Stands in for what a logical multi-camera device does beyond Robolectric's camera device shadow
 * (which it extends): a request builder whose settings go to the given physical cameras as well,
 * each with a copy of the template.
 */
@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowLogicalCameraDevice extends ShadowCameraDeviceImpl {
    @RealObject
    private CameraDeviceImpl mRealDevice;

    @Implementation
    protected CaptureRequest.Builder createCaptureRequest(int templateType, Set<String> physicalCameraIdSet) {
        checkIfCameraClosedOrInError();
        // templateType is ignored; Android fills the builder from that template.
        return new CaptureRequest.Builder(new CameraMetadataNative(), false, -1, mRealDevice.getId(),
                physicalCameraIdSet);
    }
}
