/*
 * Stand-in for the device's motion photo composer (com.samsung.android.apex.motionphoto.composer):
 * only its info listener is used; SemMotionPhotoComposerHolder does the work.
 */
package com.samsung.android.apex.motionphoto.composer;

public class SemMotionPhotoComposer {
    private SemMotionPhotoComposer() {
    }

    public interface OnInfoListener {
        void onInfo(int what, int ext1, int ext2, Object data);
    }
}
