/*
 * Stand-in for the device framework's buffered filter processor
 * (com.samsung.android.camera.filter), which runs the set filter on an NV21 picture (with row
 * stride and height slice) and returns it packed. The basic filters work on each pixel's colour,
 * blended with the original by "intensity=<0..100>" (100 when not given): Mono drops the colour,
 * Sepia sets a warm brown, Warm and Cool shift it towards red or blue, and Vivid strengthens it.
 * FaceShapeCorrection narrows the lower half of the face given by "FA=<count>,LE=..,TO=..,RI=..,
 * BO=.." (-1000..1000 over the picture) by 5% towards its middle; with no face given it leaves
 * the picture as it is. Without a filter the picture is only packed.
 */
package com.samsung.android.camera.filter;

import java.util.HashMap;
import java.util.Map;

public class SemFilterBufferedProcessor {
    private static final int COLOUR_SHIFT = 16;
    private static final double FACE_NARROWING = 1.05;

    private final Map<String, Integer> mParameters = new HashMap<>();
    private SemFilter mFilter;
    private boolean mInitialized;

    public void initialize() {
        mInitialized = true;
    }

    public void release() {
        mInitialized = false;
        mFilter = null;
        mParameters.clear();
    }

    /**
     * A new filter starts with no parameters.
     */
    public void setFilter(SemFilter filter) {
        mFilter = filter;
        mParameters.clear();
    }

    /**
     * Takes "key=value" pairs with integer values, separated by commas.
     */
    public void setFilterParameter(String parameter) {
        for (String pair : parameter.split(",")) {
            String[] keyValue = pair.split("=");
            if (keyValue.length == 2) {
                try {
                    mParameters.put(keyValue[0].trim(), Integer.parseInt(keyValue[1].trim()));
                } catch (NumberFormatException e) {
                    // Not a value this processor uses.
                }
            }
        }
    }

    public byte[] processImage(byte[] nv21, int width, int height, int imageCount, int rowStride,
            int heightSlice, boolean reserved) {
        if (!mInitialized) {
            throw new IllegalStateException("processImage - not initialized");
        }

        int stride = Math.max(rowStride, width);
        int chromaStart = stride * Math.max(heightSlice, height);
        byte[] output = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            System.arraycopy(nv21, y * stride, output, y * width, width);
        }
        for (int y = 0; y < height / 2; y++) {
            System.arraycopy(nv21, chromaStart + y * stride, output, width * height + y * width, width);
        }

        if (mFilter == null) {
            return output;
        } else if (SemFilterManager.FACE_SHAPE_CORRECTION.equals(mFilter.getFilterName())) {
            correctFaceShape(output, width, height);
        } else {
            applyColour(output, width * height, mFilter.getFilterName());
        }
        return output;
    }

    private void applyColour(byte[] image, int chromaStart, String filterName) {
        int intensity = Math.max(0, Math.min(100, mParameters.getOrDefault("intensity", 100)));
        for (int i = chromaStart; i + 1 < image.length; i += 2) {
            int v = (image[i] & 0xFF) - 128;
            int u = (image[i + 1] & 0xFF) - 128;
            int targetV;
            int targetU;
            switch (filterName) {
                case "Mono":
                    targetV = 0;
                    targetU = 0;
                    break;
                case "Sepia":
                    targetV = COLOUR_SHIFT;
                    targetU = -COLOUR_SHIFT;
                    break;
                case "Warm":
                    targetV = v + COLOUR_SHIFT;
                    targetU = u - COLOUR_SHIFT;
                    break;
                case "Cool":
                    targetV = v - COLOUR_SHIFT;
                    targetU = u + COLOUR_SHIFT;
                    break;
                case "Vivid":
                    targetV = v * 3 / 2;
                    targetU = u * 3 / 2;
                    break;
                default:
                    return;
            }
            image[i] = (byte) clamp(128 + v + (targetV - v) * intensity / 100);
            image[i + 1] = (byte) clamp(128 + u + (targetU - u) * intensity / 100);
        }
    }

    private void correctFaceShape(byte[] image, int width, int height) {
        Integer left = mParameters.get("LE");
        Integer top = mParameters.get("TO");
        Integer right = mParameters.get("RI");
        Integer bottom = mParameters.get("BO");
        if (mParameters.getOrDefault("FA", 0) <= 0 || left == null || top == null || right == null || bottom == null) {
            return;
        }

        int faceLeft = Math.max(0, toPixel(left, width));
        int faceRight = Math.min(width, toPixel(right, width));
        int chinTop = Math.max(0, (toPixel(top, height) + toPixel(bottom, height)) / 2);
        int faceBottom = Math.min(height, toPixel(bottom, height));
        double centerX = (faceLeft + faceRight) / 2.0;
        narrow(image, 0, width, 1, faceLeft, faceRight, chinTop, faceBottom, centerX);
        narrow(image, width * height, width, 2, faceLeft / 2, faceRight / 2, chinTop / 2, faceBottom / 2, centerX / 2);
    }

    /**
     * Each pixel of the rows takes the one FACE_NARROWING times as far from the middle, so the
     * content narrows; pixelBytes is 1 for luma and 2 for the VU pairs.
     */
    private static void narrow(byte[] image, int start, int rowBytes, int pixelBytes, int left, int right,
            int top, int bottom, double centerX) {
        int planeWidth = rowBytes / pixelBytes;
        byte[] row = new byte[rowBytes];
        for (int y = top; y < bottom; y++) {
            System.arraycopy(image, start + y * rowBytes, row, 0, rowBytes);
            for (int x = left; x < right; x++) {
                int fromX = (int) Math.max(0, Math.min(planeWidth - 1, Math.round(centerX + (x - centerX) * FACE_NARROWING)));
                for (int i = 0; i < pixelBytes; i++) {
                    image[start + y * rowBytes + x * pixelBytes + i] = row[fromX * pixelBytes + i];
                }
            }
        }
    }

    private static int toPixel(int normalized, int length) {
        return (int) ((long) (normalized + 1000) * length / 2000);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
