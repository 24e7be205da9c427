/*
 * Checks the JPEG node chosen by NodeFactory, driven through Node.set on its picture input port.
 * One test encodes a configured 640x480 NV21 ramp and decodes the result back to its size. The
 * other sends a picture to a node that was never given a compression configuration, and checks
 * that it returns null and reports the failure through the shared callback. Each test initializes
 * the node first and releases it last.
 */
package com.samsung.android.camera.core2.node.jpeg;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JpegNodeTest {
    /**
     * Holds the error codes the callback receives; JUnit builds a new instance for each test, so
     * each test starts with an empty list.
     */
    private final List<Integer> mErrors = new ArrayList<>();
    private final JpegNodeBase.NodeCallback mCallback = new JpegNodeBase.NodeCallback() {
        public void onProgress(int progress) {}
        public void onThumbnail(DirectBuffer thumbnail, int imageFormat, Size size) {}
        public void onError(int error) {
            mErrors.add(error);
        }
    };

    @Test
    public void encodesAYuvPictureToAJpegOfItsSize() {
        // NodeFactory is asked for the base type, and the next line asserts which concrete class
        // it gives back.
        JpegNodeBase node = NodeFactory.create(JpegNodeBase.class, mCallback);
        assertEquals(ExternalJpegNode.class, node.getClass());
        node.initialize(true);
        JpegNodeBase.CompressConfiguration configuration = new JpegNodeBase.CompressConfiguration();
        // The test needs both an ENCODE compression type and a thumbnail; the thumbnail size comes
        // from the capture result set below.
        configuration.compressType = JpegNodeBase.ENCODE;
        configuration.addThumbnail = true;
        node.setCompressConfiguration(configuration);

        // a 640x480 NV21 frame: a horizontal luma ramp, neutral chroma
        Size size = new Size(640, 480);
        byte[] nv21 = new byte[ImageUtils.getNV21BufferSize(size)];
        // Each luma byte is its column scaled to 0..255, so column 0 gives 0, column 320 gives
        // 320*255/639 = 127 and column 639 gives 255. Values above 127 wrap to negative in a Java
        // byte, but the low eight bits still hold the level.
        for (int i = 0; i < 640 * 480; i++) nv21[i] = (byte) ((i % 640) * 255 / 639);
        // The bytes after the 640*480 luma plane are the interleaved chroma, and 128 is the
        // neutral value for both channels.
        java.util.Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        ImageBuffer picture = ImageBuffer.allocate(nv21.length, new ImageInfo(size, ImageFormat.YUV_420_888, 1000L,
                TotalCaptureResultBuilder.newBuilder()
                        .set(CaptureResult.SENSOR_TIMESTAMP, 1000L)
                        .set(CaptureResult.JPEG_THUMBNAIL_SIZE, new Size(160, 120))
                        .build(),
                new ImageInfo.StrideInfo(size)));
        picture.put(nv21);
        // The put leaves the position at the end of the data; rewinding lets the node read from
        // byte 0.
        picture.rewind();

        // Node.set runs the node synchronously and returns its output, which here is cast to the
        // encoded ImageBuffer.
        ImageBuffer jpeg = (ImageBuffer) Node.set(node.INPUTPORT_PICTURE, picture, new ExtraBundle());

        assertEquals(ImageFormat.JPEG, jpeg.getImageInfo().getFormat());
        byte[] bytes = new byte[jpeg.remaining()];
        jpeg.get(bytes);
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(640, decoded.getWidth());
        assertEquals(480, decoded.getHeight());
        assertEquals(0, mErrors.size());
        node.release();
    }

    @Test
    public void anEncoderWithoutConfigurationReportsIt() {
        JpegNodeBase node = NodeFactory.create(JpegNodeBase.class, mCallback);
        node.initialize(true);
        Size size = new Size(4, 2);
        // A 4x2 frame needs 4*2*3/2 = 12 bytes, and the capture result is null. Neither matters
        // here because the node fails before it reads the pixels.
        ImageBuffer picture = ImageBuffer.allocate(12, new ImageInfo(size, ImageFormat.YUV_420_888, 0L, null,
                new ImageInfo.StrideInfo(size)));

        // setCompressConfiguration is never called, so the node has no configuration; it returns
        // null and, on the next line, must report CONFIGURATION_FAIL exactly once.
        assertEquals(null, Node.set(node.INPUTPORT_PICTURE, picture, new ExtraBundle()));
        assertEquals(List.of(JpegNodeBase.CONFIGURATION_FAIL), mErrors);
        node.release();
    }
}
