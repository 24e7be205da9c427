package com.samsung.android.camerasdkservice.example;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.shadows.ShadowFrameImageReader;
import com.samsung.android.camerasdkservice.ICameraSDKService;
import com.samsung.android.camerasdkservice.ICameraServiceCallback;
import com.samsung.android.camerasdkservice.ServiceClient;
import com.samsung.android.camerasdkservice.common.CameraServiceConstants;
import com.samsung.android.camerasdkservice.core.CameraService;
import com.samsung.android.camerasdkservice.data.ProcessorConfig;
import com.samsung.android.camerasdkservice.data.SharedMemoryInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs CameraService under Robolectric through a short client that also plays the camera: takes
 * the binder onBind gives for the service action (asInterface returns the service's own stub in
 * one process), initializes a capture client (processor 0),
 * gets the picture surface, prepares a capture, sends its capture result, queues a YUV frame into
 * the surface, prints what the service calls back (the JPEG's size from onProcessCompleted), and
 * deinitializes. Run with:
 * mvn -B -q test -Dtest=CameraServiceExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CameraServiceExample {
    /**
     * Used as both the preview and the picture size.
     */
    private static final Size PICTURE = new Size(640, 480);

    private final BlockingQueue<String> mCallbacks = new LinkedBlockingQueue<>();

    /**
     * Callbacks only queue a line; the test thread prints them, in arrival order.
     */
    private final ICameraServiceCallback.Stub mCallback = new ICameraServiceCallback.Stub() {
        @Override
        public void onInitialized(int clientId) {
            mCallbacks.add("onInitialized " + clientId);
        }

        @Override
        public void onDeinitialized(int clientId) {
            mCallbacks.add("onDeinitialized " + clientId);
        }

        @Override
        public void onProcessCompleted(int clientId, SharedMemoryInfo info) {
            // The service closes its memory when this returns: read it here.
            ByteBuffer memory = info.getSharedMemoryMap();
            byte[] jpeg = new byte[memory.remaining()];
            memory.get(jpeg);
            Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // A fixed locale keeps the printed numbers from depending on the default locale.
            mCallbacks.add(String.format(Locale.UK, "onProcessCompleted %d: JPEG of %d bytes, %dx%d", clientId,
                    jpeg.length, picture.getWidth(), picture.getHeight()));
        }

        @Override
        public void onError(int clientId, int errorCode, String message) {
            mCallbacks.add(String.format(Locale.UK, "onError %d: %d %s", clientId, errorCode, message));
        }

        @Override
        public void onEngineResult(int clientId, Bundle result) {
            mCallbacks.add("onEngineResult " + clientId + ": " + result);
        }
    };

    private void printNextCallback() throws InterruptedException {
        // Waits up to 10 s and prints "null" if nothing arrived.
        System.out.println(mCallbacks.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void run() throws Exception {
        // The camera must exist before the service is created.
        ServiceClient.addCamera();
        Intent intent = new Intent(CameraServiceConstants.SERVICE_INTENT_ACTION);
        ServiceController<CameraService> controller = Robolectric.buildService(CameraService.class, intent).create();
        ICameraSDKService service = ICameraSDKService.Stub.asInterface(controller.get().onBind(intent));

        Bundle info = new Bundle();
        info.putBinder("ClientCallback", mCallback);
        service.initialize(1, new ProcessorConfig(0, "0", PICTURE.getWidth(), PICTURE.getHeight(),
                PICTURE.getWidth(), PICTURE.getHeight(), 1, false, null), info);
        printNextCallback();

        // The camera's part: a capture result and its frame, matched by the sensor timestamp.
        Surface pictureSurface = service.getServicePictureSurface(mCallback);
        // The same timestamp goes into both results and the frame.
        long timestamp = 1_000_000L;
        service.prepareCaptureProcess(mCallback, ServiceClient.result(timestamp), 0, false);
        service.prepareImageCaptureResult(mCallback, 0, ServiceClient.result(timestamp));
        // A bright rect spanning 200..439 by 100..379 inside the 640x480 picture.
        ShadowFrameImageReader.queueFrame(pictureSurface, ServiceClient.frame(PICTURE, new Rect(200, 100, 440, 380)),
                PICTURE.getWidth(), PICTURE.getHeight(), ImageFormat.YUV_420_888, timestamp);
        // Runs posted main-looper work; the poll then waits for the completion.
        ShadowLooper.idleMainLooper();
        printNextCallback();

        service.deInitialize(mCallback);
        printNextCallback();
        // Tears down the service once the client is deinitialized.
        controller.destroy();
    }
}
