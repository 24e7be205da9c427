/*
 * Exercises the pro photo maker's two outputs on a camera described with manual-sensor and RAW
 * capabilities. takePicture delivers an 800x600 JPEG through the picture callback, and a later
 * takeRawPicture delivers a DNG through the raw callback. The DNG bytes are copied out of the
 * callback and parsed with tag to check the raw frame's width, height and byte count in the first
 * IFD. rawCamera supplies the sensor, colour and lens characteristics that the DNG metadata is
 * built from.
 */
package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProPhotoMakerTest {
    @Test
    public void pictureGivesTheJpegAndRawPictureADngOfTheRawFrame() throws Exception {
        Size preview = new Size(320, 240);
        Size picture = new Size(800, 600);
        MakerHarness harness = new MakerHarness(rawCamera(preview, picture));
        MakerInterface maker = harness.connect(MakerFactory.MAKER_PRO_PHOTO, MakerHarness.configuration(preview, picture));
        MakerHarness.Pictures pictures = new MakerHarness.Pictures();
        maker.setPictureCallback(pictures, harness.handler);
        CountDownLatch dngTaken = new CountDownLatch(1);
        ByteBuffer[] dng = new ByteBuffer[1];
        maker.setRawPictureCallback((buffer, info, device) -> {
            // Copies the remaining bytes into a buffer the test owns. put leaves that buffer's
            // position at its end, which the absolute reads below do not use.
            dng[0] = ByteBuffer.allocate(buffer.remaining()).put(buffer);
            dngTaken.countDown();
        }, harness.handler);
        maker.setMainPreviewCallback((buffer, info, device) -> {
        }, harness.handler);
        maker.startPreviewRepeating();
        maker.takePicture(new DynamicShotInfo(0, 0, 0, 0));

        assertTrue(pictures.taken.await(5, TimeUnit.SECONDS));
        Bitmap decoded = BitmapFactory.decodeByteArray(pictures.bytes, 0, pictures.bytes.length);
        assertEquals(picture, new Size(decoded.getWidth(), decoded.getHeight()));
        // The raw picture is requested only after the JPEG has arrived.
        maker.takeRawPicture();
        assertTrue(dngTaken.await(5, TimeUnit.SECONDS));
        // A little-endian TIFF whose first image is the 800x600 raw frame, 2 bytes a pixel.
        ByteBuffer tiff = dng[0].order(ByteOrder.LITTLE_ENDIAN);
        // Bytes 0-3 are 'II' followed by 42 as a little-endian short, which reads as 0x002a4949
        // when taken as one little-endian int. Bytes 4-7 hold the offset of the first IFD.
        assertEquals(0x002a4949, tiff.getInt(0));
        int ifd = tiff.getInt(4);
        // Tags 0x0100 and 0x0101 are TIFF ImageWidth and ImageLength. 0x0117 is StripByteCounts,
        // here 800 * 600 * 2 = 960000 bytes.
        assertEquals(picture.getWidth(), tag(tiff, ifd, 0x0100));
        assertEquals(picture.getHeight(), tag(tiff, ifd, 0x0101));
        assertEquals(picture.getWidth() * picture.getHeight() * 2, tag(tiff, ifd, 0x0117));
        harness.close();
    }

    /**
     * A back camera with manual exposure and RAW output: the sensor's exposure range, levels,
     * colour filter and colour matrices, a lens, and thumbnail sizes for the DNG's thumbnail.
     */
    private static CameraCharacteristics rawCamera(Size preview, Size picture) {
        CameraCharacteristics characteristics = MakerHarness.backCamera(preview, picture);
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        // Declares backward-compatible, manual-sensor and RAW capabilities in place of the
        // harness's defaults.
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW});
        shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 100_000_000L));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        shadow.set(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT,
                CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB);
        // Black level 64 on all four Bayer channels and a white level of 1023, a 10-bit range.
        shadow.set(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN, new BlackLevelPattern(new int[]{64, 64, 64, 64}));
        shadow.set(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL, 1023);
        // Nine rationals as numerator/denominator pairs in row order, 1/1 on the diagonal and 0/1
        // elsewhere: the 3x3 identity, reused for all six colour, calibration and forward
        // matrices.
        ColorSpaceTransform identity = new ColorSpaceTransform(new int[]{1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1});
        for (CameraCharacteristics.Key<ColorSpaceTransform> key : java.util.List.of(
                CameraCharacteristics.SENSOR_COLOR_TRANSFORM1, CameraCharacteristics.SENSOR_COLOR_TRANSFORM2,
                CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM1, CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM2,
                CameraCharacteristics.SENSOR_FORWARD_MATRIX1, CameraCharacteristics.SENSOR_FORWARD_MATRIX2)) {
            shadow.set(key, identity);
        }
        shadow.set(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1, CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_D65);
        // The second illuminant is passed as a byte, cast from the STANDARD_A constant.
        shadow.set(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT2, (byte) CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1_STANDARD_A);
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[]{1.8f});
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.3f});
        shadow.set(SemCameraCharacteristics.SCALER_AVAILABLE_THUMBNAIL_STREAM_CONFIGURATIONS, new int[]{0x23, 160, 120, 0});
        return characteristics;
    }

    /**
     * The value of a SHORT or LONG tag of the IFD at the given offset, or -1.
     */
    private static int tag(ByteBuffer tiff, int ifd, int tag) {
        // An IFD begins with a 2-byte entry count, followed by 12-byte entries: tag (2 bytes),
        // type (2), count (4) and value or offset (4). With a count of 3, the entries start at ifd
        // + 2, ifd + 14 and ifd + 26.
        for (int i = 0; i < tiff.getShort(ifd); i++) {
            int entry = ifd + 2 + i * 12;
            if ((tiff.getShort(entry) & 0xffff) == tag) {
                // Type 3 is SHORT, whose value sits in the first two bytes of the value field and
                // is masked to unsigned. Any other type is read as a 4-byte LONG, and values
                // stored at an offset are not followed.
                return tiff.getShort(entry + 2) == 3 ? tiff.getShort(entry + 8) & 0xffff : tiff.getInt(entry + 8);
            }
        }
        // Reached when no entry of this IFD carries the tag.
        return -1;
    }
}
