package com.samsung.android.camerasdkservice;

import android.os.Bundle;

import com.samsung.android.camerasdkservice.data.SharedMemoryInfo;

/**
 * Callback a client hands to the service; each call names the client by its id.
 */
interface ICameraServiceCallback {
    void onInitialized(int clientId);

    void onDeinitialized(int clientId);

    /**
     * info holds the processed picture; the service closes its own copy when this returns.
     */
    void onProcessCompleted(int clientId, in SharedMemoryInfo info);

    void onError(int clientId, int errorCode, String message);

    /**
     * result holds "engineId" and the engine's "data".
     */
    void onEngineResult(int clientId, in Bundle result);
}
