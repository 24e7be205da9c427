package com.samsung.android.camera.core2.singletake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class STPServiceClientTest {

    @Test
    public void initializeBindsTheServiceItsRepliesReachTheListenerAndDeinitializedUnbinds() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(application, STPServiceStandIn.class);
        // Without the component and its intent filter, the client's bind intent would resolve to
        // no service.
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(application.getPackageManager()).addIntentFilterForService(component,
                new IntentFilter(STPServiceClient.ACTION_STP_SERVICE));
        shadowOf(application).setComponentNameAndServiceForBindService(component,
                Robolectric.setupService(STPServiceStandIn.class).onBind(null));

        List<Message> replies = new ArrayList<>();
        // setContext must come before any message, because binding needs the application context.
        STPServiceClient client = STPServiceClient.getInstance();
        client.setContext(application);
        // The looper recycles a reply once it is handled, so a copy is kept.
        client.registerSTPServiceCallback(message -> replies.add(Message.obtain(message)));

        // No service is bound yet and this is no initialize message: it is dropped.
        client.sendMessage(Message.obtain(null, 3));
        // Describes preview and main camera only; the checks below expect surfaces for these two
        // and none for a sub camera.
        Bundle cameraInfo = new Bundle();
        cameraInfo.putIntArray("preview_info", new int[]{640, 480, 1, 0});
        cameraInfo.putIntArray("main_cam_info", new int[]{1280, 960, 1});
        cameraInfo.putSize("thumbnail_size", new Size(320, 240));
        client.sendMessage(message(1, cameraInfo));
        File resultFile = new File(application.getFilesDir(), "single_take.jpg");
        Bundle start = new Bundle();
        start.putString("cam_storage_path", resultFile.getAbsolutePath());
        client.sendMessage(message(3, start));
        Bundle capture = new Bundle();
        capture.putLong("timestamp", 123456L);
        // The timestamp is expected to appear in the text of the written result file.
        client.sendMessage(message(6, capture));
        client.sendMessage(Message.obtain(null, 4));
        client.sendMessage(Message.obtain(null, 2));
        // Runs everything posted to the main looper, so every reply has reached the callback
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        // Four replies in this order; the message sent before initialization left no trace.
        assertEquals(List.of(51, 53, 54, 52), replies.stream().map(message -> message.what).toList());
        Bundle surfaces = replies.get(0).getData();
        assertNotNull(surfaces.getParcelable("preview_surface"));
        assertNotNull(surfaces.getParcelable("main_cam_surface"));
        assertFalse(surfaces.containsKey("sub_cam_surface"));
        assertEquals(Uri.fromFile(resultFile), replies.get(2).getData().getParcelable("first_capture_uri"));
        assertTrue(Files.readString(resultFile.toPath()).contains("timestamp 123456"));
        // One unbound connection shows that message 2 released the binding.
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());

        // Unbound again, a cancel finds no service.
        client.sendMessage(Message.obtain(null, 5));
        shadowOf(Looper.getMainLooper()).idle();
        // Still four replies: the cancel added none.
        assertEquals(4, replies.size());
    }

    private static Message message(int what, Bundle data) {
        Message message = Message.obtain(null, what);
        message.setData(data);
        return message;
    }
}
