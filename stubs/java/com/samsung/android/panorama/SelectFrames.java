/*
 * Stand-in for the vendor panorama engine's frame selection (com.samsung.android.panorama): in,
 * a preview frame (NV21 with row stride and height slice); out, where the frame lies in the
 * panorama, whether it is taken and the sweep direction (0 unknown, 1 left to right, 2 right to
 * left, 3 top to bottom, 4 bottom to top). See Interface.
 */
package com.samsung.android.panorama;

import java.nio.ByteBuffer;

public class SelectFrames {
    final ByteBuffer frame;
    final int rowStride;
    final int heightSlice;
    public int point_x;
    public int point_y;
    public int select;
    public int direction;

    public SelectFrames(ByteBuffer frame, int rowStride, int heightSlice) {
        this.frame = frame;
        this.rowStride = rowStride;
        this.heightSlice = heightSlice;
    }
}
