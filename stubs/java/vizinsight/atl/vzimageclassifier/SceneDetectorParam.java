/*
 * Stand-in for the scene classifier's frame parameters (vizinsight.atl.vzimageclassifier). The
 * stand-in classifier works from the pixels alone (see SceneDetector), so these are only kept.
 */
package vizinsight.atl.vzimageclassifier;

import java.util.List;

public class SceneDetectorParam {
    public int autoMode;
    public float lensFocusDistance;
    public int brightnessValue;
    private List<Face> mFaces;
    private Rectangle mActiveArraySize;
    private Rectangle mCropRegion;

    public void setFaces(List<Face> faces) {
        mFaces = faces;
    }

    public void setActiveArraySize(Rectangle activeArraySize) {
        mActiveArraySize = activeArraySize;
    }

    public void setCropRegion(Rectangle cropRegion) {
        mCropRegion = cropRegion;
    }

    public static class Rectangle {
        final int left;
        final int top;
        final int right;
        final int bottom;

        public Rectangle(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    public static class Point {
        final int x;
        final int y;

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    public static class Face {
        final Rectangle rect;
        final int score;
        final int id;
        final Point leftEye;
        final Point rightEye;
        final Point mouth;

        public Face(Rectangle rect, int score, int id, Point leftEye, Point rightEye, Point mouth) {
            this.rect = rect;
            this.score = score;
            this.id = id;
            this.leftEye = leftEye;
            this.rightEye = rightEye;
            this.mouth = mouth;
        }
    }
}
