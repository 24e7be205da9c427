/*
 * Stand-in for the vendor panorama engine's UI image (com.samsung.android.panorama): the buffer
 * the panorama so far is drawn into, as packed NV21, and its size. See Interface.
 */
package com.samsung.android.panorama;

import java.nio.ByteBuffer;

public class UpdateUIImage {
    final ByteBuffer image;
    public int UIWidth;
    public int UIHeight;

    public UpdateUIImage(ByteBuffer image) {
        this.image = image;
    }
}
