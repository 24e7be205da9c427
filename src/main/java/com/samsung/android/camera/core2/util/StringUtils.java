/*
 * Formats values for log messages: deepToString walks Pairs, Pair arrays and other arrays
 * recursively, toString(Image) summarizes an Image's size, format and timestamp, and NumComparator
 * orders numeric strings by value.
 */
package com.samsung.android.camera.core2.util;

import android.media.Image;
import android.util.Pair;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class StringUtils {

    public static class NumComparator implements Comparator<String> {
        @Override
        public int compare(String item1, String item2) {
            // Both strings are parsed as Integer, so "10" sorts after "9", and a non-numeric
            // string throws NumberFormatException.
            if (Integer.valueOf(item1) > Integer.valueOf(item2))
                return 1;
            else if (Integer.valueOf(item1) < Integer.valueOf(item2))
                return -1;
            else
                return 0;
        }
    }

    public static String deepToString(Object object) {
        if (object instanceof Pair<?,?>)
            return deepToString((Pair<?,?>)object);

        // Pair arrays reach their own overload before the general array branch, so each element
        // prints as (first, second).
        if (object instanceof Pair<?,?>[])
            return deepToString((Pair[])object);

        if (object == null)
            return "null";

        // Other arrays, primitive ones included, pass through ArrayUtils.toObjectArray and are
        // printed by Arrays.deepToString.
        return object.getClass().isArray() ?
                Arrays.deepToString(ArrayUtils.toObjectArray(object)) :
                object.toString();
    }

    public static <T1, T2> String deepToString(Pair<T1, T2> pair) {
        if (pair == null)
            return "null";

        return String.format(Locale.UK,
                "(%s, %s)", deepToString(pair.first), deepToString(pair.second));
    }

    public static <T1, T2> String deepToString(Pair<T1, T2>[] pairs) {
        if (pairs == null)
            return "null";

        StringBuilder sb = new StringBuilder("[");
        if (pairs.length > 0) {
            for (Pair<T1, T2> pair : pairs) {
                sb.append(deepToString(pair));
                sb.append(", ");
            }
            // Drops the trailing separator; two pairs give "[(1, a), (2, b)]", and an empty array
            // gives "[]".
            sb.delete(sb.lastIndexOf(", "), sb.length());
        }
        sb.append("]");
        return sb.toString();
    }

    public static String toString(Image image) {
        if (image == null)
            return "null";

        return String.format(Locale.UK,
                "%s - size %dx%d, format %d, timestamp %d",
                image.getClass().getSimpleName(),
                image.getWidth(),
                image.getHeight(),
                image.getFormat(),
                image.getTimestamp());
    }
}
