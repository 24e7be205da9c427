/*
 * Stand-in for the custom interface helper of the device's camera SDK helper jar
 * (/system/framework/scamera_sdk_util.jar), which local.internal.PdkUtil loads by name.
 */
package com.samsung.android.sdk.camera.impl.internal;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.params.OutputConfiguration;
import android.view.Surface;

import java.lang.reflect.Method;
import java.util.List;

public class CustomInterfaceHelper {
    private CustomInterfaceHelper() {
    }

    /**
     * A device hands the "key=value;" string to its camera HAL; the host's camera has no such
     * parameters, so nothing is done with it.
     */
    public static void setSamsungParameter(CameraDevice cameraDevice, String parameter) {
    }

    /**
     * A configuration of the surface in the group, rotated as asked; the vendor option has no
     * meaning on the host.
     */
    public static OutputConfiguration createOutputConfiguration(int surfaceGroupId, Surface surface, int rotation,
                                                                int option) {
        return new OutputConfiguration(surfaceGroupId, surface, rotation);
    }

    /**
     * The keys of keyClass, declared on metadataClass, whose tags the characteristics list
     * under key, as the framework lists its own available session keys.
     */
    public static <TKey> List<TKey> getAvailableSamsungKeyList(CameraCharacteristics cameraCharacteristics,
            Class<?> metadataClass, Class<TKey> keyClass, CameraCharacteristics.Key<int[]> key) {
        int[] tags = cameraCharacteristics.get(key);
        if (tags == null) {
            return null;
        }
        try {
            Method getAvailableKeyList = CameraCharacteristics.class.getDeclaredMethod("getAvailableKeyList",
                    Class.class, Class.class, int[].class, boolean.class);
            getAvailableKeyList.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<TKey> keys = (List<TKey>) getAvailableKeyList.invoke(cameraCharacteristics, metadataClass,
                    keyClass, tags, false);
            return keys;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
