/*
 * Checks that the single-bokeh photo maker, once its event callback reports the ready state, turns
 * a picture request into an 800x600 JPEG whose last four bytes are the expected marker. The
 * callback releases a latch that the test waits on before calling takePicture. As a result, the
 * picture is never requested before the maker reports ready.
 */
package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.util.Size;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.container.DynamicShotInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * SingleBokeh: once the preview reports the effect ready (state 0), a picture goes through the
 * bokeh node and comes back as a JPEG with the bokeh data appended in the extended format.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleBokehPhotoMakerTest {
    @Test
    public void pictureTakenWhenTheBokehIsReadyCarriesTheBokehData() throws Exception {
        Size preview = new Size(320, 240);
        Size picture = new Size(800, 600);
        MakerHarness harness = new MakerHarness(MakerHarness.backCamera(preview, picture));
        MakerInterface maker = harness.connect(MakerFactory.MAKER_SINGLE_BOKEH_PHOTO, MakerHarness.configuration(preview, picture));
        MakerHarness.Pictures pictures = new MakerHarness.Pictures();
        maker.setPictureCallback(pictures, harness.handler);
        CountDownLatch ready = new CountDownLatch(1);
        maker.setSingleBokehEventCallback(new MakerInterface.SingleBokehEventCallback() {
            public void onSingleBokehInfoChanged(int state, Rect[] focusRect, CamDevice camDevice) {
                // Other states are ignored. Because the latch has count 1, only the first ready
                // report has an effect.
                if (state == 0) ready.countDown();
            }

            public void onError(int error, CamDevice camDevice) {
            }
        }, harness.handler);
        maker.startPreviewRepeating();
        // Without this wait the shot could be requested before the maker reports the effect ready.
        assertTrue(ready.await(5, TimeUnit.SECONDS));
        maker.takePicture(new DynamicShotInfo(0, 0, 0, 0));

        assertTrue(pictures.taken.await(5, TimeUnit.SECONDS));
        assertEquals(ImageFormat.JPEG, pictures.info.getImageFormat());
        // Checked through the collector's own decode, against the 800x600 picture size rather than
        // the 320x240 preview.
        assertEquals(picture, pictures.decodedSize());
        // Reads the trailing four bytes as text and expects them to spell SEFB.
        assertEquals("SEFB", new String(pictures.bytes, pictures.bytes.length - 4, 4));
        harness.close();
    }
}
