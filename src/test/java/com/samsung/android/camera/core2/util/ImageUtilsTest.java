/*
 * Exercises ImageUtils' NV21 helpers on a small 8x4 picture. The tests convert a padded layout to
 * packed, refuse a wrong format or a small destination, resize to half size and convert to RGBA,
 * and turn RGBA of an odd width into NV21. paddedPicture fills every byte with a known value, so
 * results can be compared byte for byte.
 */
package com.samsung.android.camera.core2.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    private static final Size SIZE = new Size(8, 4);

    /** An 8x4 NV21 picture in rows of 12 bytes and a 6-row Y slice; padding bytes are -1. */
    private static ImageBuffer paddedPicture(int format) {
        // Row stride 12 and a Y slice of 6 rows, so the VU plane starts at 12 * 6 = 72.
        ImageInfo.StrideInfo strideInfo = new ImageInfo.StrideInfo(SIZE, 12, 6);
        // The stride-aware size covers the padding, unlike the packed size of 48 used for
        // destinations.
        byte[] bytes = new byte[ImageUtils.getNV21BufferSize(SIZE, strideInfo)];
        java.util.Arrays.fill(bytes, (byte) -1);
        for (int y = 0; y < 4; y++) {
            // Luma byte at row y, column x holds y * 8 + x, so the packed luma reads 0 to 31.
            for (int x = 0; x < 8; x++) bytes[y * 12 + x] = (byte) (y * 8 + x);
        }
        for (int y = 0; y < 2; y++) {
            // The two VU rows start at offset 72 and hold 100 to 115.
            for (int x = 0; x < 8; x++) bytes[72 + y * 12 + x] = (byte) (100 + y * 8 + x);
        }
        // Timestamp 5 is checked later on the packed destination's info.
        ImageBuffer picture = ImageBuffer.allocate(bytes.length, new ImageInfo(SIZE, format, 5L, null, strideInfo));
        picture.put(bytes);
        picture.rewind();
        return picture;
    }

    @Test
    public void paddedNV21BecomesPackedWithItsInfo() {
        ImageBuffer padded = paddedPicture(ImageFormat.YUV_420_888);
        ImageBuffer packed = ImageBuffer.allocate(ImageUtils.getNV21BufferSize(SIZE), null);

        assertTrue(ImageUtils.convertNV21ToPackedNV21(padded, packed));

        // Packed NV21 of 8x4: 32 luma bytes, then 16 VU bytes, with all padding gone.
        byte[] expected = new byte[48];
        for (int i = 0; i < 32; i++) expected[i] = (byte) i;
        for (int i = 0; i < 16; i++) expected[32 + i] = (byte) (100 + i);
        byte[] read = new byte[48];
        packed.get(read);
        assertArrayEquals(expected, read);
        ImageInfo info = packed.getImageInfo();
        assertEquals(5L, info.getTimestamp());
        // The destination takes on the source's info, but with packed strides.
        assertTrue(info.getStrideInfo().isPackedFormat());
        // every rented buffer was given back, so both release
        padded.release();
        packed.release();
    }

    @Test
    public void conversionRefusesOtherFormatsAndSmallDestinations() {
        ImageBuffer packed = ImageBuffer.allocate(ImageUtils.getNV21BufferSize(SIZE), null);
        // JPEG is refused even though the bytes are a valid NV21 layout.
        assertFalse(ImageUtils.convertNV21ToPackedNV21(paddedPicture(ImageFormat.JPEG), packed));
        // 47 bytes is one short of the 48 a packed 8x4 picture needs.
        assertFalse(ImageUtils.convertNV21ToPackedNV21(paddedPicture(ImageFormat.YUV_420_888),
                ImageBuffer.allocate(47, null)));
        // a failed conversion leaves the destination's info alone
        assertEquals(null, packed.getImageInfo().getSize());
    }

    @Test
    public void packedNV21ResizesAndConvertsToRgba() {
        ImageBuffer padded = paddedPicture(ImageFormat.YUV_420_888);
        DirectBuffer half = DirectBuffer.allocate(ImageUtils.getNV21BufferSize(4, 2));
        // Source width, height, row stride and slice height come first (8, 4, 12, 6), then the 4x2
        // target.
        assertTrue(ImageUtils.quramResizeNV21ToPackedNV21(padded, half, 8, 4, 12, 6, 4, 2));

        // Four bytes for each of the 4x2 pixels, plus the extra room getRGBAMakerSize asks for.
        DirectBuffer rgba = DirectBuffer.allocate(4 * 2 * 4 + ImageUtils.getRGBAMakerSize());
        assertTrue(ImageUtils.convertPackedNV21ToRGBA(half, rgba, 4, 2, true));
        // A width of 0 is refused.
        assertFalse(ImageUtils.convertPackedNV21ToRGBA(half, rgba, 0, 2, true));
        // the rented buffers were all given back
        half.release();
        rgba.release();
    }

    @Test
    public void rgbaBytesOfAnOddWidthBecomeNV21OfThePackedSize() {
        // 3x2 pure red, four bytes a pixel in R, G, B, A order
        byte[] rgba = new byte[3 * 2 * 4];
        // Only R and A are set to 255; G and B stay 0.
        for (int i = 0; i < rgba.length; i += 4) {
            rgba[i] = (byte) 255;
            rgba[i + 3] = (byte) 255;
        }

        // For 3x2 the NV21 size is 9: six luma bytes, then one VU pair and one spare byte.
        byte[] nv21 = ImageUtils.convertRgbaToYuv(rgba, 3, 2);

        // BT.601 red is Y 82, U 90, V 240; the odd last column has no VU pair of its own
        assertEquals(ImageUtils.getNV21BufferSize(3, 2), nv21.length);
        assertArrayEquals(new byte[]{82, 82, 82, 82, 82, 82, (byte) 240, 90, 0}, nv21);
    }
}
