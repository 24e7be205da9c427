/*
 * Takes one picture with the sports photo maker on the harness's back camera. It checks that the
 * picture callback receives a JPEG that decodes at the configured 800x600 picture size rather than
 * the 320x240 preview size.
 */
package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.util.Size;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.container.DynamicShotInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SportsPhotoMakerTest {
    @Test
    public void takenPictureIsTheDeviceJpegOfThePictureSize() throws Exception {
        Size preview = new Size(320, 240);
        Size picture = new Size(800, 600);
        MakerHarness harness = new MakerHarness(MakerHarness.backCamera(preview, picture));
        MakerInterface maker = harness.connect(MakerFactory.MAKER_SPORTS_PHOTO, MakerHarness.configuration(preview, picture));
        MakerHarness.Pictures pictures = new MakerHarness.Pictures();
        maker.setPictureCallback(pictures, harness.handler);
        maker.setMainPreviewCallback((buffer, info, device) -> {
        }, harness.handler);
        maker.startPreviewRepeating();
        maker.takePicture(new DynamicShotInfo(0, 0, 0, 0));

        assertTrue(pictures.taken.await(5, TimeUnit.SECONDS));
        // The format comes from the info that the picture callback recorded with the bytes.
        assertEquals(ImageFormat.JPEG, pictures.info.getImageFormat());
        Bitmap decoded = BitmapFactory.decodeByteArray(pictures.bytes, 0, pictures.bytes.length);
        // decodeByteArray returns null when the bytes are not a decodable image, so this check
        // comes before the size is read.
        assertNotNull(decoded);
        assertEquals(picture, new Size(decoded.getWidth(), decoded.getHeight()));
        harness.close();
    }
}
