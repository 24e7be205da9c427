/*
 * Unchecked exception whose constructors build the message in three ways: as given, as the given
 * text plus the cause's message ("busy" with cause "timeout" gives "busy, cause: timeout"), or as
 * the cause's message alone; the cause must not be null.
 */
package com.samsung.android.camera.core2.exception;

import java.util.Locale;

/**
 * Signals that an operation request to {@code ArCoreSession} is invalid.
 *
 */
public class ArCoreOperationException extends RuntimeException {
    public ArCoreOperationException(String message) {
        super(message);
    }

    public ArCoreOperationException(String message, Throwable cause) {
        super(getCombinedMessage(message, cause), cause);
    }

    public ArCoreOperationException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    private static String getCombinedMessage(String message, Throwable cause) {
        return String.format(Locale.UK, "%s, cause: %s", message, cause.getMessage());
    }
}
