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
 * Stands in for the native swap of camera metadata: Robolectric's metadata shadow keeps the
 * entries in a map that the native swap does not move, so a CaptureResult, which takes its
 * metadata through CameraMetadataNative.move, lost every entry. Here swap exchanges the maps too.
 */
@Implements(value = CameraMetadataNative.class, isInAndroidSdk = false)
public class ShadowCameraMetadataSwap extends ShadowCameraMetadataNative {
    @RealObject
    private CameraMetadataNative mRealMetadata;

    @Implementation
    protected void swap(CameraMetadataNative other) {
        Map<Object, Object> entries = entriesOf(this);
        Map<Object, Object> otherEntries = entriesOf(Shadow.extract(other));
        Map<Object, Object> kept = new HashMap<>(entries);
        entries.clear();
        entries.putAll(otherEntries);
        otherEntries.clear();
        otherEntries.putAll(kept);
        reflector(MetadataReflector.class, mRealMetadata).swap(other);
    }

    private static Map<Object, Object> entriesOf(Object shadow) {
        return ReflectionHelpers.getField(shadow, "characteristics");
    }

    @ForType(CameraMetadataNative.class)
    interface MetadataReflector {
        @Direct
        void swap(CameraMetadataNative other);
    }
}
