/*
 * Drives the out-focus photo maker through one capture on a Robolectric back camera with an
 * 800x600 picture and a 320x240 preview. It registers callbacks, starts the repeating preview and
 * takes a picture into a cache file. The out-focus callback records the file and index it receives
 * and then releases a latch. The test thread waits on that latch before it decodes the file and
 * checks for the focus-map block.
 */
package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.util.Rational;
import android.util.Size;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.node.SefNode;
import com.samsung.android.media.SemExtendedFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OutFocusPhotoMakerTest {
    @Test
    public void nearAndFarShotsAreMergedIntoTheFileGivenWithTheirFocusMap() throws Exception {
        Size preview = new Size(320, 240);
        Size picture = new Size(800, 600);
        CameraCharacteristics characteristics = MakerHarness.backCamera(preview, picture);
        // Adds an exposure-compensation step of one third of a stop to what
        // MakerHarness.backCamera sets.
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        MakerHarness harness = new MakerHarness(characteristics);
        MakerInterface maker = harness.connect(MakerFactory.MAKER_OUTFOCUS_PHOTO, MakerHarness.configuration(preview, picture));
        CountDownLatch written = new CountDownLatch(1);
        // One-element arrays carry the callback's values out of the anonymous class, whose
        // captured locals must be effectively final. The latch's countDown, which happens before
        // await returns, makes these writes visible to the test thread.
        File[] result = new File[1];
        int[] code = new int[1];
        maker.setOutFocusEventCallback(new MakerInterface.OutFocusEventCallback() {
            public void onCaptureProgress(int numImages, int numRemain, CamDevice camDevice) {
            }

            public void onOutFocusCaptureResult(File file, int index, CamDevice camDevice) {
                result[0] = file;
                code[0] = index;
                written.countDown();
            }

            public void onError(int error, CamDevice camDevice) {
            }

            public void onShutter(Long timestamp, CamDevice camDevice) {
            }

            public void onProgress(int numImages, CamDevice camDevice) {
            }
        }, harness.handler);
        // An empty preview consumer, so the maker has a place to deliver preview frames that this
        // test ignores.
        maker.setMainPreviewCallback((buffer, info, device) -> {
        }, harness.handler);
        maker.setPublicSetting(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        maker.startPreviewRepeating();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "outfocus.jpg");
        maker.takePicture(file);

        // Fails if the result callback has not fired within five seconds.
        assertTrue(written.await(5, TimeUnit.SECONDS));
        // The near and far shots merged, with the shots and the focus map appended (SEF).
        assertEquals(file.getPath(), result[0].getPath());
        // The index reported with the result must be 0.
        assertEquals(0, code[0]);
        Bitmap decoded = BitmapFactory.decodeFile(file.getPath());
        // The merged picture decodes at the full 800x600 picture size, not the 320x240 preview
        // size.
        assertEquals(picture, new Size(decoded.getWidth(), decoded.getHeight()));
        assertTrue(SemExtendedFormat.hasData(file, SefNode.SEF_FOCUS_SHOT_MAP));
        harness.close();
    }
}
