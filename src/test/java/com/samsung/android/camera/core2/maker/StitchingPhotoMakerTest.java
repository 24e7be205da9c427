/*
 * Runs the panorama and wide-selfie stitching makers through a full sweep on a 640x480 back camera
 * whose lens data comes from stitchingCamera. In each test, onCaptured releases a two-count latch,
 * and onCaptureResult stores the result and releases a one-count latch. The test starts the
 * preview, starts the sweep with a target, waits for two captured frames, calls stopTakePicture,
 * then waits for the result. The stitched file is decoded and its size checked; for the panorama,
 * its EXIF and XMP are checked too.
 */
package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCharacteristics;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPublicKey;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The stitching modes: a sweep taken from the preview-callback frames (the camera stand-in's
 * pattern moves with the frame number), stopped by the app after two captured frames.
 */
@RunWith(RobolectricTestRunner.class)
public class StitchingPhotoMakerTest {
    /**
     * Used as both the preview size and the picture size in both tests.
     */
    private static final Size PREVIEW = new Size(640, 480);

    /**
     * A back camera whose lens gives the stitching makers their view angles and thumbnail size.
     */
    private static MakerHarness stitchingCamera() throws Exception {
        CameraCharacteristics characteristics = MakerHarness.backCamera(PREVIEW, PREVIEW);
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        // Horizontal view angles, a 4.8x3.6 mm sensor and a 4.2 mm focal length. The panorama test
        // reads the 4.2 back as the EXIF focal length.
        shadow.set(SemCameraCharacteristics.LENS_INFO_HORIZONTAL_VIEW_ANGLES, new float[]{68f, 60f, 48f, 70f, 71f});
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(4.8f, 3.6f));
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.2f});
        // A 320x240 JPEG thumbnail size, a one-third-stop compensation step and an f/1.8 aperture
        // complete the camera description.
        shadow.set(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES, new Size[]{new Size(320, 240)});
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[]{1.8f});
        return new MakerHarness(characteristics);
    }

    @Test
    public void panoramaSweepIsStitchedIntoTheCallersUri() throws Exception {
        MakerHarness harness = stitchingCamera();
        MakerInterface maker = harness.connect(MakerFactory.MAKER_PANORAMA_PHOTO, MakerHarness.configuration(PREVIEW, PREVIEW));
        // Counts down once per onCaptured, so the await returns after the second captured frame.
        CountDownLatch captured = new CountDownLatch(2);
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Uri> result = new AtomicReference<>();
        maker.setPanoramaEventCallback(new MakerInterface.PanoramaEventCallback() {
            public void onProgressStitching(int progress, CamDevice camDevice) {
            }

            public void onCaptured(CamDevice camDevice) {
                captured.countDown();
            }

            public void onLivePreviewData(byte[] data, CamDevice camDevice) {
            }

            public void onRectChanged(int lastLeft, int lastRight, CamDevice camDevice) {
            }

            public void onCaptureResult(Uri uri, CamDevice camDevice) {
                result.set(uri);
                done.countDown();
            }

            public void onCapturedMaxFrames(CamDevice camDevice) {
            }

            public void onDirectionChanged(int direction, CamDevice camDevice) {
            }

            public void onMoveSlowly(CamDevice camDevice) {
            }

            public void onError(int error, CamDevice camDevice) {
            }

            public void onUIImageData(byte[] data, CamDevice camDevice) {
            }
        }, harness.handler);
        maker.startPreviewRepeating();
        File file = new File(harness.context.getFilesDir(), "panorama.jpg");
        maker.takeStitchingPicture(Uri.fromFile(file));
        assertTrue(captured.await(10, TimeUnit.SECONDS));
        // Ends the sweep after two frames. The result latch is awaited only after this call.
        maker.stopTakePicture();

        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The result callback must hand back the same Uri that was passed to takeStitchingPicture.
        assertEquals(Uri.fromFile(file), result.get());
        Bitmap decoded = BitmapFactory.decodeFile(file.getPath());
        assertNotNull(decoded);
        // The engine works at the preview size over the scale rate (640 / 320 = 2); the sweep
        // makes the picture wider than one frame.
        assertEquals(PREVIEW.getHeight() / 2, decoded.getHeight());
        assertTrue(decoded.getWidth() > PREVIEW.getWidth() / 2);
        // The maker's EXIF: turned by the sensor's 90 degrees, the lens's focal length. Turned,
        // the panorama is vertical: its XMP has the sweep, the picture's width, down the crop and
        // the full panorama.
        ExifInterface exif = new ExifInterface(file.getPath());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals(4.2, exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0), 0.001);
        String xmp = exif.getAttribute(ExifInterface.TAG_XMP);
        assertNotNull(xmp);
        // With the 90-degree turn the axes swap: the decoded height of 240 becomes the XMP width,
        // and the decoded width becomes the height. For example, a 500x240 picture gives 240 and
        // 500.
        for (String property : new String[]{"CroppedAreaImageWidthPixels=\"240\"", "FullPanoWidthPixels=\"240\"",
                "CroppedAreaImageHeightPixels=\"" + decoded.getWidth() + "\"",
                "FullPanoHeightPixels=\"" + decoded.getWidth() + "\""}) {
            // The property string is also the failure message, so a failed check names the missing
            // property.
            assertTrue(property, xmp.contains("GPano:" + property));
        }
        harness.close();
    }

    @Test
    public void wideSelfieSweepIsStitchedIntoTheCallersFile() throws Exception {
        MakerHarness harness = stitchingCamera();
        MakerInterface maker = harness.connect(MakerFactory.MAKER_WIDE_SELFIE_PHOTO, MakerHarness.configuration(PREVIEW, PREVIEW));
        CountDownLatch captured = new CountDownLatch(2);
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<File> result = new AtomicReference<>();
        maker.setWideSelfieEventCallback(new MakerInterface.WideSelfieEventCallback() {
            public void onCaptured(CamDevice camDevice) {
                captured.countDown();
            }

            public void onProgressStitching(int progress, CamDevice camDevice) {
            }

            public void onError(int error, CamDevice camDevice) {
            }

            public void onCaptureResult(File file, CamDevice camDevice) {
                result.set(file);
                done.countDown();
            }

            public void onMoveSlowly(CamDevice camDevice) {
            }

            public void onLivePreviewData(byte[] data, CamDevice camDevice) {
            }

            public void onRectChanged(byte[] rect, CamDevice camDevice) {
            }

            public void onDirectionChanged(int direction, CamDevice camDevice) {
            }

            public void onCapturedMaxFrames(CamDevice camDevice) {
            }

            public void onUIImageData(byte[] data, CamDevice camDevice) {
            }
        }, harness.handler);
        // The maker orients the picture by the picture request's JPEG orientation, which the app
        // sets (the stand-in camera's request templates are empty).
        maker.setPublicSetting(MakerPublicKey.REQUEST_JPEG_ORIENTATION, 0);
        maker.startPreviewRepeating();
        File file = new File(harness.context.getFilesDir(), "wide_selfie.jpg");
        maker.takeStitchingPicture(file);
        assertTrue(captured.await(10, TimeUnit.SECONDS));
        maker.stopTakePicture();

        assertTrue(done.await(10, TimeUnit.SECONDS));
        // File equality compares abstract paths, so the callback must report the same path that
        // was passed in.
        assertEquals(file, result.get());
        Bitmap decoded = BitmapFactory.decodeFile(file.getPath());
        assertNotNull(decoded);
        // Unlike the panorama, the size is not halved: the height is the full 480 rows, and the
        // width must exceed one 640-pixel frame.
        assertEquals(PREVIEW.getHeight(), decoded.getHeight());
        assertTrue(decoded.getWidth() > PREVIEW.getWidth());
        harness.close();
    }
}
