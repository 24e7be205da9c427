package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Size;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.container.DynamicShotInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * SuperNight: a multi-frame night shot goes through PictureProcessorManager to the
 * post-processor, whose super night chain ends in the result file. The test device lists no super
 * night engine, so the chain's node is the dummy one, which passes the frames through.
 */
@RunWith(RobolectricTestRunner.class)
public class SuperNightPhotoMakerTest {
    /**
     * Shifted into the upper 16 bits of the DynamicShotInfo value below.
     */
    private static final int MODE_SUPER_NIGHT_HANDHELD = 80;

    @Test
    public void nightShotFramesEndInThePostProcessorsResultFile() throws Exception {
        Size preview = new Size(320, 240);
        Size picture = new Size(800, 600);
        MakerHarness harness = new MakerHarness(MakerHarness.backCamera(preview, picture));
        // The post-processor is bound before connecting; the night shot's chain ends in its result
        // file.
        harness.bindPostProcessor();
        MakerInterface maker = harness.connect(MakerFactory.MAKER_SUPER_NIGHT_PHOTO,
                MakerHarness.displayConfiguration(preview, picture));
        MakerHarness.Pictures pictures = new MakerHarness.Pictures();
        maker.setPictureCallback(pictures, harness.handler);
        maker.startPreviewRepeating();
        // The result file's directory must exist before the chain writes there; mkdirs leaves an
        // existing directory as it is.
        File result = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/night.jpg");
        result.getParentFile().mkdirs();
        // << binds tighter than |, so the value is (80 << 16) | 3 = 5,242,880 + 3 = 5,242,883.
        maker.takePostProcessingPicture(new DynamicShotInfo(0, MODE_SUPER_NIGHT_HANDHELD << 16 | 3, 0, 0), result);

        assertTrue(pictures.taken.await(10, TimeUnit.SECONDS));
        // The picture callback reports the post-processor's file, not bytes, so the test decodes
        // that file.
        assertEquals(result, pictures.postProcessingFile);
        Bitmap saved = BitmapFactory.decodeFile(result.getPath());
        assertEquals(picture, new Size(saved.getWidth(), saved.getHeight()));
        harness.close();
    }
}
