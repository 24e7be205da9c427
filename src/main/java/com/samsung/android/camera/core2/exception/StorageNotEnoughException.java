/*
 * Unchecked exception; given a message and a cause it stores "message, cause: causeMessage", so
 * "full" plus a cause reading "io" gives "full, cause: io", while the cause-only form copies the
 * cause's message unchanged.
 */
package com.samsung.android.camera.core2.exception;

import java.util.Locale;

/**
 * Signals that this device is low on storage.
 *
 */
public class StorageNotEnoughException extends RuntimeException {
    public StorageNotEnoughException(String message) {
        super(message);
    }

    public StorageNotEnoughException(String message, Throwable cause) {
        super(getCombinedMessage(message, cause), cause);
    }

    public StorageNotEnoughException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    private static String getCombinedMessage(String message, Throwable cause) {
        return String.format(Locale.UK, "%s, cause: %s", message, cause.getMessage());
    }
}
