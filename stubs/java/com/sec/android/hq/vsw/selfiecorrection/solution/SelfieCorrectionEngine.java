/*
 * Stand-in for the vendor selfie correction engine
 * (com.sec.android.hq.vsw.selfiecorrection.solution), which undoes the stretch that a wide lens
 * gives faces away from the centre of the picture. Here each face (from active array coordinates,
 * through the crop region, to the picture) is shrunk about its own centre by 1 / cos of its field
 * angle, the angle whose tangent is tan(fov / 2) times the face centre's distance from the picture
 * centre as a fraction of the half diagonal. The NV21 picture (with row stride and height slice)
 * is corrected in place, luma and chroma alike. The lens calibration and the orientation are not
 * needed for that.
 */
package com.sec.android.hq.vsw.selfiecorrection.solution;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;

public class SelfieCorrectionEngine {
    private static boolean sInitialized;

    private SelfieCorrectionEngine() {
    }

    public static synchronized void InitNative(int width, int height) {
        sInitialized = true;
    }

    public static synchronized void ReleaseNative() {
        sInitialized = false;
    }

    public static void setContext(Context context) {
    }

    public static synchronized void RunFaceUndistortionWithPadding(byte[] nv21, byte[] calibration, int width,
            int height, int rowStride, int heightSlice, int orientation, Rect activeArray, Rect cropRegion,
            Face[] faces, int fov) {
        Rect crop = cropRegion != null ? cropRegion : activeArray;
        if (!sInitialized || faces == null || crop == null || crop.isEmpty() || fov <= 0 || fov >= 180) {
            return;
        }

        int stride = Math.max(rowStride, width);
        int chromaStart = stride * Math.max(heightSlice, height);
        double tanHalfFov = Math.tan(Math.toRadians(fov) / 2);
        double halfDiagonal = Math.hypot(width / 2.0, height / 2.0);
        for (Face face : faces) {
            Rect bounds = face.getBounds();
            Rect region = new Rect(
                    (bounds.left - crop.left) * width / crop.width(), (bounds.top - crop.top) * height / crop.height(),
                    (bounds.right - crop.left) * width / crop.width(), (bounds.bottom - crop.top) * height / crop.height());
            if (!region.intersect(0, 0, width, height)) {
                continue;
            }

            double distance = Math.hypot(region.exactCenterX() - width / 2.0, region.exactCenterY() - height / 2.0);
            double scale = Math.hypot(1, distance / halfDiagonal * tanHalfFov);
            shrink(nv21, 0, stride, 1, region.left, region.top, region.right, region.bottom,
                    region.exactCenterX(), region.exactCenterY(), scale, width, height);
            shrink(nv21, chromaStart, stride, 2, region.left / 2, region.top / 2, region.right / 2, region.bottom / 2,
                    region.exactCenterX() / 2, region.exactCenterY() / 2, scale, width / 2, height / 2);
        }
    }

    /**
     * Each pixel of the box takes the one that lies scale times as far from the centre, so the
     * content shrinks towards the centre; pixelBytes is 1 for luma and 2 for the VU pairs.
     */
    private static void shrink(byte[] image, int start, int stride, int pixelBytes, int left, int top, int right,
            int bottom, double centerX, double centerY, double scale, int planeWidth, int planeHeight) {
        byte[] source = image.clone();
        for (int y = top; y < bottom; y++) {
            int fromY = (int) Math.max(0, Math.min(planeHeight - 1, Math.round(centerY + (y - centerY) * scale)));
            for (int x = left; x < right; x++) {
                int fromX = (int) Math.max(0, Math.min(planeWidth - 1, Math.round(centerX + (x - centerX) * scale)));
                for (int i = 0; i < pixelBytes; i++) {
                    image[start + y * stride + x * pixelBytes + i] = source[start + fromY * stride + fromX * pixelBytes + i];
                }
            }
        }
    }
}
