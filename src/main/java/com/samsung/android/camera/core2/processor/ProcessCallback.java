/*
 * Receives the stages of a processing sequence: request collection finished, progress with
 * orientation, completion with save path, error by sequence id, and a saved draft picture.
 */
package com.samsung.android.camera.core2.processor;

import android.net.Uri;

import com.samsung.android.camera.core2.util.ImageBuffer;

import java.io.File;

public interface ProcessCallback {
    void onRequestCollectionCompleted(int sequenceId);
    void onProcessProgress(ProcessResult<ImageBuffer> result, int orientation);
    void onProcessCompleted(ProcessResult<ImageBuffer> result, File savePath);
    void onProcessError(int sequenceId);
    void onDraftPictureSaved(int eventId, Uri uri, File savePath);
}
