/*
 * Stand-in for the composition-guide SDK's frame parameters (co.polarr.mgcsc.entities). See
 * apis.PolarrMGCInterface.
 */
package co.polarr.mgcsc.entities;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;

import java.util.List;

public class ImageParam {
    /** Faces in active array coordinates. */
    public Face[] detFaces;
    /** The active array. */
    public Rect cPixelRect;
    public int afMode;
    public int afState;
    public int aeState;
    public int bvValue;
    public int mode;
    /** Faces with landmarks, when the guide asked for them. */
    public List<FaceItem> faces;
}
