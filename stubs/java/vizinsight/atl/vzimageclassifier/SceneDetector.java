/*
 * Stand-in for the scene classifier (vizinsight.atl.vzimageclassifier). It classifies from pixel
 * statistics: NV21 samples on a grid (64 per side, 32 for the lite detector) vote by their colour,
 * dark ones for night view, bright grey ones for snow, green ones for trees, sky-blue ones for
 * sky and orange-red ones for sunset. The category with the most votes wins if it has at least a
 * quarter of the samples, else the scene is invalid. The score is the winner's share in percent,
 * and the region is the box around its voting samples (the whole frame for an invalid scene), in
 * buffer coordinates. Nothing has to be loaded, so the detector reports itself ready as soon as
 * its listener is set, and it needs no idle time between runs.
 */
package vizinsight.atl.vzimageclassifier;

import android.content.Context;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SceneDetector {
    private static final int MODE_LITE = 1;
    private static final int MIN_SHARE_PERCENT = 25;

    public enum SceneCategory {
        SCENE_INVALID(0),
        SCENE_TREE(5),
        SCENE_SUNSET_SUNRISE(10),
        SCENE_SKY(12),
        SCENE_SNOW(13),
        SCENE_NIGHTVIEW(14);

        private final int mValue;

        SceneCategory(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public interface StatusChangeListener {
        void onInitComplete(boolean isSuccess);
    }

    private final int mSamplesPerSide;
    private volatile boolean mDestroyed;

    public SceneDetector(Context context, int mode) {
        mSamplesPerSide = mode == MODE_LITE ? 32 : 64;
    }

    public void setStatusChangeListener(StatusChangeListener listener) {
        if (listener != null) {
            listener.onInitComplete(true);
        }
    }

    public List<SceneCategory> getSupportedSceneCategory() {
        List<SceneCategory> categories = new ArrayList<>();
        for (SceneCategory category : SceneCategory.values()) {
            if (category != SceneCategory.SCENE_INVALID) {
                categories.add(category);
            }
        }
        return categories;
    }

    public int getIdleTime() {
        return 0;
    }

    /**
     * Returns one entity, or null once the detector is destroyed.
     */
    public List<VZEntity> classify(ByteBuffer nv21, int width, int height, int rowStride, int heightSlice,
            int format, int orientation, SceneDetectorParam param) {
        if (mDestroyed) {
            return null;
        }

        int stride = Math.max(rowStride, width);
        int chromaStart = stride * Math.max(heightSlice, height);
        int stepX = Math.max(1, width / mSamplesPerSide);
        int stepY = Math.max(1, height / mSamplesPerSide);
        Map<SceneCategory, Integer> votes = new EnumMap<>(SceneCategory.class);
        Map<SceneCategory, Rect> regions = new EnumMap<>(SceneCategory.class);
        int samples = 0;
        for (int y = 0; y < height; y += stepY) {
            for (int x = 0; x < width; x += stepX) {
                int luma = nv21.get(y * stride + x) & 0xFF;
                int chroma = chromaStart + (y / 2) * stride + (x & ~1);
                int v = (nv21.get(chroma) & 0xFF) - 128;
                int u = (nv21.get(chroma + 1) & 0xFF) - 128;
                samples++;

                SceneCategory category = classifyPixel(luma, u, v);
                if (category != SceneCategory.SCENE_INVALID) {
                    votes.merge(category, 1, Integer::sum);
                    Rect region = regions.get(category);
                    if (region == null) {
                        regions.put(category, new Rect(x, y, x, y));
                    } else {
                        region.union(x, y);
                    }
                }
            }
        }

        SceneCategory winner = SceneCategory.SCENE_INVALID;
        int winnerVotes = 0;
        for (Map.Entry<SceneCategory, Integer> entry : votes.entrySet()) {
            if (entry.getValue() > winnerVotes) {
                winner = entry.getKey();
                winnerVotes = entry.getValue();
            }
        }
        int share = winnerVotes * 100 / samples;
        if (share < MIN_SHARE_PERCENT) {
            return Collections.singletonList(new VZEntity(SceneCategory.SCENE_INVALID, share, new Rect(0, 0, width, height)));
        }
        Rect region = regions.get(winner);
        region.right = Math.min(width, region.right + stepX);
        region.bottom = Math.min(height, region.bottom + stepY);
        return Collections.singletonList(new VZEntity(winner, share, region));
    }

    void destroy() {
        mDestroyed = true;
    }

    /**
     * u and v are centred on 0.
     */
    private static SceneCategory classifyPixel(int luma, int u, int v) {
        if (luma < 40) {
            return SceneCategory.SCENE_NIGHTVIEW;
        } else if (luma > 190 && Math.abs(u) < 10 && Math.abs(v) < 10) {
            return SceneCategory.SCENE_SNOW;
        } else if (u < -5 && v < -5) {
            return SceneCategory.SCENE_TREE;
        } else if (u > 10 && v < 0) {
            return SceneCategory.SCENE_SKY;
        } else if (v > 15 && u < 0) {
            return SceneCategory.SCENE_SUNSET_SUNRISE;
        }
        return SceneCategory.SCENE_INVALID;
    }
}
