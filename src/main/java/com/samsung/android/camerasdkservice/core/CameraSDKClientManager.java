/*
 * Keeps the per-binder registry of CameraSDKClient objects and routes each client request to the
 * matching one. configure() must run first, since initialize() builds every client from the stored
 * handler, context and CameraManager. initialize() tears down the current active client before
 * registering and starting the new one, so that path serves one client at a time. The other calls
 * look the client up by binder and log and return (or return null for surfaces) when it is not
 * registered. release() drops the singleton and deinitializes every registered client, on the
 * interface handler when one is set.
 */
package com.samsung.android.camerasdkservice.core;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;

import com.samsung.android.camerasdkservice.ICameraServiceCallback;
import com.samsung.android.camerasdkservice.data.CaptureResultConfig;
import com.samsung.android.camerasdkservice.data.ProcessParameters;
import com.samsung.android.camerasdkservice.data.ProcessorConfig;
import com.samsung.android.sdk.camera.engines.SEngine;

import java.util.concurrent.ConcurrentHashMap;

public class CameraSDKClientManager {
    /** Common tag for log*/
    private static final String TAG = CameraSDKClientManager.class.getSimpleName();

    /**
     * Keyed by the client's binder, so every call must pass the same binder that initialize()
     * registered. A concurrent map lets release() deinitialize clients while iterating its key set
     * without a ConcurrentModificationException.
     */
    private final ConcurrentHashMap<IBinder, CameraSDKClient> mClients =
            new ConcurrentHashMap <IBinder, CameraSDKClient>();

    /** Single instance */
    private static CameraSDKClientManager sInstance;
    private ICameraServiceCallback mClientCallback;
    private Handler mInterfaceHandler;
    private Context mContext;
    private CameraManager mCameraManager;
    /**
     * Client most recently started by initialize(); cleared in deInitialize() only when its own
     * binder is removed.
     */
    private CameraSDKClient mActiveClient;

    /**
     * Get manager instance
     */
    public synchronized static CameraSDKClientManager getInstance() {
        // Lazily created under the class lock; after release() clears it, the next call builds a
        // fresh manager that needs configure() again.
        if(sInstance == null) {
            sInstance = new CameraSDKClientManager();
        }
        return sInstance;
    }

    /**
     * Clear the single instance
     */
    private synchronized static void clearInstance() {
        sInstance = null;
    }

    private CameraSDKClientManager() {

    }

    /**
     * The CameraManager is fetched once here from the context's camera system service and shared
     * by every client created later.
     */
    public void configure(Handler handler, Context context) {
        mInterfaceHandler = handler;
        mContext = context;
        mCameraManager = (CameraManager)context.getSystemService(
                Context.CAMERA_SERVICE);
    }
    /**
     * Initialize client
     */
    public void initialize(int clientId, IBinder clientBinder, ProcessorConfig config, ICameraServiceCallback callback) {
        mClientCallback = callback;
        CameraSDKClient client = new CameraSDKClient(clientId, clientBinder, mContext,
                mInterfaceHandler, config, callback, mCameraManager);
        // Example: client A is active and client B initializes; A's binder is removed, A is
        // deinitialized and mActiveClient becomes null, then B is added, started and made active.
        if (mActiveClient != null) {
            Log.d(TAG, "initialize - serving another client, deInitialize " + mActiveClient.getClientBinder());
            // De init current client in order to serve new client
            deInitialize(mActiveClient.getClientBinder());
        }
        // Registered after the old client is torn down, so a client that shares its binder
        // replaces it rather than being removed with it.
        addClient(client);
        client.initialize();
        mActiveClient = client;
    }

    /**
     * Removing from the map first means a second call for the same binder finds nothing, logs and
     * returns without deinitializing the client twice.
     */
    public synchronized void deInitialize(IBinder clientBinder) {
        CameraSDKClient client = removeClient(clientBinder);
        if (client == null) {
            Log.e(TAG, "deInitialize - can't find client for <" + clientBinder + ">");
            return;
        }
        client.deInitialize();
        // Compares binders by reference; deinitializing a client that is not the active one leaves
        // mActiveClient untouched.
        if (mActiveClient != null && mActiveClient.getClientBinder() == clientBinder) {
            mActiveClient = null;
        }
    }

    /**
     * Prepare process
     */
    public void prepareProcess(IBinder clientBinder, CaptureResultConfig config, int orientation, boolean isYuvSingleCapture) {
        // The request methods below share this pattern: look the client up by binder and return
        // early when it is not registered, otherwise delegate to it.
        CameraSDKClient client = getClient(clientBinder);
        if (client == null) {
            Log.e(TAG, "prepareProcess - can't find client for <" + clientBinder + ">");
            return;
        }
        client.prepareProcess(config, orientation, isYuvSingleCapture);
    }

    /**
     * Prepare capture result
     */
    public void prepareImageCaptureResult(IBinder clientBinder, int index, CaptureResultConfig config) {
        CameraSDKClient client = getClient(clientBinder);
        if (client == null) {
            Log.e(TAG, "prepareImageCaptureResult - can't find client for <" + clientBinder + ">");
            return;
        }
        client.prepareCaptureResult(index, config);
    }

    /**
     * Prepare capture result
     */
    public void preparePreviewCaptureResult(IBinder clientBinder, CaptureResultConfig config) {
        CameraSDKClient client = getClient(clientBinder);
        if (client == null) {
            Log.e(TAG, "prepareImageCaptureResult - can't find client for <" + clientBinder + ">");
            return;
        }
        client.preparePreviewCaptureResult(config);
    }

    /**
     * Set processor parameter
     */
    public void setProcessorParameter(IBinder clientBinder, ProcessParameters parameter) {
        CameraSDKClient client = getClient(clientBinder);
        if (client == null) {
            Log.e(TAG, "setProcessorParameter - can't find client for <" + clientBinder + ">");
            return;
        }
        client.setProcessorParameter(parameter);
    }

    public void SALogCapture(IBinder clientBinder, String feature, int value, String packageName){
        CameraSDKClient client = getClient(clientBinder);
        if (client == null) {
            Log.e(TAG, "SALOG - can't find client for <" + clientBinder + ">");
            return;
        }
        client.SALogCapture(feature, value, packageName);
    }

    public Surface getServicePreviewSurface(IBinder clientBinder) {
        CameraSDKClient client = getClient(clientBinder);
        if (client == null) {
            Log.e(TAG, "getServicePreviewSurface - can't find client for <" + clientBinder + ">");
            // An unknown binder yields a null Surface rather than an exception, so callers must
            // check for null.
            return null;
        }
        return client.getServicePreviewSurface();
    }

    public Surface getServicePictureSurface(IBinder clientBinder) {
        CameraSDKClient client = getClient(clientBinder);
        if (client == null) {
            Log.e(TAG, "getServicePictureSurface - can't find client for <" + clientBinder + ">");
            return null;
        }
        return client.getServicePictureSurface();
    }

    public void enableEngine(IBinder clientBinder, SEngine engine) {
        CameraSDKClient client = getClient(clientBinder);
        if (client == null) {
            Log.e(TAG, "enableEngine - can't find client for <" + clientBinder + ">");
            return;
        }
        client.enableEngine(engine);
    }

    public void disableEngine(IBinder clientBinder, SEngine engine) {
        CameraSDKClient client = getClient(clientBinder);
        // Unlike the other lookups, a missing client is ignored here without a log.
        if (client == null) {
            return;
        }
        client.disableEngine(engine);
    }

    /**
     * Get CameraSDKClient
     */
    public CameraSDKClient getClient(IBinder clientBinder) {
        return mClients.get(clientBinder);
    }

    /**
     * Remove CameraSDKClient
     */
    private CameraSDKClient removeClient(IBinder clientBinder) {
        return mClients.remove(clientBinder);
    }

    private CameraSDKClient addClient(CameraSDKClient client) {
        // put() replaces and returns any client already stored under the same binder; the replaced
        // one is not deinitialized here.
        return mClients.put(client.getClientBinder(), client);
    }

    /**
     * Clears the singleton first, so later getInstance() calls get a new manager while the
     * teardown below still works on this instance's map.
     */
    public synchronized void release() {
        clearInstance();
        // Without a handler, clients are deinitialized on the calling thread; with one, teardown
        // is posted and runs later on the handler's thread, after release() has returned.
        if(mInterfaceHandler == null) {
            for(IBinder clientBinder : mClients.keySet()) {
                deInitialize(clientBinder);
            }
        } else {
            mInterfaceHandler.post(new Runnable() {
                @Override
                public void run() {
                    for(IBinder clientBinder : mClients.keySet()) {
                        deInitialize(clientBinder);
                    }
                }
            });
        }
    }
}
