/*
 * Checks that two food-shot makers, one saliency-based and one depth-based, report a food region
 * from preview frames after an autofocus trigger at a chosen point. Both tests share
 * assertFoodRegion, which opens the camera, waits for preview frames, sets the focus position,
 * triggers AF and checks the reported rectangle. Only the depth test adds a depth stream to the
 * characteristics.
 */
package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.util.Size;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FoodPhotoMakerTest {
    private static final Size PREVIEW = new Size(320, 240);
    private static final Size PICTURE = new Size(800, 600);

    @Test
    public void saliencyFoodFindsTheFoodRegionOfThePreviewFrame() throws Exception {
        assertFoodRegion(MakerFactory.MAKER_SALIENCY_FOOD_PHOTO, MakerHarness.backCamera(PREVIEW, PICTURE));
    }

    @Test
    public void depthFoodFindsTheFoodRegionOfThePreviewFrame() throws Exception {
        CameraCharacteristics characteristics = MakerHarness.backCamera(PREVIEW, PICTURE);
        // A depth camera giving 16-bit depth maps (HAL format 32) of 160x120.
        shadowOf(characteristics).set(SemCameraCharacteristics.DEPTH_AVAILABLE_DEPTH_STREAM_CONFIGURATIONS,
                new int[]{32, 160, 120, 0});
        assertFoodRegion(MakerFactory.MAKER_DEPTH_FOOD_PHOTO, characteristics);
    }

    /**
     * Owns its harness and closes it at the end of a passing run.
     */
    private static void assertFoodRegion(Class makerClass, CameraCharacteristics characteristics) throws Exception {
        MakerHarness harness = new MakerHarness(characteristics);
        MakerInterface maker = harness.connect(makerClass, MakerHarness.configuration(PREVIEW, PICTURE));
        // Waiting for three preview callbacks confirms that frames are flowing before the focus
        // point and the AF trigger are sent.
        CountDownLatch previewFrames = new CountDownLatch(3);
        maker.setMainPreviewCallback((buffer, info, device) -> previewFrames.countDown(), harness.handler);
        CountDownLatch found = new CountDownLatch(1);
        // A one-slot holder so the lambda, which runs on the handler thread, can hand the result
        // back; found.await makes the write visible here.
        int[][] region = new int[1][];
        maker.setFoodEventCallback((result, device) -> {
            region[0] = result;
            found.countDown();
        }, harness.handler);
        maker.startPreviewRepeating();
        assertTrue(previewFrames.await(5, TimeUnit.SECONDS));
        // (40, 30) lies in the upper left of the 320x240 preview, far from the bright lower part
        // the region is expected to cover.
        maker.setPrivateSetting(MakerPrivateKey.FOOD_SHOT_FOCUS_POSITION, new PointF(40, 30));
        maker.setAfTrigger(CaptureRequest.CONTROL_AF_TRIGGER_START);

        assertTrue(found.await(5, TimeUnit.SECONDS));
        // {shape, left, top, right, bottom} around the frame's bright part: the test pattern
        // brightens downwards (and pans sideways), so the region is the lower part of the frame,
        // not the square around the seed point.
        assertEquals(5, region[0].length);
        Rect rect = new Rect(region[0][1], region[0][2], region[0][3], region[0][4]);
        // With a preview 240 pixels high, the region must reach the bottom row (240) and start
        // below row 120. Rect.contains rejects points above top, so (40, 30) falls outside.
        assertEquals(PREVIEW.getHeight(), rect.bottom);
        assertTrue(rect.top > PREVIEW.getHeight() / 2);
        assertFalse(rect.contains(40, 30));
        harness.close();
    }
}
