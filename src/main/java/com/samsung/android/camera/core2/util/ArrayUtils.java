package com.samsung.android.camera.core2.util;

import android.util.Range;
import android.util.Size;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Array helpers. The sort methods sort in place and return what they were given: order 0 puts
 * the largest first (by area for sizes, by upper then lower bound for ranges), any other order
 * the smallest first.
 */
public class ArrayUtils {
    /**
     * The area is computed in long so width times height cannot overflow int. Sizes of equal area
     * go by width, so 1x4 sorts before 2x2.
     */
    private static final Comparator<Size> SIZE_ASCENDING =
            Comparator.comparingLong((Size size) -> (long) size.getWidth() * size.getHeight())
                    .thenComparingInt(Size::getWidth);
    /**
     * Equal upper bounds go by lower bound, so [15, 30] sorts before [30, 30] ascending.
     */
    private static final Comparator<Range<Integer>> RANGE_ASCENDING =
            Comparator.comparing((Range<Integer> range) -> range.getUpper()).thenComparing(Range::getLower);

    private ArrayUtils() {
        // NOP
    }

    public static Size[] sortSizeArray(Size[] array, int order) {
        Arrays.sort(array, (order == 0) ? SIZE_ASCENDING.reversed() : SIZE_ASCENDING);
        return array;
    }

    public static List<Size> sortSizeList(List<Size> list, int order) {
        list.sort((order == 0) ? SIZE_ASCENDING.reversed() : SIZE_ASCENDING);
        return list;
    }

    public static Range<Integer>[] sortIntegerRangeArray(Range<Integer>[] array, int order) {
        Arrays.sort(array, (order == 0) ? RANGE_ASCENDING.reversed() : RANGE_ASCENDING);
        return array;
    }

    /**
     * The largest size by area, or null for a null or empty list.
     */
    public static Size getMaxSize(List<Size> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        // get() cannot fail because the list is not empty.
        return list.stream().max(SIZE_ASCENDING).get();
    }

    /**
     * Whether an array (primitive or not) or a collection holds the value; a null container holds
     * nothing.
     */
    public static boolean contains(Object container, Object value) {
        if (container == null) {
            return false;
        }
        // The collection case comes first because Array.getLength throws IllegalArgumentException
        // for anything that is not an array.
        if (container instanceof Collection) {
            return ((Collection<?>) container).contains(value);
        }
        int length = Array.getLength(container);
        for (int i = 0; i < length; i++) {
            // Array.get boxes primitives, so an int array matches an Integer value but not a Long.
            // Objects.equals lets null elements match a null value.
            if (Objects.equals(Array.get(container, i), value)) {
                return true;
            }
        }
        return false;
    }

    public static byte[] addAll(byte[] first, byte[] second) {
        if (first == null) {
            // The result is always a new array, never an argument. Two nulls give null.
            return (second == null) ? null : second.clone();
        }
        if (second == null) {
            return first.clone();
        }
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * A primitive array boxed into an Object array; an Object array as it is.
     */
    public static Object[] toObjectArray(Object array) {
        if (array instanceof Object[]) {
            // Not copied: writes to the result show in the given array.
            return (Object[]) array;
        }
        // Array.getLength throws IllegalArgumentException when the argument is not an array.
        int length = Array.getLength(array);
        Object[] result = new Object[length];
        for (int i = 0; i < length; i++) {
            result[i] = Array.get(array, i);
        }
        return result;
    }
}
