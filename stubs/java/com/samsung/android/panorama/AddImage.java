/*
 * Stand-in for the vendor panorama engine's add-image result (com.samsung.android.panorama): how
 * far the panorama has grown, 0..100. See Interface.
 */
package com.samsung.android.panorama;

public class AddImage {
    public int stitchProgress;
}
