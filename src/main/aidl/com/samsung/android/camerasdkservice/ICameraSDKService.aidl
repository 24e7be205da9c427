package com.samsung.android.camerasdkservice;

import android.os.Bundle;
import android.view.Surface;

import com.samsung.android.camerasdkservice.data.CaptureResultConfig;
import com.samsung.android.camerasdkservice.data.ProcessParameters;
import com.samsung.android.camerasdkservice.data.ProcessorConfig;

/**
 * Binder interface of the camera SDK service. Every call after initialize names the client by the
 * binder of its callback.
 */
interface ICameraSDKService {
    /**
     * info carries the client's ICameraServiceCallback binder under "ClientCallback".
     */
    void initialize(int clientId, in ProcessorConfig config, in Bundle info);

    void deInitialize(IBinder clientBinder);

    void prepareCaptureProcess(IBinder clientBinder, in CaptureResultConfig config, int orientation,
            boolean isYuvSingleCapture);

    void prepareImageCaptureResult(IBinder clientBinder, int index, in CaptureResultConfig config);

    void preparePreviewCaptureResult(IBinder clientBinder, in CaptureResultConfig config);

    void setProcessorParameter(IBinder clientBinder, in ProcessParameters parameter);

    Surface getServicePreviewSurface(IBinder clientBinder);

    Surface getServicePictureSurface(IBinder clientBinder);

    void SALogCapture(IBinder clientBinder, String feature, int value, String packageName);

    /**
     * engine carries an SEngine under "engine".
     */
    void enableEngine(IBinder clientBinder, in Bundle engine);

    void disableEngine(IBinder clientBinder, in Bundle engine);
}
