/*
 * Stand-in for the scene classifier's result (vizinsight.atl.vzimageclassifier); see
 * SceneDetector.
 */
package vizinsight.atl.vzimageclassifier;

import android.graphics.Rect;

public class VZEntity {
    private final SceneDetector.SceneCategory mCategory;
    private final int mScore;
    private final Rect mRegion;

    VZEntity(SceneDetector.SceneCategory category, int score, Rect region) {
        mCategory = category;
        mScore = score;
        mRegion = region;
    }

    public SceneDetector.SceneCategory getCategoryId() {
        return mCategory;
    }

    /**
     * The category's share of the samples, in percent.
     */
    public int getScore() {
        return mScore;
    }

    public Rect getRegion() {
        return mRegion;
    }
}
