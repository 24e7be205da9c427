/*
 * Stand-in for the vendor panorama engine's result (com.samsung.android.panorama): the stitched
 * panorama as JPEG and its sizes. See Interface.
 */
package com.samsung.android.panorama;

import java.nio.ByteBuffer;

public class ResultParam {
    public ByteBuffer panoramaJPEG;
    public int panoramaJPEGSize;
    public int width;
    public int height;
    public int orientation;
    public int croppedWidth;
    public int croppedHeight;
    public int fullPanoWidth;
}
