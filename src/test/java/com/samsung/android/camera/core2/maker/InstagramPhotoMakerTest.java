/*
 * Runs a maker that records and takes pictures at once. A YUV ImageReader of preview size serves
 * as its recorder surface, the preview goes to the display configuration's surface, and a picture
 * is taken while both requests repeat. The test waits for one recorder frame and for a JPEG that
 * decodes to the picture size. It then disconnects and expects takePicture to throw
 * IllegalStateException.
 */
package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Instagram: a photo mode that also records; a beauty picture taken while it records.
 */
@RunWith(RobolectricTestRunner.class)
public class InstagramPhotoMakerTest {
    @Test
    public void recordsIntoTheRecorderSurfaceAndTakesABeautyPictureMeanwhile() throws Exception {
        Size preview = new Size(320, 240);
        Size picture = new Size(800, 600);
        MakerHarness harness = new MakerHarness(MakerHarness.backCamera(preview, picture));
        ImageReader recorder = ImageReader.newInstance(preview.getWidth(), preview.getHeight(), ImageFormat.YUV_420_888, 2);
        CountDownLatch recorded = new CountDownLatch(1);
        // Each image is acquired and closed in try-with-resources so the two-image reader does not
        // run out of buffers. One frame is enough to count down the latch.
        recorder.setOnImageAvailableListener(reader -> {
            try (Image image = reader.acquireNextImage()) {
                recorded.countDown();
            }
        }, harness.handler);
        DeviceConfiguration configuration = MakerHarness.displayConfiguration(preview, picture);
        // The mode has no preview callback.
        configuration.setMainPreviewCbSize(null);
        configuration.setRecorderSurface(recorder.getSurface());
        MakerInterface maker = harness.connect(MakerFactory.MAKER_INSTAGRAM_PHOTO, configuration);
        MakerHarness.Pictures pictures = new MakerHarness.Pictures();
        maker.setPictureCallback(pictures, harness.handler);
        maker.setPrivateSetting(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL, 5);
        maker.startPreviewRepeating();
        // Recording starts after the preview, and the picture is requested while both are running.
        maker.startRecordRepeating();
        maker.takePicture(new DynamicShotInfo(0, 0, 0, 0));

        assertTrue(recorded.await(5, TimeUnit.SECONDS));
        assertTrue(pictures.taken.await(5, TimeUnit.SECONDS));
        assertEquals(ImageFormat.JPEG, pictures.info.getImageFormat());
        // decodedSize decodes the kept bytes as a bitmap. This checks that the bytes really form
        // an 800x600 JPEG, beyond what the picture info reports.
        assertEquals(picture, pictures.decodedSize());

        maker.disconnectCamDevice();
        // disconnected is the harness latch that the maker's state callback counts down. Only
        // after it fires is takePicture expected to throw.
        assertTrue(harness.disconnected.await(5, TimeUnit.SECONDS));
        assertThrows(IllegalStateException.class, () -> maker.takePicture(new DynamicShotInfo(0, 0, 0, 0)));
        harness.close();
    }
}
