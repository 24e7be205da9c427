package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.util.Size;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * DualBokeh on a logical multi-camera of two back cameras, "2" (the main one) and "3": a
 * post-processing picture takes a frame from each lens, and the post-processor's dual bokeh chain
 * makes the result file from them.
 */
@RunWith(RobolectricTestRunner.class)
public class DualBokehPhotoMakerTest {
    private static final int DS_EXTRA_INFO_DUAL_BOKEH = 0x10000;
    private static final int FEATURE_DYNAMIC_SHOT_INFO = 11;

    @Test
    public void aFrameFromEachLensEndsInThePostProcessorsResultFile() throws Exception {
        Size preview = new Size(320, 240);
        Size picture = new Size(800, 600);
        CameraCharacteristics logical = MakerHarness.backCamera(preview, picture);
        ShadowCameraCharacteristics shadow = shadowOf(logical);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA});
        shadow.set(CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS, "2\u00003\u0000".getBytes(StandardCharsets.UTF_8));
        shadow.set(SemCameraCharacteristics.LOGICAL_MULTI_CAMERA_MAIN_PHYSICAL_ID, "2");
        shadow.set(SemCameraCharacteristics.LOGICAL_MULTI_CAMERA_DUAL_CALIBRATION, new byte[512]);
        shadow.set(SemCameraCharacteristics.CONTROL_AVAILABLE_FEATURES, new int[]{FEATURE_DYNAMIC_SHOT_INFO});
        // The mode takes a thumbnail with the draft: a YUV (0x23) thumbnail stream.
        shadow.set(SemCameraCharacteristics.SCALER_AVAILABLE_THUMBNAIL_STREAM_CONFIGURATIONS, new int[]{0x23, 320, 240, 0});
        CameraManager cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera("2", MakerHarness.backCamera(preview, picture));
        shadowOf(cameraManager).addCamera("3", MakerHarness.backCamera(preview, picture));
        MakerHarness harness = new MakerHarness(logical);
        harness.bindPostProcessor();
        MakerInterface maker = harness.connect(MakerFactory.MAKER_DUAL_BOKEH_PHOTO,
                MakerHarness.displayConfiguration(preview, picture));
        MakerHarness.Pictures pictures = new MakerHarness.Pictures();
        maker.setPictureCallback(pictures, harness.handler);
        maker.startPreviewRepeating();
        File result = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/bokeh.jpg");
        result.getParentFile().mkdirs();
        maker.takePostProcessingPicture(new DynamicShotInfo(0, 0, DS_EXTRA_INFO_DUAL_BOKEH, 0), result);

        // The post-processor waits while the camera is in use (the device gives dynamic shot
        // info); it runs once the maker is disconnected.
        assertTrue(pictures.collected.await(5, TimeUnit.SECONDS));
        maker.disconnectCamDevice();
        assertTrue(pictures.taken.await(10, TimeUnit.SECONDS));
        assertEquals(result, pictures.postProcessingFile);
        Bitmap saved = BitmapFactory.decodeFile(result.getPath());
        assertEquals(picture, new Size(saved.getWidth(), saved.getHeight()));
        // The lenses' own pictures are appended to it in the extended format.
        byte[] data = Files.readAllBytes(result.toPath());
        assertEquals("SEFB", new String(data, data.length - 4, 4, StandardCharsets.US_ASCII));
        harness.close();
    }
}
