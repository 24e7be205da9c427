/*
 * Stand-in for the scene classifier's destroyer (vizinsight.atl.vzimageclassifier), which frees
 * the detectors; a destroyed detector classifies nothing.
 */
package vizinsight.atl.vzimageclassifier;

public class SceneDetectorDestroyer {
    private static final SceneDetectorDestroyer sInstance = new SceneDetectorDestroyer();

    private SceneDetectorDestroyer() {
    }

    public static SceneDetectorDestroyer instance() {
        return sInstance;
    }

    /**
     * Either detector may be null.
     */
    public void destroy(SceneDetector normal, SceneDetector lite) {
        if (normal != null) {
            normal.destroy();
        }
        if (lite != null) {
            lite.destroy();
        }
    }
}
