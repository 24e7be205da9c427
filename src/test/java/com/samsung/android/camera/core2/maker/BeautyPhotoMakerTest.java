/*
 * Runs one capture test once for each of four beauty-style maker classes, with the maker class as
 * the runner parameter. Each run opens its own camera and connects the maker with a SurfaceTexture
 * preview configuration. It sets the face retouch level before the preview starts, then takes a
 * picture and checks that a JPEG of the picture size arrives.
 */
package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.util.Size;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.container.DynamicShotInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The beauty photo modes: with a beauty level set, the camera's uncompressed picture goes
 * through the maker's beauty and JPEG nodes to the picture callback.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BeautyPhotoMakerTest {
    /**
     * A raw Class supplied by the parameterized runner; one test instance is built for each entry
     * of makers().
     */
    private final Class mMakerClass;

    public BeautyPhotoMakerTest(Class makerClass) {
        mMakerClass = makerClass;
    }

    /**
     * name = "{0}" labels each run with the maker class's string form.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Class> makers() {
        return List.of(MakerFactory.MAKER_BEAUTY_PHOTO, MakerFactory.MAKER_AUTO_BEAUTY_PHOTO,
                MakerFactory.MAKER_REARCAM_SELFIE_PHOTO, MakerFactory.MAKER_STICKER_PHOTO);
    }

    @Test
    public void pictureWithABeautyLevelGoesThroughTheBeautyChainToAJpeg() throws Exception {
        Size preview = new Size(320, 240);
        Size picture = new Size(800, 600);
        MakerHarness harness = new MakerHarness(MakerHarness.backCamera(preview, picture));
        MakerInterface maker = harness.connect(mMakerClass, MakerHarness.configuration(preview, picture));
        MakerHarness.Pictures pictures = new MakerHarness.Pictures();
        maker.setPictureCallback(pictures, harness.handler);
        // The level is set before the preview starts, so it is in place for the capture that
        // follows.
        maker.setPrivateSetting(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL, 5);
        maker.startPreviewRepeating();
        maker.takePicture(new DynamicShotInfo(0, 0, 0, 0));

        assertTrue(pictures.taken.await(5, TimeUnit.SECONDS));
        assertEquals(ImageFormat.JPEG, pictures.info.getImageFormat());
        assertEquals(picture, pictures.decodedSize());
        harness.close();
    }
}
