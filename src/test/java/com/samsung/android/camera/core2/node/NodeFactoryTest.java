/*
 * Checks which class NodeFactory.create returns for a node base class, given the engines that the
 * test device lists. An engine that is listed gives its own class; the panorama base, with nothing
 * listed, still yields PanoramaNode; and the human tracking base, with nothing listed, yields its
 * dummy node. The base class comes first, followed by the arguments for the chosen node's
 * constructor.
 */
package com.samsung.android.camera.core2.node;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.util.Size;

import com.samsung.android.camera.core2.container.SlowMotionEvent;

import com.samsung.android.camera.core2.node.eventDetection.EventDetectionNodeBase;
import com.samsung.android.camera.core2.node.eventDetection.samsung.v1.SecEventDetectionNode;
import com.samsung.android.camera.core2.node.humanTracking.HumanTrackingDummyNode;
import com.samsung.android.camera.core2.node.humanTracking.HumanTrackingNodeBase;
import com.samsung.android.camera.core2.node.panorama.PanoramaNode;
import com.samsung.android.camera.core2.node.panorama.PanoramaNodeBase;
import com.samsung.android.camera.core2.util.DirectBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The test device lists event_detection.samsung.v1 and neither panorama nor human_tracking
 * (src/test/resources/floating_feature.properties).
 */
@RunWith(RobolectricTestRunner.class)
public class NodeFactoryTest {
    @Test
    public void choosesTheListedNodeThenTheDefaultThenTheDummy() {
        // The size and callback are passed to create after the base class, as the event detection
        // node's arguments.
        EventDetectionNodeBase listed = NodeFactory.create(EventDetectionNodeBase.class, new Size(640, 480),
                new EventDetectionNodeBase.NodeCallback() {
                    public void onEventDetectionResult(SlowMotionEvent[] detectedEvent) {}
                });
        assertEquals(SecEventDetectionNode.class, listed.getClass());

        // Panorama is not listed, yet the result is PanoramaNode, not a dummy.
        PanoramaNodeBase byDefault = NodeFactory.create(PanoramaNodeBase.class,
                new PanoramaNodeBase.PanoramaInitParam(), new PanoramaNodeBase.NodeCallback() {
                    public void onPanoramaNotify(int notifyCode) {}
                    public void onPanoramaRectChanged(Point trackingFov) {}
                    public void onPanoramaCaptureResult(PanoramaNodeBase.PanoramaCaptureResult result) {}
                    public void onPanoramaProgressStitching(int progress) {}
                    public void onPanoramaDirectionChanged(int direction) {}
                    public void onPanoramaUIImageData(byte[] uiScaledImage) {}
                    public void onPanoramaError(int errorCode) {}
                    public void onPanoramaThumbnailData(DirectBuffer thumbnail, Size thumbnailSize) {}
                    public void onPanoramaLivePreviewData(byte[] livePreviewData) {}
                });
        assertEquals(PanoramaNode.class, byDefault.getClass());
        // Of the three nodes, only the panorama node is released.
        byDefault.release();

        // A single Object is given as the argument; the dummy is built from it regardless.
        HumanTrackingNodeBase dummy = NodeFactory.create(HumanTrackingNodeBase.class, new Object());
        assertEquals(HumanTrackingDummyNode.class, dummy.getClass());
    }
}
