package com.samsung.android.camera.core2.exception;

import android.util.AndroidException;

import java.util.Locale;

/**
 * An exception about camera device.
 *
 * <p>
 *     This object has additional information of type that indicates the cause of the exception.
 *     You can handle this error with proper error number or default error message from {@link Type#getId()},
 *     {@link Type#getDefaultMessage()}.
 * </p>
 */

public class CamDeviceException extends AndroidException {
    private final Type mType;

    /**
     * Use one of the types from {@link Type}.
     */
    public enum Type {
        NO_CAPTURE_SESSION(1, "There is no capture session"),
        NO_PREVIEW_SURFACE(11, "There is no preview surface"),
        NO_RECORD_SURFACE(12, "There is no record surface"),
        NO_EXTRA_SURFACE(13, "There is no extra surface"),
        NO_PREVIEW_IMAGE_READER(14, "There is no preview image reader"),
        NO_PICTURE_IMAGE_READER(15, "There is no picture image reader"),
        NO_PICTURE_IMAGE_WRITER(16, "There is no picture image writer"),
        NO_THUMBNAIL_IMAGE_READER(17, "There is no thumbnail image reader"),
        NO_PREVIEW_DEPTH_READER(18, "There is no preview depth reader"),
        NO_PICTURE_DEPTH_READER(19, "There is no picture depth reader"),

        NO_DEFERRED_PREVIEW_OUTPUT_CONFIGURATION(21, "There is no deferred preview output configuration"),

        NO_REQUEST_BUILDER(31, "There is no request builder"),

        ILLEGAL_ARGUMENT(41, "Illegal argument"),
        INVALID_OPERATION(42, "Invalid operation"),
        UNSUPPORTED_OS_VERSION(43, "Unsupported OS version"),
        UNSUPPORTED_OPERATION(44, "Unsupported operation");

        /**
         * Ids are grouped by tens: 1 for session, 11 to 19 for surfaces and readers, 21 for
         * deferred output, 31 for builders, and 41 and up for general errors.
         */
        int id;
        String defaultMessage;

        Type(int id, String defaultMessage) {
            this.id = id;
            this.defaultMessage = defaultMessage;
        }

        public int getId() {
            return id;
        }

        public String getDefaultMessage() {
            return defaultMessage;
        }
    }

    /**
     * Creates a CamDeviceException with only information of type of the exception.
     */
    public CamDeviceException(Type type) {
        super(type.getDefaultMessage());
        mType = type;
    }

    /**
     * Creates a CamDeviceException with a detailed message of the exception.
     */
    public CamDeviceException(Type type, String message) {
        super(getCombinedMessage(type, message));
        mType = type;
    }

    /**
     * Creates a CamDeviceException with a detailed message of the exception
     * and a Throwable that caused the exception.
     */
    public CamDeviceException(Type type, String message, Throwable cause) {
        // The message nests as "TYPE (id): message, cause: ...", but the cause is not chained, so
        // getCause() returns null.
        super(getCombinedMessage(getCombinedMessage(type, message), cause));
        mType = type;
    }

    /**
     * Creates a CamDeviceException with a Throwable that caused the exception.
     */
    public CamDeviceException(Type type, Throwable cause) {
        // The cause contributes only its message text; getCause() stays null and a null cause
        // throws NullPointerException.
        super(getCombinedMessage(type.getDefaultMessage(), cause));
        mType = type;
    }

    private static String getCombinedMessage(Type type, String message) {
        // Locale.UK keeps the digits ASCII, for example "ILLEGAL_ARGUMENT (41): bad size".
        return String.format(Locale.UK, "%s (%d): %s", type.name(), type.getId(), message);
    }

    private static String getCombinedMessage(String message, Throwable cause) {
        return String.format(Locale.UK, "%s, cause: %s", message, cause.getMessage());
    }

    /**
     * The type is fixed at construction and is never null unless a null was passed in.
     */
    public final Type getType() {
        return mType;
    }
}
