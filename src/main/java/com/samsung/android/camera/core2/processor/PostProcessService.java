/*
 * Bound service that hands its own instance to in-process clients through a LocalBinder. Returning
 * START_NOT_STICKY means the system does not recreate it after it is killed. Otherwise it only
 * logs create, destroy and stop.
 */
package com.samsung.android.camera.core2.processor;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.samsung.android.camera.core2.util.CLog;

public class PostProcessService extends Service {
    private static final CLog.Tag TAG = new CLog.Tag(PostProcessService.class.getSimpleName());

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can reach the service instance from the
         * binder.
         */
        PostProcessService getService() {
            return PostProcessService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CLog.e(TAG,"onCreate");
    }

    @Override
    public void onDestroy() {
        CLog.e(TAG,"onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean stopService(Intent name) {
        CLog.e(TAG,"stopService");
        return super.stopService(name);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
