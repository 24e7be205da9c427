/*
 * Receives client requests and forwards them, mostly unchanged, to the client manager singleton.
 * Its private constructor takes the interface handler from the thread manager and configures the
 * manager with it and the service context, so the manager is ready before any client initializes.
 * initialize() extracts the client's callback binder from the Bundle, registers it in a
 * RemoteCallbackList with that binder as cookie, and creates the client; when that process dies,
 * the cookie drives deInitialize(). The engine calls unpack an SEngine from a Bundle before
 * delegating, and release() drops the singleton and the manager's clients.
 */
package com.samsung.android.camerasdkservice.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.util.Log;
import android.view.Surface;

import com.samsung.android.camerasdkservice.ICameraSDKService;
import com.samsung.android.camerasdkservice.ICameraServiceCallback;
import com.samsung.android.camerasdkservice.common.CameraSDKThreadManager;
import com.samsung.android.camerasdkservice.data.CaptureResultConfig;
import com.samsung.android.camerasdkservice.data.ProcessParameters;
import com.samsung.android.camerasdkservice.data.ProcessorConfig;
import com.samsung.android.sdk.camera.engines.SEngine;

/**
 * Stub for camera client to interact with service
 */
public class CameraServiceStub extends ICameraSDKService.Stub {
    /**
     * Tag for log
     */
    private static final String TAG = CameraServiceStub.class.getSimpleName();

    /**
     * Single instance
     */
    private static CameraServiceStub sInstance;

    /**
     * Interface handler from thread manager
     */
    private Handler mInterfaceHandler;

    /**
     * Constructor
     * @param serviceContext context of service
     */
    private CameraServiceStub(Context serviceContext) {
        mInterfaceHandler = CameraSDKThreadManager.getInstance().getInterfaceHandler();
        CameraSDKClientManager.getInstance().configure(mInterfaceHandler, serviceContext);
    }

    /**
     * Get single instance
     * @param serviceContext context of service
     * @return single instance
     */
    public synchronized static CameraServiceStub getInstance(Context serviceContext) {
        // Only the first call's context is used; later calls return the existing stub whatever
        // context they pass.
        if (sInstance == null) {
            sInstance = new CameraServiceStub(serviceContext);
        }
        return sInstance;
    }

    /**
     * Clear single instance
     */
    private synchronized static void clearInstance() {
        sInstance = null;
    }

    /**
     * Callback list for callbacks from all clients of this service
     */
    private final RemoteCallbackList<ICameraServiceCallback> mRemoteCallbackList =
            new RemoteCallbackList<ICameraServiceCallback>() {
                @Override
                public void onCallbackDied(ICameraServiceCallback callback, Object cookie) {
                    // The cookie is the callback binder given to register() in initialize(), which
                    // is also the manager's map key, so it finds the dead client.
                    if (cookie != null) {
                        Log.e(TAG, "client <" + cookie + "> died!");
                        // Deinit client that died
                        deInitialize((IBinder) cookie);
                    }
                }
           };

    @Override
    public void initialize(int clientId, ProcessorConfig config, Bundle info) {
        if(info == null) {
            Log.d(TAG, "initialize: argument Bundle info can't be null!");
            return;
        }
        if(config == null) {
            Log.d(TAG, "initialize: argument ProcessorConfig config can't be null!");
            return;
        }
        ICameraServiceCallback callback = null;
        // The callback binder read under this key doubles as the client's identity in the manager.
        IBinder clientBinder = info.getBinder("ClientCallback");
        callback = ICameraServiceCallback.Stub.asInterface(clientBinder);

        // Registering makes the list watch the callback binder for death and hand it back as the
        // cookie in onCallbackDied().
        mRemoteCallbackList.register(callback, clientBinder);

        CameraSDKClientManager.getInstance().initialize(clientId, clientBinder, config, callback);
    }

    @Override
    public void deInitialize(IBinder clientBinder) {
        // An unknown binder is ignored, so repeated or late calls do nothing.
        CameraSDKClient client = CameraSDKClientManager.getInstance().getClient(clientBinder);
        if(client != null) {
            // The callback is read before the manager removes the client, since unregister() needs
            // it; removeCallbacksAndMessages(null) then empties the whole shared interface handler
            // queue, not just this client's messages.
            ICameraServiceCallback callback = client.getClientCallback();
            // remove all callback messages from handler
            mInterfaceHandler.removeCallbacksAndMessages(null);
            // unregister from receiving callback notifications
            mRemoteCallbackList.unregister(callback);
            // remove from service and release
            CameraSDKClientManager.getInstance().deInitialize(clientBinder);
        }
    }

    @Override
    public void prepareCaptureProcess(IBinder clientBinder, CaptureResultConfig config, int orientation, boolean isYuvSingleCapture) {
        CameraSDKClientManager.getInstance().prepareProcess(clientBinder, config, orientation, isYuvSingleCapture);
    }

    @Override
    public void prepareImageCaptureResult(IBinder clientBinder, int index, CaptureResultConfig config) {
        CameraSDKClientManager.getInstance().prepareImageCaptureResult(clientBinder, index, config);
    }

    @Override
    public void preparePreviewCaptureResult(IBinder clientBinder, CaptureResultConfig config) {
        CameraSDKClientManager.getInstance().preparePreviewCaptureResult(clientBinder, config);
    }

    @Override
    public void setProcessorParameter(IBinder clientBinder, ProcessParameters parameter) {
        CameraSDKClientManager.getInstance().setProcessorParameter(clientBinder, parameter);
    }

    @Override
    public Surface getServicePreviewSurface(IBinder clientBinder) {
        return CameraSDKClientManager.getInstance().getServicePreviewSurface(clientBinder);
    }

    @Override
    public Surface getServicePictureSurface(IBinder clientBinder) {
        return CameraSDKClientManager.getInstance().getServicePictureSurface(clientBinder);
    }

    @Override
    public void SALogCapture(IBinder clientBinder, String feature, int value, String packageName) {
        CameraSDKClientManager.getInstance().SALogCapture(clientBinder, feature, value, packageName);
    }

    @Override
    public void enableEngine(IBinder clientBinder, Bundle engine) {
        if(engine == null) {
            Log.d(TAG, "enableEngine: argument engine Bundle can't be null!");
            return;
        }
        // The class loader must be set before getParcelable(), or the Bundle cannot unparcel the
        // SEngine class it carries.
        engine.setClassLoader(SEngine.class.getClassLoader());
        // A Bundle without an "engine" entry gives null, which is passed on to the manager as is.
        SEngine seEngine = (SEngine) engine.getParcelable("engine");
        CameraSDKClientManager.getInstance().enableEngine(clientBinder, seEngine);
    }

    @Override
    public void disableEngine(IBinder clientBinder, Bundle engine) {
        if(engine == null) {
            Log.d(TAG, "disableEngine: argument engine Bundle can't be null!");
            return;
        }
        engine.setClassLoader(SEngine.class.getClassLoader());
        SEngine seEngine = (SEngine) engine.getParcelable("engine");
        CameraSDKClientManager.getInstance().disableEngine(clientBinder, seEngine);
    }

    /**
     * Release service
     */
    synchronized void release() {
        // The stub singleton is cleared before the manager is released, so a later getInstance()
        // builds a new stub whose constructor configures a new manager.
        clearInstance();
        CameraSDKClientManager.getInstance().release();
    }
}
