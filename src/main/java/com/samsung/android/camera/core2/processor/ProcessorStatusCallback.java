package com.samsung.android.camera.core2.processor;

/**
 * Callback interface notifying listeners of processor status changes
 */
public interface ProcessorStatusCallback {
    /**
     * When the processor is ready, this method is called
     */
    void onProcessorReady();

    /**
     * When the processor should be active, this method is called
     */
    void onProcessorActive();
}
