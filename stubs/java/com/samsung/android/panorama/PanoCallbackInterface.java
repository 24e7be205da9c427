/*
 * Stand-in for the vendor panorama engine's callback (com.samsung.android.panorama); see
 * Interface.
 */
package com.samsung.android.panorama;

public interface PanoCallbackInterface {
    void onResult(ResultParam resultParam);

    void onProgress(int progress);
}
