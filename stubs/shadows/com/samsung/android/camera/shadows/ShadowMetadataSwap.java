package com.samsung.android.camera.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.hardware.camera2.impl.CameraMetadataNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraMetadataNative;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the native swap of two camera metadata buffers (nativeSwap), which
 * CameraMetadataNative.move uses when a CaptureResult is built from metadata: the entries that
 * Robolectric's metadata shadow keeps are swapped along with the Java fields.
 */
@Implements(value = CameraMetadataNative.class, isInAndroidSdk = false)
public class ShadowMetadataSwap extends ShadowCameraMetadataNative {
    @RealObject
    private CameraMetadataNative mRealMetadata;

    @Implementation
    protected void swap(CameraMetadataNative other) {
        Map<Object, Object> mine = entries(this);
        Map<Object, Object> theirs = entries(Shadow.extract(other));
        Map<Object, Object> copy = new HashMap<>(mine);
        mine.clear();
        mine.putAll(theirs);
        theirs.clear();
        theirs.putAll(copy);
        reflector(MetadataReflector.class, mRealMetadata).swap(other);
    }

    private static Map<Object, Object> entries(Object shadow) {
        return ReflectionHelpers.getField(shadow, "characteristics");
    }

    @ForType(CameraMetadataNative.class)
    interface MetadataReflector {
        @Direct
        void swap(CameraMetadataNative other);
    }
}
