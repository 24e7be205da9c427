/*
 * Maps a client type number to a new processor: 0 gives CaptureProcessorImpl, 2 and 3 give
 * BokehProcessorImpl, and 4 gives BeautyProcessorImpl.
 */
package com.samsung.android.camerasdkservice.processorImpl;

import android.util.Log;

/**
 * Get processor instance based on the mode is requested
 */
public class ProcessorImplFactory {


    public static BaseProcessorImpl getProcessorImpl(int client) {
        switch (client) {
            case 0:
                return new CaptureProcessorImpl();
            case 2:
            case 3:
                return new BokehProcessorImpl();
            case 4:
                return new BeautyProcessorImpl();
            default:
                Log.e(ProcessorImplFactory.class.getSimpleName(), "getProcessorImplFactoryError: Processor type doesn't match!");
        }
        // Any other value, such as 1 or 5, is logged and yields null, so callers must check the
        // result.
        return null;
    }
}
