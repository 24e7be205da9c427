/*
 * Connects two cameras through one MultiRecordMakerWrapper and records on each through the maker
 * the wrapper links to it. Each camera has its own harness, Recorder, DeviceConfiguration and
 * handler, kept in arrays where index i is camera i, and the wrapper takes these arrays in one
 * connectCamDevice call. A single state callback serves both cameras and counts connects and
 * disconnects on latches of two. Preview starts through the wrapper, recording through each linked
 * maker, and a second preview start through the wrapper must remove both recordings before the
 * wrapper disconnects.
 */
package com.samsung.android.camera.core2.makerwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.os.Handler;
import android.util.Size;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraCharacteristics;
import com.samsung.android.camera.core2.maker.MakerHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MultiRecordMakerWrapperTest {
    private static final Size PREVIEW = new Size(320, 240);
    private static final Size PICTURE = new Size(800, 600);
    /**
     * Must match the size in camera()'s video configuration and the size each Recorder is built
     * with.
     */
    private static final Size VIDEO = new Size(640, 480);

    /**
     * One maker per camera: both preview through the wrapper, each records into its own recorder
     * surface, and the wrapper's preview start ends both recordings.
     */
    @Test
    public void eachCameraRecordsThroughItsOwnMaker() throws Exception {
        // Distinct ids "0" and "1" give two CamDevices, and the wrapper links each to its own
        // maker.
        MakerHarness[] harnesses = {new MakerHarness("0", camera()), new MakerHarness("1", camera())};
        MakerHarness.Recorder[] recorders = new MakerHarness.Recorder[2];
        CamDevice[] camDevices = new CamDevice[2];
        DeviceConfiguration[] configurations = new DeviceConfiguration[2];
        Handler[] handlers = new Handler[2];
        for (int i = 0; i < 2; i++) {
            recorders[i] = new MakerHarness.Recorder(VIDEO, harnesses[i].handler);
            camDevices[i] = harnesses[i].camDevice;
            configurations[i] = recorders[i].configuration(PREVIEW, PICTURE);
            handlers[i] = harnesses[i].handler;
        }
        // Both cameras share the one callback, so each latch needs two calls before the awaits
        // pass.
        CountDownLatch connected = new CountDownLatch(2);
        CountDownLatch disconnected = new CountDownLatch(2);
        MakerInterface.StateCallback stateCallback = new MakerInterface.StateCallback() {
            public void onCamDeviceReady(MakerInterface maker, CamDevice camDevice) {
            }

            public void onCamDeviceConnectFailed(MakerInterface maker, CamDevice camDevice) {
            }

            public void onCamDeviceConnected(MakerInterface maker, CamDevice camDevice) {
                connected.countDown();
            }

            public void onCamDeviceDisconnected(MakerInterface maker, CamDevice camDevice) {
                disconnected.countDown();
            }

            public void onMakerError(MakerInterface maker, int errorCode, CamDevice camDevice) {
            }
        };
        // The wrapper uses camera 0's handler and context even though it drives both cameras.
        MultiRecordMakerWrapper wrapper = new MultiRecordMakerWrapper(harnesses[0].handler, harnesses[0].context);
        wrapper.connectCamDevice(camDevices, configurations,
                new MakerInterface.StateCallback[]{stateCallback, stateCallback}, handlers);
        assertTrue(connected.await(5, TimeUnit.SECONDS));
        // A second wrapper that is disconnected, as one left from an earlier session, leaves the
        // makers of this one alone.
        new MultiRecordMakerWrapper(harnesses[0].handler, harnesses[0].context).disconnectCamDevice();
        // Each camera has a linked maker, and the two makers are different objects.
        assertNotNull(wrapper.getLinkedMaker(camDevices[0]));
        assertNotSame(wrapper.getLinkedMaker(camDevices[0]), wrapper.getLinkedMaker(camDevices[1]));
        // Serves only as the wrapper's preview state callback; its frames are never awaited.
        MakerHarness.Recorder previewStates = new MakerHarness.Recorder(PREVIEW, handlers[0]);
        wrapper.setPreviewStateCallback(previewStates, handlers[0]);
        // Each id in the array is awaited, so the loop passes only once every camera's preview is
        // applied.
        for (int preview : wrapper.startMultiPreviewRepeating()) {
            assertTrue(previewStates.await("preview applied " + preview));
        }

        int[] records = new int[2];
        for (int i = 0; i < 2; i++) {
            MakerInterface maker = wrapper.getLinkedMaker(camDevices[i]);
            // The record callback goes to each maker separately, so recorders[i] sees only camera
            // i's record states, while preview states go to previewStates.
            maker.setRecordStateCallback(recorders[i], handlers[i]);
            records[i] = maker.startRecordRepeating();
        }
        for (int i = 0; i < 2; i++) {
            assertTrue(recorders[i].frames.await(5, TimeUnit.SECONDS));
        }
        // The second preview start comes through the wrapper, not the makers, and the checks below
        // show that it ended both recordings.
        for (int preview : wrapper.startMultiPreviewRepeating()) {
            assertTrue(previewStates.await("preview applied " + preview));
        }
        for (int i = 0; i < 2; i++) {
            assertTrue(recorders[i].await("record removed " + records[i]));
            // Exactly two entries per camera, since preview states never reach these recorders.
            assertEquals(List.of("record applied " + records[i], "record removed " + records[i]), recorders[i].states);
        }
        wrapper.disconnectCamDevice();
        // Both cameras must report a disconnect before the harnesses close.
        assertTrue(disconnected.await(5, TimeUnit.SECONDS));
        for (MakerHarness harness : harnesses) {
            harness.close();
        }
    }

    /**
     * Both harnesses get the same camera, listing VIDEO at 30 fps.
     */
    private static CameraCharacteristics camera() {
        CameraCharacteristics characteristics = MakerHarness.backCamera(PREVIEW, PICTURE);
        shadowOf(characteristics).set(SemCameraCharacteristics.SCALER_AVAILABLE_VIDEO_CONFIGURATIONS,
                new int[]{VIDEO.getWidth(), VIDEO.getHeight(), 30, 30, 0, 0});
        return characteristics;
    }
}
