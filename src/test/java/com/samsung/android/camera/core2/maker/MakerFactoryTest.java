/*
 * Builds every maker that MakerFactory exposes, finding them by reflection. Each public static
 * field whose name starts with MAKER_ is read as a Class and passed to MakerFactory.create with a
 * main-looper handler.
 */
package com.samsung.android.camera.core2.maker;

import static org.junit.Assert.assertNotNull;

import android.os.Handler;
import android.os.Looper;

import com.samsung.android.camera.core2.MakerInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@RunWith(RobolectricTestRunner.class)
public class MakerFactoryTest {
    @Test
    public void buildsEveryMakerOfTheFactory() throws Exception {
        Handler handler = new Handler(Looper.getMainLooper());
        for (Field field : MakerFactory.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getName().startsWith("MAKER_")) {
                MakerInterface maker = MakerFactory.create((Class) field.get(null), handler,
                        RuntimeEnvironment.getApplication());
                // The field name is the assertion message, so a failure names the maker.
                assertNotNull(field.getName(), maker);
            }
        }
    }
}
