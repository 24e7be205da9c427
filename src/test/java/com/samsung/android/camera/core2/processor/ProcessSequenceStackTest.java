/*
 * Checks the order in which ProcessSequenceStack hands out queued requests. Among sequences not
 * yet started, the newest is served first. Once a sequence has been polled, its remaining requests
 * block every other sequence until it completes, and a forced completion discards whatever is left
 * of it. Each test builds requests from Sequence objects and passes them through add and poll on
 * the stack field.
 */
package com.samsung.android.camera.core2.processor;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.util.Size;

import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.util.ImageBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ProcessSequenceStackTest {
    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty
     * stack.
     */
    private final ProcessSequenceStack<ProcessRequest<ImageBuffer>> mStack = new ProcessSequenceStack<>();

    /** A post process sequence of the given picture count. */
    private static ProcessRequest.Sequence<ImageBuffer> sequence(int count) {
        // The second DynamicShotInfo argument puts 20 in the upper bits and the picture count in
        // the low 16 bits; a count of 2 gives (20 << 16) | 2 = 1310722.
        return new ProcessRequest.Sequence<>(ImageFormat.JPEG, new Size(64, 48), new File("result.jpg"),
                new DynamicShotInfo(20, (20 << 16) | count, 0, 0L), new HashMap<>(), false);
    }

    private static ProcessRequest<ImageBuffer> next(ProcessRequest.Sequence<ImageBuffer> sequence) {
        // Null image and capability are enough because these tests look only at ordering; each
        // call takes the sequence's next request in turn.
        return sequence.nextRequest(ProcessRequest.Usage.RESOURCE_IMAGE, null, null);
    }

    @Test
    public void servesTheNewestSequenceFirstAndKeepsAStartedOneUntilItIsComplete() {
        ProcessRequest.Sequence<ImageBuffer> older = sequence(2);
        ProcessRequest<ImageBuffer> older1 = next(older);
        ProcessRequest<ImageBuffer> newer1 = next(sequence(1));
        mStack.add(older1);
        mStack.add(newer1);
        // newer1 comes out first although it was added second, since neither sequence had been
        // started.
        assertSame(newer1, mStack.poll());
        assertSame(older1, mStack.poll());

        // A newer sequence waits while the started one still expects a shot.
        ProcessRequest<ImageBuffer> newest1 = next(sequence(1));
        mStack.add(newest1);
        // Null instead of newest1: older has handed out one of its two shots, and its second has
        // not been added yet.
        assertNull(mStack.poll());
        ProcessRequest<ImageBuffer> older2 = next(older);
        mStack.add(older2);
        assertSame(older2, mStack.poll());
        // With older2 polled, the older sequence is complete and newest1 is released.
        assertSame(newest1, mStack.poll());
        assertTrue(mStack.isEmpty());
    }

    @Test
    public void aForcedCompleteDropsTheRestOfTheCurrentSequence() {
        ProcessRequest.Sequence<ImageBuffer> failing = sequence(3);
        mStack.add(next(failing));
        // Polling the first of three requests makes this the current sequence, with two shots
        // still expected.
        mStack.poll();
        ProcessRequest<ImageBuffer> other = next(sequence(1));
        mStack.add(other);
        // The error request belongs to the current sequence and is queued behind other.
        mStack.add(failing.errorRequest("capture failed"));

        mStack.setForcedCurrentSequenceComplete();
        // other is served and the failing sequence's error request is gone with the rest of it,
        // leaving the stack empty.
        assertSame(other, mStack.poll());
        assertTrue(mStack.isEmpty());
    }
}
