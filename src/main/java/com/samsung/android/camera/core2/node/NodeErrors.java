/*
 * Integer status codes for results returned by native code, with zero meaning success and every
 * failure a negative value.
 */
package com.samsung.android.camera.core2.node;

import android.system.OsConstants;

/**
 * class for Errors/results/status that return value of native.
 */
public class NodeErrors {
    public static final int OK = 0;
    /**
     * Status (<0)
     */
    public static final int UNKNOWN_ERROR =       (0x80000000);
    /**
     * Most failures are the negated errno constant from android.system.OsConstants, so they match
     * a native call that returns -errno.
     */
    public static final int NO_MEMORY =           -OsConstants.ENOMEM;
    public static final int INVALID_OPERATION =   -OsConstants.ENOSYS;
    public static final int BAD_VALUE =           -OsConstants.EINVAL;
    /**
     * 0x80000000 is Integer.MIN_VALUE, so BAD_TYPE and FAILED_TRANSACTION sit just above it, still
     * negative and well away from small negated errno values.
     */
    public static final int BAD_TYPE =           (0x80000000+1);
    public static final int NAME_NOT_FOUND =      -OsConstants.ENOENT;
    public static final int PERMISSION_DENIED =   -OsConstants.EPERM;
    public static final int NO_INIT =             -OsConstants.ENODEV;
    public static final int ALREADY_EXISTS =      -OsConstants.EEXIST;
    public static final int DEAD_OBJECT =         -OsConstants.EPIPE;

    public static final int FAILED_TRANSACTION =  (0x80000000+2);

    public static final int JPARKS_BROKE_IT =   -OsConstants.EPIPE;


    public static final int BAD_INDEX =           -OsConstants.EOVERFLOW;
    public static final int NOT_ENOUGH_DATA =     -OsConstants.ENODATA;
    public static final int WOULD_BLOCK =         -OsConstants.EAGAIN;
    public static final int TIMED_OUT =           -OsConstants.ETIMEDOUT;
    public static final int UNKNOWN_TRANSACTION = -OsConstants.EBADMSG;

    /**
     * NO_ERROR is an alias of OK, so either name tests for success.
     */
    public static final int NO_ERROR = OK;
}
