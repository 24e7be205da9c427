/*
 * Checks that ExtraBundle.obtain(original) gives a copy whose entries stay apart from the source
 * in both directions, and that get reads null for a key the bundle lacks.
 */
package com.samsung.android.camera.core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExtraBundleTest {
    @Test
    public void copyIsIndependentAndAbsentKeysReadNull() {
        ExtraBundle original = ExtraBundle.obtain().put(ExtraBundle.INFO_CAPTURE_TYPE, 3);
        ExtraBundle copy = ExtraBundle.obtain(original).put(ExtraBundle.OUTFOCUS_INFO_DONE, true);
        // Removing only after the copy is made shows the copy kept its own entry.
        original.remove(ExtraBundle.INFO_CAPTURE_TYPE);

        assertEquals(Integer.valueOf(3), copy.get(ExtraBundle.INFO_CAPTURE_TYPE));
        assertEquals(Boolean.TRUE, copy.get(ExtraBundle.OUTFOCUS_INFO_DONE));
        assertNull(original.get(ExtraBundle.INFO_CAPTURE_TYPE));
        assertNull(original.get(ExtraBundle.OUTFOCUS_INFO_DONE));
    }
}
