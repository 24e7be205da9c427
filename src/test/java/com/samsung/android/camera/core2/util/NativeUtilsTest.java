/*
 * Checks NativeUtils and ImageUtils against ImageReader under Robolectric. A YUV frame queued
 * through ShadowFrameImageReader is read back as packed NV21 with its timestamp. A JPEG blob
 * produced into a reader's surface is copied out at its own length. A surface's dimensions can be
 * changed until its reader is closed.
 */
package com.samsung.android.camera.core2.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.shadows.ShadowFrameImageReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Frames come from the camera stand-in (ShadowFrameImageReader.queueFrame) or from NativeUtils
 * producing into a reader's Surface.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeUtilsTest {
    @Test
    public void aCameraYuvImageIsReadAsPackedNV21() {
        // An 8x4 reader holding at most two images.
        ImageReader reader = ImageReader.newInstance(8, 4, ImageFormat.YUV_420_888, 2);
        int[] available = {0};
        // The counter lives in an array so the lambda can change it; the listener runs on the main
        // looper.
        reader.setOnImageAvailableListener(r -> available[0]++, new Handler(Looper.getMainLooper()));
        // 8 * 4 * 3 / 2 = 48 bytes: 32 luma, then 16 VU.
        byte[] nv21 = new byte[48];
        for (int i = 0; i < nv21.length; i++) nv21[i] = (byte) i;
        ShadowFrameImageReader.queueFrame(reader.getSurface(), nv21, 8, 4, ImageFormat.YUV_420_888, 42L);
        // The availability callback is posted to the main looper, so nothing counts until it is
        // idled.
        ShadowLooper.idleMainLooper();
        assertEquals(1, available[0]);

        Image image = reader.acquireLatestImage();
        ImageBuffer packed = ImageBuffer.allocate(ImageUtils.getNV21BufferSize(8, 4), null);
        // The reader's planes are converted and the image's timestamp carried over, as checked
        // below.
        assertTrue(ImageUtils.convertFlexibleYuvToPackedNV21(image, packed));

        byte[] read = new byte[48];
        packed.get(read);
        assertArrayEquals(nv21, read);
        assertEquals(42L, packed.getImageInfo().getTimestamp());
        // The reader's planes have no row padding, so the layout counts as packed.
        assertTrue(new ImageInfo.StrideInfo(image).isPackedFormat());
        image.close();
        reader.close();
    }

    @Test
    public void aJpegProducedIntoAReaderIsCopiedOutWithItsOwnLength() throws Exception {
        ImageReader reader = ImageReader.newInstance(64, 64, ImageFormat.JPEG, 1);
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, 5, (byte) 0xff, (byte) 0xd9};
        DirectBuffer data = DirectBuffer.allocate(jpeg.length);
        data.put(jpeg);
        data.rewind();
        // BLOB tells the producer the data is a compressed blob, not a pixel layout.
        NativeUtils.produceFrame(reader.getSurface(), data, 64, 64, NativeUtils.HAL_PIXEL_FORMAT_BLOB);

        Image image = reader.acquireNextImage();
        DirectBuffer copy = DirectBuffer.allocate(1024);
        // Copies only the JPEG's 9 bytes, not the 64x64 frame size nor the 1024-byte capacity.
        copy.put(image);
        // The position after put is the number of bytes copied.
        assertEquals(jpeg.length, copy.position());
        copy.rewind();
        byte[] read = new byte[jpeg.length];
        copy.get(read);
        assertArrayEquals(jpeg, read);
        image.close();
        reader.close();
    }

    @Test
    public void aSurfaceKeepsItsDimensionsUntilItsQueueIsAbandoned() throws Exception {
        ImageReader reader = ImageReader.newInstance(8, 4, ImageFormat.YUV_420_888, 1);
        Surface surface = reader.getSurface();
        assertEquals(new Size(8, 4), NativeUtils.getSurfaceSize(surface));
        // The new dimensions replace the reader's 8x4 in what getSurfaceSize reports.
        NativeUtils.setSurfaceDimens(surface, 16, 8);
        assertEquals(new Size(16, 8), NativeUtils.getSurfaceSize(surface));

        reader.close();
        // Closing the reader abandons the surface's queue, so a later resize throws.
        assertThrows(NativeUtils.BufferQueueAbandonedException.class, () -> NativeUtils.setSurfaceDimens(surface, 4, 4));
    }
}
