/*
 * Stand-in for the composition-guide SDK's face item (co.polarr.mgcsc.entities): a face and its
 * landmarks. See apis.PolarrMGCInterface.
 */
package co.polarr.mgcsc.entities;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

public class FaceItem {
    public Rect roi;
    public List<Point> lmFaces;
}
