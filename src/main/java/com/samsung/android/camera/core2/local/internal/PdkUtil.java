/*
 * Reaches optional camera extensions through reflection: a static initializer loads helper classes
 * from a system jar through its own class loader and caches up to five Method handles, each left
 * null when the OS level or the jar lacks it. The public static methods then either invoke a
 * cached handle or fall back: key creation throws, the existence check returns false, the
 * parameter setter logs, output configuration builds a plain one, and the key list returns null.
 * The acquire methods work separately, reading static key fields of the public camera2 classes by
 * name. All state is static and written only during class initialization.
 */
package com.samsung.android.camera.core2.local.internal;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class PdkUtil {
    private static final String TAG = "PdkUtil";

    /**
     * Resolved through mClassLoader; the key maker class backs key creation and the existence
     * check, and the helper class backs the other three handles.
     */
    private static final String KEY_MAKER_NAME =
            "com.samsung.android.sdk.camera.impl.internal.KeyMaker";
    private static final String CUSTOM_INTERFACE_HELPER_NAME =
            "com.samsung.android.sdk.camera.impl.internal.CustomInterfaceHelper";

    /**
     * Kind selectors passed as the third element of the key maker's argument array, telling it
     * which of the three key types to build.
     */
    private static final int KEY_CHARACTERISTIC = 0;
    private static final int KEY_CAPTURE_REQUEST = 1;
    private static final int KEY_CAPTURE_RESULT = 2;

    private static ClassLoader mClassLoader = null;

    private static Method mKeyMakerMethod = null;
    private static Method mKeyExistMethod = null;
    private static Method mSetParameterMethods = null;
    private static Method mCreateOutputConfiguration = null;
    private static Method mGetAvailableSamsungKeyList = null;

    /**
     * Passed as the first argument of every key maker call, both createKey and isKeyExist.
     */
    private static int VERSION_CODE = 1;

    static {
        // The parent is the loader of the platform Log class, so framework types in the helper
        // signatures, such as CameraDevice and Surface, resolve to the same classes this code
        // passes in.
        mClassLoader = new PathClassLoader("/system/framework/scamera_sdk_util.jar", Log.class.getClassLoader());

        // load class on stub jar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // forName with initialize=true runs the loaded class's static initializers here; a
            // missing class or method leaves the handle null.
            try {
                Class<?> mReflectClass =
                        Class.forName(KEY_MAKER_NAME, true, mClassLoader);
                mKeyMakerMethod = mReflectClass.getMethod("createKey", int.class, Object[].class);
                Log.v(TAG, "Key Maker createKey Impl. from preloaded jar.");
            } catch (NoSuchMethodException e) {
                Log.v(TAG, "No Key Maker createKey Impl. Fallback to embedded one.");
                mKeyMakerMethod = null;
            } catch (ClassNotFoundException e) {
                Log.v(TAG, "No Key Maker createKey Impl. Fallback to embedded one.");
                mKeyMakerMethod = null;
            }
        }

        // The class is looked up again on its own, so a missing isKeyExist does not affect
        // createKey and the reverse.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Class<?> mReflectClass =
                        Class.forName(KEY_MAKER_NAME, true, mClassLoader);
                mKeyExistMethod =
                        mReflectClass.getMethod("isKeyExist", int.class, Object[].class);
                Log.v(TAG, "Key Maker isKeyExist Impl. from preloaded jar.");
            } catch (NoSuchMethodException e) {
                Log.v(TAG, "No Key Maker isKeyExist Impl. Fallback to embedded one.");
                mKeyExistMethod = null;
            } catch (ClassNotFoundException e) {
                Log.v(TAG, "No Key Maker isKeyExist Impl. Fallback to embedded one.");
                mKeyExistMethod = null;
            }
        }

        // The three helper handles need P or later; below it they stay null, and between M and P
        // only the two key maker handles can be set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Class<?> mReflectClass =
                        Class.forName(CUSTOM_INTERFACE_HELPER_NAME, true, mClassLoader);
                mSetParameterMethods =
                        mReflectClass.getMethod("setSamsungParameter", CameraDevice.class, String.class);
                Log.v(TAG, "Custom interface setSamsungParameter Impl. from preloaded jar.");
            } catch (NoSuchMethodException e) {
                mSetParameterMethods = null;
            } catch (ClassNotFoundException e) {
                mSetParameterMethods = null;
            }

            try {
                Class<?> mReflectClass =
                        Class.forName(CUSTOM_INTERFACE_HELPER_NAME, true, mClassLoader);
                // getMethod matches the exact parameter list (int, Surface, int, int); a helper
                // method with any other signature leaves this handle null.
                mCreateOutputConfiguration =
                        mReflectClass.getMethod("createOutputConfiguration",
                                int.class, Surface.class, int.class, int.class);
                Log.v(TAG, "Custom interface createOutputConfiguration Impl. from preloaded jar.");
            } catch (NoSuchMethodException e) {
                mCreateOutputConfiguration = null;
            } catch (ClassNotFoundException e) {
                mCreateOutputConfiguration = null;
            }

            try {
                Class<?> mReflectClass =
                        Class.forName(CUSTOM_INTERFACE_HELPER_NAME, true, mClassLoader);
                mGetAvailableSamsungKeyList =
                        mReflectClass.getMethod("getAvailableSamsungKeyList", CameraCharacteristics.class, Class.class, Class.class, CameraCharacteristics.Key.class);
                Log.v(TAG, "Custom interface getAvailableSamsungKeyList Impl. from preloaded jar.");
            } catch (NoSuchMethodException e) {
                mGetAvailableSamsungKeyList = null;
            } catch (ClassNotFoundException e) {
                mGetAvailableSamsungKeyList = null;
            }
        }
    }

    private PdkUtil() {
        // NOP
    }

    /*
     * If build version is under M, return false.
     * We can use methods in types of Method (mKeyExistMethod, mSetParameterMethods..)
     * which is not null.
     * If version is greater or equal than M, and the concrete impl from stub jar is not found, it will be null.
     */
    public static boolean isInitialized() {
        // True only when all five handles resolved, which needs P or later and every looked-up
        // method present; any single null makes it false, though the other methods still run with
        // their fallbacks.
        return (
                mKeyExistMethod != null &&
                mKeyMakerMethod != null &&
                mSetParameterMethods != null &&
                mCreateOutputConfiguration != null &&
                mGetAvailableSamsungKeyList != null);
    }

    @SuppressWarnings({"javadoc", "unchecked"})
    public static <T> CameraCharacteristics.Key<T> acquireCameraCharacteristicsKey(String keyName) {
        // Looks up a field declared directly on CameraCharacteristics by its Java field name, not
        // by the key's string name, so inherited fields are not found; for example
        // "SENSOR_ORIENTATION" yields that key constant, while an unknown name logs and returns
        // null.
        Field f = null;
        try {
            f = CameraCharacteristics.class.getDeclaredField(keyName);
        } catch (NoSuchFieldException e) {
            Log.v(TAG, "No CameraCharacteristics.Key defined with name : " + keyName);
            return null;
        }
        try {
            // get(null) reads a static field; an inaccessible field falls through to the null
            // return below.
            return (CameraCharacteristics.Key<T>) f.get(null);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            Log.v(TAG, "Unable to access CameraCharacteristics.Key defined with name : " + keyName);
        }
        return null;
    }

    @SuppressWarnings({"javadoc", "unchecked"})
    public static <T> CaptureRequest.Key<T> acquireCaptureRequestKey(String keyName) {
        Field f = null;
        try {
            // Same lookup as the characteristics variant, against the fields CaptureRequest
            // declares.
            f = CaptureRequest.class.getDeclaredField(keyName);
        } catch (NoSuchFieldException e) {
            Log.v(TAG, "No CaptureRequest.Key defined with name : " + keyName);
            return null;
        }
        try {
            return (CaptureRequest.Key<T>) f.get(null);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            Log.v(TAG, "Unable to access CaptureRequest.Key defined with name : " + keyName);
        }
        return null;
    }

    @SuppressWarnings({"javadoc", "unchecked"})
    public static <T> CaptureResult.Key<T> acquireCaptureResultKey(String keyName) {
        Field f = null;
        try {
            f = CaptureResult.class.getDeclaredField(keyName);
        } catch (NoSuchFieldException e) {
            Log.v(TAG, "No CaptureResult.Key defined with name : " + keyName);
            return null;
        }
        try {
            return (CaptureResult.Key<T>) f.get(null);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            Log.v(TAG, "Unable to access CaptureResult.Key defined with name : " + keyName);
        }
        return null;
    }

    public static <T> CameraCharacteristics.Key<T> createCameraCharacteristicsKey(String name, TypeReference<T> typeReference) {
        // Here a missing key maker is an error rather than a fallback, while a failure inside the
        // reflective call logs and yields null, so callers must handle both outcomes.
        if (mKeyMakerMethod == null) {
            throw new RuntimeException("Fail to create key.");
        }
        try {
            // The name, the type taken from typeReference and the kind selector are bundled into
            // one Object[] that fills the helper's Object[] parameter; invoke's own varargs carry
            // VERSION_CODE and that array as two arguments, so name "x" becomes invoke(null, 1,
            // {"x", type, 0}).
            return (CameraCharacteristics.Key<T>) mKeyMakerMethod.invoke(null, VERSION_CODE, new Object[]{name, typeReference.getType(), KEY_CHARACTERISTIC});
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "Fail to create Camera Key.", e);
            return null;
        }
    }

    public static <T> CaptureResult.Key<T> createCaptureResultKey(String name, TypeReference<T> typeReference) {
        if (mKeyMakerMethod == null) {
            throw new RuntimeException("Fail to create key.");
        }
        try {
            // Same call as the characteristics variant but with selector 2, so the helper builds a
            // result key.
            return (CaptureResult.Key<T>) mKeyMakerMethod.invoke(null, VERSION_CODE, new Object[]{name, typeReference.getType(), KEY_CAPTURE_RESULT});
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "Fail to create Camera Key.", e);
            return null;
        }
    }

    public static <T> CaptureRequest.Key<T> createCaptureRequestKey(String name, TypeReference<T> typeReference) {
        if (mKeyMakerMethod == null) {
            throw new RuntimeException("Fail to create key.");
        }
        try {
            // Selector 1 here requests a request key.
            return (CaptureRequest.Key<T>) mKeyMakerMethod.invoke(null, VERSION_CODE, new Object[]{name, typeReference.getType(), KEY_CAPTURE_REQUEST});
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "Fail to create Camera Key.", e);
            return null;
        }
    }

    public static boolean isVendorTagExist(Object googleKey) {
        // A missing helper is reported as the key not existing, so callers cannot tell a missing
        // helper from a missing tag.
        if (mKeyExistMethod == null) {
            return false;
        }
        try {
            // The key goes in an Object[] of length one for the helper's array parameter, and the
            // returned Object is unboxed to boolean.
            return (boolean) mKeyExistMethod.invoke(null, VERSION_CODE, new Object[]{googleKey});
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "Fail to check Camera Key.", e);
            return false;
        }
    }

    /**
     * Delegates to the preloaded custom interface helper; logs and does nothing when it is unavailable.
     */
    public static void setSamsungParameter(CameraDevice cameraDevice, String parameter) {
        if (mSetParameterMethods == null) {
            Log.e(TAG, "Fail to set samsung parameter to camera device. (No implementation)");
            return;
        }

        try {
            // Any exception thrown by the helper arrives wrapped in InvocationTargetException and
            // is only logged, so the caller gets no signal that the parameter was not applied.
            mSetParameterMethods.invoke(null, cameraDevice, parameter);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "Fail to set samsung parameter to camera device.", e);
        }
    }

    public static OutputConfiguration createOutputConfiguration(int surfaceGroupId, Surface surface, int rotation, int option) {
        // Without the helper, rotation and option are dropped and a standard OutputConfiguration
        // holding only the group id and surface is returned; the same fallback follows a failed
        // call below.
        if (mCreateOutputConfiguration == null) {
            Log.e(TAG, "Fail to create custom output configuration. (No implementation)");
            return new OutputConfiguration(surfaceGroupId, surface);
        }

        try {
            return (OutputConfiguration) mCreateOutputConfiguration.invoke(
                            null, surfaceGroupId, surface, rotation, option);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "Fail to create custom output configuration.", e);
        }
        // Reached only after invoke failed, since a successful call returns above.
        return new OutputConfiguration(surfaceGroupId, surface);
    }

    @SuppressWarnings({"javadoc", "unchecked"})
    public static <TKey> List<TKey> getAvailableSamsungKeyList(CameraCharacteristics cameraCharacteristics, Class<?> metadataClass, Class<TKey> keyClass, CameraCharacteristics.Key<int[]> key) {
        // Returns null, not an empty list, when the helper is missing or the call fails, so
        // callers must null-check.
        if (mGetAvailableSamsungKeyList == null) {
            Log.e(TAG, "Fail to acquire available samsung key list. (No implementation)");
            return null;
        }

        try {
            // The arguments pass through unchanged; the cast to List<TKey> is unchecked, so
            // element types are only as correct as the helper's result for keyClass.
            return (List<TKey>) mGetAvailableSamsungKeyList.invoke(null, cameraCharacteristics, metadataClass, keyClass, key);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "Fail to acquire available samsung key list.", e);
            return null;
        }
    }
}
