/*
 * Static argument checks that callers run before using a value. A check returns normally when its
 * condition holds; otherwise it throws NullPointerException for a null value or element, and
 * IllegalArgumentException for a wrong size, sign, membership or denominator. Messages are
 * formatted with Locale.UK, so the numbers in them read the same whatever the device locale.
 */
package com.samsung.android.camera.core2.util;

import android.util.Rational;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Argument checks: each throws with a message naming the argument when its condition fails.
 */
public class ConditionChecker {
    /**
     * Holds only static methods, so it is never instantiated.
     */
    private ConditionChecker() {
        // NOP
    }

    /**
     * Throws with no message at all; use the overload with a name when the message should say
     * which argument was null.
     */
    public static void checkNotNull(Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
    }

    public static void checkNotNull(Object object, String name) {
        if (object == null) {
            throw new NullPointerException(String.format(Locale.UK, "%s must not be null", name));
        }
    }

    /**
     * A null, an empty string, an empty collection or an empty array is refused.
     */
    public static void checkNotEmpty(Object object, String name) {
        checkNotNull(object, name);
        // The null check above runs first, so getClass below cannot throw. Any other type, such as
        // an Integer, counts as not empty, and a string of spaces passes: "" is refused, " " is
        // not.
        boolean empty = (object instanceof CharSequence && ((CharSequence) object).length() == 0)
                || (object instanceof Collection && ((Collection<?>) object).isEmpty())
                || (object.getClass().isArray() && java.lang.reflect.Array.getLength(object) == 0);
        if (empty) {
            throw new IllegalArgumentException(String.format(Locale.UK, "%s must not be empty", name));
        }
    }

    public static void checkPositive(int value, String name) {
        // Zero fails as well as negatives: checkPositive(0, "width") throws "width must be
        // positive, but 0".
        if (value <= 0) {
            throw new IllegalArgumentException(String.format(Locale.UK, "%s must be positive, but %d", name, value));
        }
    }

    /**
     * Takes a long, so int values widen to it; zero passes.
     */
    public static void checkNonnegative(long value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(String.format(Locale.UK, "%s must be nonnegative, but %d", name, value));
        }
    }

    public static void checkArrayLengthNotZero(String[] array, String name) {
        checkNotNull(array, name);
        if (array.length == 0) {
            throw new IllegalArgumentException(String.format(Locale.UK, "%s must not be zero length", name));
        }
    }

    /**
     * Reports the first null it meets: {a, null, null} named "items" throws "items[1] must not be
     * null".
     */
    public static void checkArrayElementsNotNull(Object[] array, String name) {
        checkNotNull(array, name);
        for (int i = 0; i < array.length; i++) {
            if (array[i] == null) {
                throw new NullPointerException(String.format(Locale.UK, "%s[%d] must not be null", name, i));
            }
        }
    }

    public static void checkArrayElementsContainsValue(int value, Integer[] array, String name) {
        // The value is boxed and compared with equals, so matching is by value; null elements in
        // the array never match.
        if (!Arrays.asList(array).contains(value)) {
            throw new IllegalArgumentException(String.format(Locale.UK, "%s must be one of %s, but %d", name,
                    Arrays.toString(array), value));
        }
    }

    public static void checkCollectionMinimumSize(List<?> list, int minimumSize, String name) {
        checkNotNull(list, name);
        // A minimumSize of 0 or less refuses only a null list.
        if (list.size() < minimumSize) {
            throw new IllegalArgumentException(String.format(Locale.UK, "%s must have at least %d elements, but %d",
                    name, minimumSize, list.size()));
        }
    }

    public static void checkDenominator(Rational rational, String name) {
        checkNotNull(rational, name);
        // Rational stores infinities with a zero denominator and NaN as 0/0, so those values are
        // refused here.
        if (rational.getDenominator() == 0) {
            throw new IllegalArgumentException(String.format(Locale.UK, "%s must not have a zero denominator", name));
        }
    }
}
