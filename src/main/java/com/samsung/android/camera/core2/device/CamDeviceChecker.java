/*
 * Static null checks that throw a CamDeviceException of the given type and otherwise hand the
 * value back, so a check can wrap an assignment. One overload checks only when its condition is
 * true, and another adds a message to the exception.
 */
package com.samsung.android.camera.core2.device;

import com.samsung.android.camera.core2.exception.CamDeviceException;

class CamDeviceChecker {
    public static <T> T checkNotNull(T reference, CamDeviceException.Type exceptionType) throws CamDeviceException {
        if (reference == null) {
            throw new CamDeviceException(exceptionType);
        }
        return reference;
    }

    public static <T> T checkNotNull(boolean condition, T reference, CamDeviceException.Type exceptionType)
            throws CamDeviceException {
        if (condition && reference == null) {
            throw new CamDeviceException(exceptionType);
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, CamDeviceException.Type exceptionType, String exceptionMsg)
            throws CamDeviceException {
        if (reference == null) {
            throw new CamDeviceException(exceptionType, exceptionMsg);
        }
        return reference;
    }
}
