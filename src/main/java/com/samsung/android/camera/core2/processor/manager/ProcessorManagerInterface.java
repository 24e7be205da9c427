/*
 * Declares what a processor manager offers: a main lifecycle through initialize and deinitialize,
 * a separate PPP lifecycle with pause, resume and an initialized check, image submission through
 * process, and setters for three callbacks. ImmediateProcessCallback reports a completed result, a
 * progress value with its result, or an integer error code. The other two nested callbacks add no
 * methods of their own.
 */
package com.samsung.android.camera.core2.processor.manager;

import android.content.Context;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.processor.ProcessCallback;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.processor.ProcessResult;
import com.samsung.android.camera.core2.processor.ProcessorStatusCallback;
import com.samsung.android.camera.core2.util.ImageBuffer;

public interface ProcessorManagerInterface {
    void deinitialize();

    void deinitializePPP();

    void initialize(CamCapability camCapability, Context context);

    void initializePPP(Context context);

    boolean isPPPInitialized();

    void pausePPP();

    void prepareMotionPhotoPPP(int mode, long sensorTimestamp, int id);

    void process(ProcessRequest<ImageBuffer> processRequest);

    void resumePPP();

    void setImmediateProcessCallback(ImmediateProcessCallback instanceCallback);

    void setPPPStatusCallback(PPPStatusCallback pppStatusCallback);

    void setPostProcessCallback(PostProcessCallback postProcessCallback);

    interface ImmediateProcessCallback {
        void onProcessCompleted(ProcessResult<ImageBuffer> test);

        void onProcessError(int test);

        void onProcessProgress(ProcessResult<ImageBuffer> ret, int progress);
    }

    /**
     * Adds nothing to ProcessorStatusCallback; it gives setPPPStatusCallback a type scoped to this
     * interface.
     */
    interface PPPStatusCallback extends ProcessorStatusCallback {

    }

    interface PostProcessCallback extends ProcessCallback {

    }
}
