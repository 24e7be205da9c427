/*
 * Checks that CamCapability, built from a camera manager and a camera id, reads back what was put
 * into that camera's characteristics. It covers the lens facing, the sensor orientation, the
 * vendor burst-shot frame rates with their maximum, and the lens pose rotation and translation.
 */
package com.samsung.android.camera.core2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.robolectric.RuntimeEnvironment;

import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class CamCapabilityTest {
    @Test
    public void readsFacingOrientationLensPoseAndVendorKeyOfAnAddedCamera() throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadow.set(SemCameraCharacteristics.CONTROL_AVAILABLE_BURST_SHOT_FPS, new int[]{10, 20, 15});
        shadow.set(CameraCharacteristics.LENS_POSE_ROTATION, new float[]{0.7f, -0.1f, 0.7f, 0.1f});
        shadow.set(CameraCharacteristics.LENS_POSE_TRANSLATION, new float[]{0.012f, -0.003f, 0f});

        // Every key is set on the characteristics before the camera is added under id "1". The
        // CamCapability constructor gets only the manager and that id, so the camera must already
        // be registered when it runs.
        CameraManager cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera("1", characteristics);

        CamCapability camCapability = new CamCapability(cameraManager, "1");

        assertEquals(Integer.valueOf(CameraCharacteristics.LENS_FACING_FRONT), camCapability.getLensFacing());
        assertEquals(Integer.valueOf(270), camCapability.getSensorOrientation());
        assertArrayEquals(new int[]{10, 20, 15}, camCapability.getSamsungControlAvailableBurstShotFps());
        // The expected 20 is the largest of {10, 20, 15}. It is neither the first entry (10) nor
        // the last (15), so it must be derived from the values, not read from a fixed position.
        assertEquals(20, camCapability.getSamsungControlMaxBurstShotFps());
        // The pose keeps the device's component order.
        assertArrayEquals(new float[]{0.7f, -0.1f, 0.7f, 0.1f}, camCapability.getLensPoseRotation(), 0f);
        // A delta of 0 means every float must come back exactly as it was set, with no conversion
        // in between.
        assertArrayEquals(new float[]{0.012f, -0.003f, 0f}, camCapability.getLensPoseTranslation(), 0f);
    }
}
