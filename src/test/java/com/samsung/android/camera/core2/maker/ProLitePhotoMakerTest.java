/*
 * Checks that the pro-lite photo maker stamps a watermark bitmap into each taken JPEG at the
 * bottom-left offset given by the private padding setting. The watermark is enabled and set once,
 * and the preview starts. Two pictures are then taken, each with a new padding and its own picture
 * collector. Each result is decoded, and a row through the middle of the mark is tested for
 * near-white pixels.
 */
package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.container.DynamicShotInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProLitePhotoMakerTest {
    @Test
    public void watermarkIsDrawnIntoTheTakenPictureAtItsBottomLeftPadding() throws Exception {
        Size preview = new Size(320, 240);
        Size picture = new Size(800, 600);
        CameraCharacteristics characteristics = MakerHarness.backCamera(preview, picture);
        // An exposure range of 0.1 ms to 100 ms, in nanoseconds, and a one-third-stop compensation
        // step are added to the harness's back camera.
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 100_000_000L));
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        MakerHarness harness = new MakerHarness(characteristics);
        MakerInterface maker = harness.connect(MakerFactory.MAKER_PRO_LITE_PHOTO, MakerHarness.configuration(preview, picture));
        maker.setMainPreviewCallback((buffer, info, device) -> {
        }, harness.handler);
        // A solid white 64x32 mark, which is the size the pixel checks below rely on.
        Bitmap watermark = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        watermark.eraseColor(Color.WHITE);
        maker.setPrivateSetting(MakerPrivateKey.ENABLE_WATERMARK, true);
        maker.setPrivateSetting(MakerPrivateKey.WATERMARK_IMAGE, watermark);
        maker.startPreviewRepeating();
        // The padding changes between the two pictures; the mark follows it.
        for (Point padding : new Point[] {new Point(16, 16), new Point(300, 200)}) {
            // A new collector each round, so each await and each byte read concern only the
            // picture taken in that round.
            MakerHarness.Pictures pictures = new MakerHarness.Pictures();
            maker.setPictureCallback(pictures, harness.handler);
            maker.setPrivateSetting(MakerPrivateKey.WATERMARK_PADDING_POSITION, padding);
            maker.takePicture(new DynamicShotInfo(0, 0, 0, 0));

            assertTrue(pictures.taken.await(5, TimeUnit.SECONDS));
            Bitmap decoded = BitmapFactory.decodeByteArray(pictures.bytes, 0, pictures.bytes.length);
            assertEquals(picture, new Size(decoded.getWidth(), decoded.getHeight()));
            // The white watermark sits at x padding.x..padding.x + 64, y 600 - 32 - padding.y..600
            // - padding.y. The test pattern's blue runs through 0..255 along x, so it has no white
            // run of this length.
            for (int x = padding.x + 4; x <= padding.x + 60; x++) {
                // Row 584 - padding.y is 16 rows above the mark's bottom edge, the middle of its
                // 32 rows, and x skips 4 pixels at each side. For padding (300, 200) this checks
                // row 384, x 304..360.
                int pixel = decoded.getPixel(x, 584 - padding.y);
                // Near-white means the smallest of the three channels must exceed 200.
                assertTrue(Math.min(Color.red(pixel), Math.min(Color.green(pixel), Color.blue(pixel))) > 200);
            }
        }
        harness.close();
    }
}
