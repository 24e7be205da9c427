package com.samsung.android.camera.core2.makerwrapper;

import java.util.Locale;

/**
 * Maker wrapper specific exception.
 */
public class MakerWrapperException extends RuntimeException {

    /**
     * The only reason code defined here. The constructors accept any int and do not check it
     * against this value.
     */
    public static final int ST_PERMISSION_DENIED = 0x01;

    private final int mReason;


    /**
     * Instantiates a new Maker wrapper exception.
     *
     * @param message the message
     * @param reason  the reason
     */
    public MakerWrapperException(String message, int reason) {
        super(message);
        // Unchecked, so callers are not forced to catch it; getReason is the only way to tell
        // failures apart.
        mReason = reason;
    }

    /**
     * Instantiates a new Maker wrapper exception.
     *
     * @param message the message
     * @param cause   the cause
     * @param reason  the reason
     */
    public MakerWrapperException(String message, Throwable cause, int reason) {
        // For message "open failed", a cause with message "denied" and reason 0x01, this gives
        // "open failed, cause: denied, mReason: 1". A null cause throws NullPointerException while
        // the message is being built.
        super(getCombinedMessage(message, cause, reason), cause);
        mReason = reason;
    }

    /**
     * Instantiates a new Maker wrapper exception.
     *
     * @param cause  the cause
     * @param reason the reason
     */
    public MakerWrapperException(Throwable cause, int reason) {
        // The message is taken from the cause, so it is null when the cause has none; a null cause
        // throws NullPointerException.
        super(cause.getMessage(), cause);
        mReason = reason;
    }

    /**
     * Gets the failure reason.
     *
     * @return the reason
     */
    public int getReason() {
        return mReason;
    }

    /**
     * Gets the combined message.
     *
     * @param message the message
     * @param cause   the cause
     * @param reason  the reason
     * @return the combined message
     */
    private static String getCombinedMessage(String message, Throwable cause, int reason) {
        return String.format(Locale.UK, "%s, cause: %s, mReason: %d", message, cause.getMessage(), reason);
    }
}
