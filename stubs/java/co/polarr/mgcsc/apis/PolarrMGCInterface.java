/*
 * Stand-in for the composition-guide SDK (co.polarr.mgcsc.apis), which suggests how to move and
 * turn the camera for a better composition. Here the subject is the largest detected face, or else
 * the centre of what stands out from the frame's mean brightness (luma samples weighted by the
 * square of their distance from the mean). The suggested move brings the subject to the nearest
 * rule-of-thirds point, as a fraction of the frame turned to the image orientation, and is
 * averaged with the previous suggestion until reset. The angle is the tilt of the frame's main
 * edges (from the luma gradients), folded into -45..45 degrees. Status: 13 when faces are
 * detected but no landmarks came with them (the caller then sends them on the next frame), 1 when
 * a move is suggested, 0 when the composition holds. It runs on the CPU; the GPU setting is
 * ignored.
 */
package co.polarr.mgcsc.apis;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;

import co.polarr.mgcsc.entities.ImageParam;
import co.polarr.mgcsc.entities.MovementSuggestion;

public class PolarrMGCInterface {
    private static final int STATUS_HOLD = 0;
    private static final int STATUS_MOVE = 1;
    private static final int STATUS_NEED_LANDMARKS = 13;
    private static final double HOLD_DISTANCE = 0.05;
    private static final int SAMPLES_PER_SIDE = 64;
    private static final double MIN_COHERENCE = 0.2;

    private boolean mInitialized;
    private boolean mHasPrevious;
    private float mMoveX;
    private float mMoveY;
    private int mLastStatus;

    PolarrMGCInterface() {
    }

    public String sdkVersion() {
        return "stand-in 1.0";
    }

    public void useGPU(boolean useGpu) {
    }

    public synchronized boolean init(Context context) {
        mInitialized = true;
        reset();
        return true;
    }

    public synchronized void release() {
        mInitialized = false;
    }

    public synchronized void reset() {
        mHasPrevious = false;
        mMoveX = 0;
        mMoveY = 0;
        mLastStatus = STATUS_HOLD;
    }

    /**
     * Once the composition holds, the next suggestion starts afresh.
     */
    public synchronized void checkStableToReset() {
        if (mLastStatus == STATUS_HOLD) {
            reset();
        }
    }

    public MovementSuggestion processing(byte[] nv21, int width, int height, int orientation,
            boolean autoRotate, ImageParam imageParam) {
        return processing(nv21, width, height, width, height, orientation, autoRotate, imageParam);
    }

    public synchronized MovementSuggestion processing(byte[] nv21, int width, int height, int rowStride,
            int heightSlice, int orientation, boolean autoRotate, ImageParam imageParam) {
        if (!mInitialized) {
            throw new IllegalStateException("processing - not initialized");
        }

        int step = Math.max(1, Math.min(width, height) / SAMPLES_PER_SIDE);
        long lumaSum = 0;
        int count = 0;
        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                lumaSum += nv21[y * rowStride + x] & 0xFF;
                count++;
            }
        }
        long mean = lumaSum / count;

        double weightSum = 0;
        double sumX = 0;
        double sumY = 0;
        double gradientXX = 0;
        double gradientYY = 0;
        double gradientXY = 0;
        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                int luma = nv21[y * rowStride + x] & 0xFF;
                double weight = (luma - mean) * (luma - mean);
                weightSum += weight;
                sumX += weight * x;
                sumY += weight * y;
                if (x + step < width && y + step < height) {
                    // The gradient over the 2x2 block of samples from here.
                    int right = nv21[y * rowStride + x + step] & 0xFF;
                    int below = nv21[(y + step) * rowStride + x] & 0xFF;
                    int belowRight = nv21[(y + step) * rowStride + x + step] & 0xFF;
                    int gradientX = right + belowRight - luma - below;
                    int gradientY = below + belowRight - luma - right;
                    gradientXX += gradientX * gradientX;
                    gradientYY += gradientY * gradientY;
                    gradientXY += gradientX * gradientY;
                }
            }
        }
        double centerX = weightSum > 0 ? sumX / weightSum : width / 2.0;
        double centerY = weightSum > 0 ? sumY / weightSum : height / 2.0;
        // The main edges, such as a horizon, run across the main gradient direction. Gradients
        // without a clear direction (coherence under MIN_COHERENCE) give no tilt.
        double angle = 0;
        double anisotropy = Math.hypot(gradientXX - gradientYY, 2 * gradientXY);
        if (anisotropy > MIN_COHERENCE * (gradientXX + gradientYY)) {
            angle = Math.toDegrees(0.5 * Math.atan2(2 * gradientXY, gradientXX - gradientYY));
        }
        double subjectX = centerX / width;
        double subjectY = centerY / height;

        Face face = getLargestFace(imageParam.detFaces);
        Rect activeArray = imageParam.cPixelRect;
        if (face != null && activeArray != null && !activeArray.isEmpty()) {
            subjectX = (face.getBounds().exactCenterX() - activeArray.left) / activeArray.width();
            subjectY = (face.getBounds().exactCenterY() - activeArray.top) / activeArray.height();
        }

        double moveX = (subjectX < 0.5 ? 1 / 3.0 : 2 / 3.0) - subjectX;
        double moveY = (subjectY < 0.5 ? 1 / 3.0 : 2 / 3.0) - subjectY;
        // A vector in the sensor image turned clockwise with the image.
        for (int turn = ((orientation % 360) + 360) % 360; turn >= 90; turn -= 90) {
            double turned = -moveY;
            moveY = moveX;
            moveX = turned;
        }
        if (mHasPrevious) {
            moveX = (moveX + mMoveX) / 2;
            moveY = (moveY + mMoveY) / 2;
        }
        mMoveX = (float) moveX;
        mMoveY = (float) moveY;
        mHasPrevious = true;

        if (face != null && (imageParam.faces == null || imageParam.faces.isEmpty())) {
            mLastStatus = STATUS_NEED_LANDMARKS;
        } else {
            mLastStatus = Math.hypot(moveX, moveY) > HOLD_DISTANCE ? STATUS_MOVE : STATUS_HOLD;
        }

        MovementSuggestion suggestion = new MovementSuggestion();
        suggestion.moveX = mMoveX;
        suggestion.moveY = mMoveY;
        suggestion.angle = (float) (angle - 90 * Math.round(angle / 90));
        suggestion.status = mLastStatus;
        return suggestion;
    }

    private static Face getLargestFace(Face[] faces) {
        Face largest = null;
        if (faces != null) {
            for (Face face : faces) {
                Rect bounds = face.getBounds();
                if (largest == null || bounds.width() * bounds.height()
                        > largest.getBounds().width() * largest.getBounds().height()) {
                    largest = face;
                }
            }
        }
        return largest;
    }
}
