package com.samsung.android.camera.core2.device;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CamDeviceFactoryTest {
    @Test
    public void createdDeviceOpensAndClosesThroughTheStateCallback() throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        Context context = RuntimeEnvironment.getApplication();
        CameraManager cameraManager = context.getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera("0", characteristics);

        CountDownLatch opened = new CountDownLatch(1);
        CountDownLatch closed = new CountDownLatch(1);
        AtomicReference<CamDevice> openedDevice = new AtomicReference<>();
        HandlerThread callbackThread = new HandlerThread("StateCallback");
        callbackThread.start();
        CamDevice camDevice = CamDeviceFactory.create(context, new CamDevice.StateCallback() {
            @Override
            public void onCameraDeviceOpened(CamDevice camDevice) {
                openedDevice.set(camDevice);
                opened.countDown();
            }

            @Override
            public void onCameraDeviceClosed(CamDevice camDevice) {
                closed.countDown();
            }

            @Override
            public void onCameraDeviceDisconnected(CamDevice camDevice) {
            }

            @Override
            public void onCameraDeviceError(CamDevice camDevice, int error) {
            }
        }, new CamCapability(cameraManager, "0"), new Handler(callbackThread.getLooper()), null);

        assertTrue(opened.await(5, TimeUnit.SECONDS));
        assertSame(camDevice, openedDevice.get());
        camDevice.close();
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        callbackThread.quitSafely();
    }
}
