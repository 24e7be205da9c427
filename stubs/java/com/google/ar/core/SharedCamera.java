/*
 * Stand-in for ARCore's SharedCamera (com.google.ar.core, served only on Google's Maven): the
 * camera that ARCore shares with the app. The app puts ARCore's surfaces into its capture session
 * and requests, and passes its session callback through ARCore's wrapper. Here ARCore's one
 * surface is an image reader it owns, streaming ARCore's default CPU image (640x480 YUV), whose
 * frames it takes and drops; the app's surfaces and capture callback are kept as given.
 */
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class SharedCamera {
    private static final int CPU_IMAGE_WIDTH = 640;
    private static final int CPU_IMAGE_HEIGHT = 480;

    private final Map<String, List<Surface>> mAppSurfaces = new HashMap<>();
    private ImageReader mCpuImageReader;
    private CameraCaptureSession.CaptureCallback mCaptureCallback;
    private Handler mCaptureCallbackHandler;

    /**
     * ARCore's own surfaces; the same ones on every call.
     */
    public synchronized List<Surface> getArCoreSurfaces() {
        if (mCpuImageReader == null) {
            mCpuImageReader = ImageReader.newInstance(CPU_IMAGE_WIDTH, CPU_IMAGE_HEIGHT, ImageFormat.YUV_420_888, 2);
        }
        return Collections.singletonList(mCpuImageReader.getSurface());
    }

    /**
     * Here the callback is only stored and never called, while ARCore forwards the capture results
     * of the shared session to it.
     */
    public synchronized void setCaptureCallback(CameraCaptureSession.CaptureCallback captureCallback, Handler handler) {
        mCaptureCallback = captureCallback;
        mCaptureCallbackHandler = handler;
    }

    public synchronized void setAppSurfaces(String cameraId, List<Surface> appSurfaces) {
        mAppSurfaces.put(cameraId, appSurfaces);
    }

    /**
     * Wraps the app's session callback: every session event reaches it on handler. From the
     * session's start ARCore takes its frames on the same handler.
     */
    public CameraCaptureSession.StateCallback createARSessionStateCallback(
            CameraCaptureSession.StateCallback appCallback, Handler handler) {
        return new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                synchronized (SharedCamera.this) {
                    Optional.ofNullable(mCpuImageReader).ifPresent(reader -> reader.setOnImageAvailableListener(
                            r -> Optional.ofNullable(r.acquireLatestImage()).ifPresent(Image::close), handler));
                }
                handler.post(() -> appCallback.onConfigured(session));
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                handler.post(() -> appCallback.onConfigureFailed(session));
            }

            @Override
            public void onReady(CameraCaptureSession session) {
                handler.post(() -> appCallback.onReady(session));
            }

            @Override
            public void onActive(CameraCaptureSession session) {
                handler.post(() -> appCallback.onActive(session));
            }

            @Override
            public void onCaptureQueueEmpty(CameraCaptureSession session) {
                handler.post(() -> appCallback.onCaptureQueueEmpty(session));
            }

            @Override
            public void onClosed(CameraCaptureSession session) {
                handler.post(() -> appCallback.onClosed(session));
            }

            @Override
            public void onSurfacePrepared(CameraCaptureSession session, Surface surface) {
                handler.post(() -> appCallback.onSurfacePrepared(session, surface));
            }
        };
    }
}
