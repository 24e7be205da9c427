/*
 * Unchecked exception; both constructors that take a cause call cause.getMessage(), so a null
 * cause fails with NullPointerException, and the combined form joins the text and the cause
 * message with ", cause: ".
 */
package com.samsung.android.camera.core2.exception;

import java.util.Locale;

/**
 * Signals that an operation request to {@code CamDevice} is invalid.
 *
 */
public class InvalidOperationException extends RuntimeException {
    public InvalidOperationException(String message) {
        super(message);
    }

    public InvalidOperationException(String message, Throwable cause) {
        super(getCombinedMessage(message, cause), cause);
    }

    public InvalidOperationException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    private static String getCombinedMessage(String message, Throwable cause) {
        return String.format(Locale.UK, "%s, cause: %s", message, cause.getMessage());
    }
}
