/*
 * Plain record of public fields with no methods; callers fill and read them directly.
 */
package com.samsung.android.camera.core2.container;

public class RelightTransformData
{
    public int id;
    public int[] gfTransformX;
    public int[] gfTransformY;
    public int gnFaceAngle;
    public int gnLightIntensity;
    public int[] gnRange;
}
