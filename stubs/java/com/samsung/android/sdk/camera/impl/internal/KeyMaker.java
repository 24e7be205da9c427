/*
 * Stand-in for the key maker of the device's camera SDK helper jar
 * (/system/framework/scamera_sdk_util.jar), which local.internal.PdkUtil loads by name. It makes
 * the vendor camera keys through the framework's hidden key constructors.
 */
package com.samsung.android.sdk.camera.impl.internal;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.utils.TypeReference;

import java.lang.reflect.Type;

public class KeyMaker {
    private static final int KEY_CHARACTERISTIC = 0;
    private static final int KEY_CAPTURE_REQUEST = 1;
    private static final int KEY_CAPTURE_RESULT = 2;

    private KeyMaker() {
    }

    /**
     * args holds the key's name, its value type and its kind (0 characteristics, 1 request,
     * 2 result).
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Object createKey(int version, Object[] args) {
        String name = (String) args[0];
        TypeReference typeReference = TypeReference.createSpecializedTypeReference((Type) args[1]);
        switch ((int) args[2]) {
            case KEY_CHARACTERISTIC:
                return new CameraCharacteristics.Key(name, typeReference);
            case KEY_CAPTURE_REQUEST:
                return new CaptureRequest.Key(name, typeReference);
            case KEY_CAPTURE_RESULT:
                return new CaptureResult.Key(name, typeReference);
            default:
                throw new IllegalArgumentException("Unknown key kind " + args[2]);
        }
    }
}
