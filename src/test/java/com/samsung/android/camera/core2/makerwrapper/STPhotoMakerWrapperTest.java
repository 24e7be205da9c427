package com.samsung.android.camera.core2.makerwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.util.Size;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.maker.MakerHarness;
import com.samsung.android.camera.core2.singletake.STPServiceClient;
import com.samsung.android.camera.core2.singletake.STPServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Single take: STPhotoMakerWrapper runs STPhotoMaker on the camera and a session of the
 * single take service (its stand-in, bound as the system binds it): the shot's frame and capture
 * info go to the service, and the Uri the service stops with comes back to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class STPhotoMakerWrapperTest {
    /**
     * The wait loop below watches harness.makerErrors for this value before it stops the shot.
     */
    private static final int EVENT_SERVICE_STARTED = 10003;

    @Test
    public void aShotOfTheSessionEndsInTheUriTheServiceStopsWith() throws Exception {
        Size preview = new Size(320, 240);
        Size picture = new Size(800, 600);
        MakerHarness harness = new MakerHarness(MakerHarness.backCamera(preview, picture));
        ComponentName component = new ComponentName(harness.context, STPServiceStandIn.class);
        shadowOf(harness.context.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(harness.context.getPackageManager()).addIntentFilterForService(component,
                new IntentFilter(STPServiceClient.ACTION_STP_SERVICE));
        shadowOf((Application) harness.context).setComponentNameAndServiceForBindService(component,
                Robolectric.setupService(STPServiceStandIn.class).onBind(null));
        STPhotoMakerWrapper wrapper = new STPhotoMakerWrapper(harness.handler, harness.context);
        CountDownLatch completed = new CountDownLatch(1);
        // A one-element array lets the anonymous callback store the Uri. Locals it captures must
        // be effectively final.
        Uri[] result = new Uri[1];
        wrapper.setSTPictureCallback(new MakerInterface.STPictureCallback() {
            public void onUnProcessedPictureTaken(ByteBuffer buffer, PictureDataInfo dataInfo, CamDevice camDevice) {
            }

            public void onPictureTaken(ByteBuffer buffer, PictureDataInfo dataInfo, CamDevice camDevice) {
            }

            public void onPictureTakeCompleted(Uri uri, File file, Integer sessionId, CamDevice camDevice) {
                result[0] = uri;
                completed.countDown();
            }

            public void onPictureTakeCanceled(CamDevice camDevice) {
            }

            public void onPictureSequenceCompleted(int sequenceId, CamDevice camDevice) {
            }

            public void onError(int errorCode, CamDevice camDevice) {
            }

            public void onShutter(Long timestamp, CamDevice camDevice) {
            }
        }, harness.handler);
        harness.connect(wrapper, MakerHarness.configuration(preview, picture));
        // As an app does, the shot waits for the preview: the wrapper sets itself up with the
        // service after it reports the connect, and forwards preview once it has.
        CountDownLatch previewShown = new CountDownLatch(1);
        wrapper.setMainPreviewCallback((buffer, dataInfo, camDevice) -> previewShown.countDown(), harness.handler);
        wrapper.startPreviewRepeating();
        assertTrue(previewShown.await(5, TimeUnit.SECONDS));
        File file = new File(harness.context.getFilesDir(), "single_take.jpg");
        // The last assertion reads this file for the capture info the service got.
        wrapper.takeSTPicture(new DynamicShotInfo(0, 0, 0, 0), file, 0, 0);
        // The service's messages come on the main looper. Once it has started the session, the
        // shot is in flight, and a stop waits for it.
        for (int i = 0; i < 250 && !harness.makerErrors.contains(EVENT_SERVICE_STARTED); i++) {
            // Each pass idles the main looper so the service's messages get through. 250 passes of
            // 20 ms bound the wait at about 5 s. Stopping before EVENT_SERVICE_STARTED arrives
            // would not find the shot in flight.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        wrapper.stopTakePicture();
        // This wait has the same bound of about 5 s. Between short awaits the main looper is
        // idled, so the service's stop can reach the callback.
        for (int i = 0; i < 250 && !completed.await(20, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Uri.fromFile(file), result[0]);
        // The service was told of the main camera's frame (cam_id 1) with its orientation.
        assertTrue(Files.readString(file.toPath()).contains("cam_id 1, timestamp"));
        harness.close();
    }
}
