/*
 * Shared base for nodes that report a food region: it derives size limits from the preview size,
 * sanitizes a raw region array into a five-element {shape, left, top, right, bottom} result, and
 * keeps a seed point that it also forwards to the native node. Subclasses decode the raw array
 * through getRegionShape and createFoodRegion. A subclass must set mPreviewSize and call
 * initFoodResultRegionFactors before checkFoodResultRegion runs, because that method reads both
 * the preview size and the limits. The seed point is read by getDefaultFoodResultRegion and is
 * guarded by the object lock together with the other synchronized methods.
 */
package com.samsung.android.camera.core2.node.food;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Size;

import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

public abstract class FoodNodeBase extends Node {
    /**
     * Takes two Size arguments; SecDepthFoodNode sends its preview and depth sizes with it during
     * initialization.
     */
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(100, Size.class, Size.class) {
    };

    /**
     * Takes one Point; setSeedPoint sends it with the seed coordinates truncated to int.
     */
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_FOCUS_POINT = new NativeNode.Command<Void>(102, Point.class) {
    };

    /**
     * Pixel limits filled by initFoodResultRegionFactors: the min and max values are the bounds
     * that checkFoodResultRegion tests, and the two default-range values are the square sizes it
     * substitutes.
     */
    private int mMinFoodResultRegionSize;
    private int mMaxFoodResultRegionSize;
    private int mDefaultFoodResultRegionSize;
    private int mMinDefaultFoodResultRegionSize;
    private int mMaxDefaultFoodResultRegionSize;

    private PointF mSeedPoint;
    /**
     * Read by checkFoodResultRegion to clamp the region center, so a subclass must set it before
     * any region is checked.
     */
    protected Size mPreviewSize;

    /**
     * SecDepthFoodNode delivers the five-element array produced by checkFoodResultRegion, and only
     * when that array is not null.
     */
    public interface NodeCallback {
        void onFoodResultRegion(int[] foodResultRegion);
    }

    protected FoodNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
    }

    /**
     * Every size is based on the longer preview side, and a square preview takes the height branch
     * with the same result. For 1920x1080 this gives min 384, max 1920 and default 768, and the
     * default range is 614 to 921 because 768*0.8=614.4 and 768*1.2=921.6 truncate.
     */
    protected void initFoodResultRegionFactors(Size previewSize) {
        int previewWidth = previewSize.getWidth();
        int previewHeight = previewSize.getHeight();
        if (previewWidth > previewHeight) {
            mMinFoodResultRegionSize = (int) (previewWidth * 0.2f);
            mMaxFoodResultRegionSize = previewWidth;
            mDefaultFoodResultRegionSize = (int) (previewWidth * 0.4f);
        } else {
            mMinFoodResultRegionSize = (int) (previewHeight * 0.2f);
            mMaxFoodResultRegionSize = previewHeight;
            mDefaultFoodResultRegionSize = (int) (previewHeight * 0.4f);
        }
        mMinDefaultFoodResultRegionSize = (int) (mDefaultFoodResultRegionSize * 0.8f);
        mMaxDefaultFoodResultRegionSize = (int) (mDefaultFoodResultRegionSize * 1.2f);
    }

    /**
     * Returns a new array instead of editing the input, or null when the region is null, has fewer
     * than 5 entries, or the seed point is null. The shape value passes through unchanged, while
     * the center and size are repaired independently of each other.
     */
    protected int[] checkFoodResultRegion(int[] foodResultRegion, Point seedPoint) {
        if (foodResultRegion == null) {
            CLog.e(getNodeTag(), "checkFoodResultRegion fail - foodResultRegion is null");
            return null;
        }

        if (foodResultRegion.length < 5) {
            CLog.e(getNodeTag(), "checkFoodResultRegion fail - foodResultRegion length(%d) is less than 5", foodResultRegion.length);
            return null;
        }

        if (seedPoint == null) {
            CLog.e(getNodeTag(), "checkFoodResultRegion fail - seedPoint is null");
            return null;
        }

        int previewWidth = mPreviewSize.getWidth();
        int previewHeight = mPreviewSize.getHeight();

        int shape = getRegionShape(foodResultRegion);
        Rect rect = createFoodRegion(foodResultRegion);

        int regionWidth = rect.width();
        int regionHeight = rect.height();
        int regionCenterX = (rect.left + rect.right) / 2;
        int regionCenterY = (rect.bottom + rect.top) / 2;
        // Only the center is clamped, so the rebuilt edges can still fall outside the preview. A
        // center at or below 0 moves to the seed coordinate when that is positive and otherwise to
        // the middle of the preview; a center at or beyond the edge moves to the last pixel.
        if (regionCenterX <= 0) {
            regionCenterX = seedPoint.x > 0 ? seedPoint.x : previewWidth / 2;
            CLog.w(getNodeTag(), "checkFoodResultRegion - regionCenterX <= 0, change to " + regionCenterX);
        } else if (regionCenterX >= previewWidth) {
            regionCenterX = previewWidth - 1;
            CLog.w(getNodeTag(), "checkFoodResultRegion - regionCenterX >= previewWidth, change to " + regionCenterX);
        }

        if (regionCenterY <= 0) {
            regionCenterY = seedPoint.y > 0 ? seedPoint.y : previewHeight / 2;
            CLog.w(getNodeTag(), "checkFoodResultRegion - regionCenterY <= 0, change to " + regionCenterY);
        } else if (regionCenterY >= previewHeight) {
            regionCenterY = previewHeight - 1;
            CLog.w(getNodeTag(), "checkFoodResultRegion - regionCenterY >= previewHeight, change to " + regionCenterY);
        }

        // An oversized region is tested first, so a region that is both too wide and too thin gets
        // the larger square. With a 1920x1080 preview, a region of 300x500 has a smaller side of
        // 300, which is below 384, so it becomes 614x614.
        if (Math.max(regionWidth, regionHeight) > mMaxFoodResultRegionSize) {
            regionWidth = mMaxDefaultFoodResultRegionSize;
            regionHeight = mMaxDefaultFoodResultRegionSize;
            CLog.w(getNodeTag(), "checkFoodResultRegion - maxSize between regionWidth and regionHeight is greater than max size, change to regionWidth %d, regionHeight %d", regionWidth, regionHeight);
        } else if (Math.min(regionWidth, regionHeight) < mMinFoodResultRegionSize) {
            regionWidth = mMinDefaultFoodResultRegionSize;
            regionHeight = mMinDefaultFoodResultRegionSize;
            CLog.w(getNodeTag(), "checkFoodResultRegion - minSize between regionWidth and regionHeight is less than min size, change to regionWidth %d, regionHeight %d", regionWidth, regionHeight);
        }

        // Setting right and bottom as left/top plus the size keeps odd sizes exact. For example,
        // center 100 and width 615 give left 100-307=-207 and right 408.
        rect.left = regionCenterX - (regionWidth / 2);
        rect.right = rect.left + regionWidth;
        rect.top = regionCenterY - (regionHeight / 2);
        rect.bottom = rect.top + regionHeight;

        CLog.i(getNodeTag(), "checkFoodResultRegion - converted rect : left %d, top %d, right %d, bottom %d", rect.left, rect.top, rect.right, rect.bottom);

        return new int[]{shape, rect.left, rect.top, rect.right, rect.bottom};
    }

    protected abstract int getRegionShape(int[] yuvRegion);

    protected abstract Rect createFoodRegion(int[] convertedFoodResultRegion);

    /**
     * Builds a square of the default size centered on the truncated seed point, with shape 0. For
     * a seed of (960.7, 540.2) and a default size of 768, the result is {0, 576, 156, 1344, 924}.
     */
    public synchronized int[] getDefaultFoodResultRegion() {
        if (mSeedPoint == null) {
            CLog.w(getNodeTag(), "getDefaultFoodResultRegion fail - seed point is null");
            return null;
        }
        int halfDefaultFoodResultRegionSize = mDefaultFoodResultRegionSize / 2;
        int defaultCenterLeft = (int) mSeedPoint.x;
        int defaultCenterTop = (int) mSeedPoint.y;
        return new int[]{0,
                defaultCenterLeft - halfDefaultFoodResultRegionSize,
                defaultCenterTop - halfDefaultFoodResultRegionSize,
                defaultCenterLeft + halfDefaultFoodResultRegionSize,
                defaultCenterTop + halfDefaultFoodResultRegionSize};
    }

    /**
     * Returns the stored PointF object itself, not a copy.
     */
    public synchronized PointF getSeedPoint() {
        return mSeedPoint;
    }

    /**
     * The position must not be null, because its x and y are read to build the native Point after
     * the position is stored.
     */
    public synchronized void setSeedPoint(PointF position) {
        CLog.v(getNodeTag(), "setSeedPoint - %s", position);
        mSeedPoint = position;

        tryNativeCall(NATIVE_COMMAND_FOCUS_POINT, new Point((int) position.x, (int) position.y));
    }
}
