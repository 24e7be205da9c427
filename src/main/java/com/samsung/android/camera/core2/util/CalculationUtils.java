package com.samsung.android.camera.core2.util;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.util.Size;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collection;

/**
 * Arithmetic and coordinate helpers. multiply and divide work in BigDecimal from the decimal
 * string of each value, so a float such as 1.8f multiplied by 100 gives exactly 180.
 * Normalized coordinates run from -1000 to 1000 across the image, as the camera's face and
 * region coordinates do. The rectangle and point conversions change their argument in place.
 */
public class CalculationUtils {
    private static final int NORMALIZE_MIN = -1000;
    private static final int NORMALIZE_RANGE = 2000;

    private CalculationUtils() {
        // NOP
    }

    public static BigDecimal multiply(float a, float b) {
        // The result's scale is the sum of both scales: "1.8" times "100.0" gives 180.00.
        return new BigDecimal(Float.toString(a)).multiply(new BigDecimal(Float.toString(b)));
    }

    public static BigDecimal multiply(double a, double b) {
        return new BigDecimal(Double.toString(a)).multiply(new BigDecimal(Double.toString(b)));
    }

    public static BigDecimal divide(long dividend, long divisor) {
        // DECIMAL64 keeps 16 significant digits, so 1 / 3 gives 0.3333333333333333. A zero divisor
        // throws ArithmeticException.
        return BigDecimal.valueOf(dividend).divide(BigDecimal.valueOf(divisor), MathContext.DECIMAL64);
    }

    public static BigDecimal divide(long dividend, long divisor, int scale) {
        // divide(2, 3, 2) gives 0.67. A zero divisor throws ArithmeticException.
        return BigDecimal.valueOf(dividend).divide(BigDecimal.valueOf(divisor), scale, RoundingMode.HALF_UP);
    }

    /**
     * The quotient, or 0 when the divisor is 0.
     */
    public static float floatDivide(float dividend, float divisor) {
        // -0f also equals 0f, so it gives 0 too.
        return (divisor == 0f) ? 0f : dividend / divisor;
    }

    /**
     * The part of total that value is, in whole percent; 0 when total is 0.
     */
    public static int percentage(int value, int total) {
        // The product is taken in long so value * 100 cannot overflow. The result truncates: 1 of
        // 3 gives 33.
        return (total == 0) ? 0 : (int) ((long) value * 100 / total);
    }

    public static int alignUp(int value, int align) {
        // For a non-negative value and a positive align: alignUp(13, 8) = 16 and alignUp(16, 8) =
        // 16.
        return (value + align - 1) / align * align;
    }

    public static int alignDown(int value, int align) {
        // For a non-negative value and a positive align: alignDown(13, 8) = 8.
        return value / align * align;
    }

    /**
     * gcd(12, 18) = 6 and gcd(0, 0) = 0. The final abs makes the sign of the inputs irrelevant.
     */
    public static int gcd(int a, int b) {
        while (b != 0) {
            int r = a % b;
            a = b;
            b = r;
        }
        return Math.abs(a);
    }

    /**
     * The greatest common divisor of all the values; 0 for none.
     */
    public static int gcd(Collection<Integer> values) {
        // Starting at 0 works because gcd(0, x) is |x|.
        int result = 0;
        for (int value : values) {
            result = gcd(result, value);
        }
        return result;
    }

    public static int lcm(int a, int b) {
        // Dividing before multiplying keeps the intermediate small: lcm(4, 6) = 4 / 2 * 6 = 12.
        return (a == 0 || b == 0) ? 0 : Math.abs(a / gcd(a, b) * b);
    }

    /**
     * Mirrors the rectangle left to right within an image of the given size.
     */
    public static void convertRectToHorizontalFlippedRect(Rect rect, Size size) {
        // The old left is saved because rect.left is overwritten first. Width 100 with left 10,
        // right 30 gives left 70, right 90.
        int left = rect.left;
        rect.left = size.getWidth() - rect.right;
        rect.right = size.getWidth() - left;
    }

    /**
     * Maps a rectangle from active array coordinates to the coordinates of an image of the given
     * size cropped from the crop region (the whole active array when there is no crop region). A
     * null rectangle, as the bokeh nodes pass when there is no AF region, stays null.
     */
    public static void convertRectActiveArrayBaseToImageBase(Rect rect, Size imageSize, Rect activeArraySize,
                                                             Rect cropRegion) {
        if (rect == null) return;
        // Without a crop region the whole active array, from 0,0, is the source.
        Rect crop = (cropRegion != null) ? cropRegion : new Rect(0, 0, activeArraySize.width(), activeArraySize.height());
        // With crop 0,0-4000,3000 and image 2000x1500, left 1000 becomes 1000 * 2000 / 4000 = 500.
        rect.set(scale(rect.left - crop.left, imageSize.getWidth(), crop.width()),
                scale(rect.top - crop.top, imageSize.getHeight(), crop.height()),
                scale(rect.right - crop.left, imageSize.getWidth(), crop.width()),
                scale(rect.bottom - crop.top, imageSize.getHeight(), crop.height()));
    }

    /**
     * Maps a rectangle from the coordinates of an image of the given size, cropped from the crop
     * region, back to active array coordinates.
     */
    public static void convertRectImageBaseToActiveArrayBase(Rect rect, Size imageSize, Rect cropRegion) {
        // cropRegion must not be null here. With an image 2000 wide and a crop 4000 wide at left
        // 100, x 500 becomes 500 * 4000 / 2000 + 100 = 1100.
        rect.set(crop(rect.left, cropRegion.width(), imageSize.getWidth(), cropRegion.left),
                crop(rect.top, cropRegion.height(), imageSize.getHeight(), cropRegion.top),
                crop(rect.right, cropRegion.width(), imageSize.getWidth(), cropRegion.left),
                crop(rect.bottom, cropRegion.height(), imageSize.getHeight(), cropRegion.top));
    }

    /**
     * Normalizes a Rect, or an int array of x,y pairs, from image coordinates.
     */
    public static void convertRectImageBaseToNormalizeArrayBase(Object rectOrPoints, int width, int height) {
        // Arguments of any other type are left unchanged.
        if (rectOrPoints instanceof Rect) {
            Rect rect = (Rect) rectOrPoints;
            rect.set(normalize(rect.left, width), normalize(rect.top, height),
                    normalize(rect.right, width), normalize(rect.bottom, height));
        } else if (rectOrPoints instanceof int[]) {
            int[] points = (int[]) rectOrPoints;
            // An odd trailing element is left as it is.
            for (int i = 0; i + 1 < points.length; i += 2) {
                points[i] = normalize(points[i], width);
                points[i + 1] = normalize(points[i + 1], height);
            }
        }
    }

    /**
     * Maps a face's bounds and landmarks from normalized coordinates to image coordinates.
     */
    public static void convertFaceNormalizeArrayBaseToImageBase(Face face, int width, int height) {
        Rect bounds = face.getBounds();
        bounds.set(denormalize(bounds.left, width), denormalize(bounds.top, height),
                denormalize(bounds.right, width), denormalize(bounds.bottom, height));
        for (Point point : new Point[]{face.getLeftEyePosition(), face.getRightEyePosition(), face.getMouthPosition()}) {
            if (point != null) {
                point.set(denormalize(point.x, width), denormalize(point.y, height));
            }
        }
    }

    private static int scale(int value, int to, int from) {
        // The product is taken in long to avoid int overflow, then truncated toward zero. from
        // must not be 0.
        return (int) ((long) value * to / from);
    }

    private static int crop(int value, int cropLength, int imageLength, int offset) {
        return scale(value, cropLength, imageLength) + offset;
    }

    private static int normalize(int value, int length) {
        // 0 maps to -1000 and length maps to 1000. With length 4000, 1000 maps to 1000 * 2000 /
        // 4000 - 1000 = -500.
        return scale(value, NORMALIZE_RANGE, length) + NORMALIZE_MIN;
    }

    private static int denormalize(int value, int length) {
        // The inverse of normalize: with length 4000, -500 maps to 500 * 4000 / 2000 = 1000.
        return scale(value - NORMALIZE_MIN, length, NORMALIZE_RANGE);
    }
}
