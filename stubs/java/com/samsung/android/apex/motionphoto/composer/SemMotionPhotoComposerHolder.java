/*
 * Stand-in for the device's motion photo composer holder
 * (com.samsung.android.apex.motionphoto.composer), the client of a system service that keeps the
 * moments recorded around a shot and appends them to the stored picture. There is no such
 * recording here, so a store appends to the picture file, as extended-format data of type
 * MotionPhoto_Data, the record of what was prepared for it: the orientation and the timestamp.
 * As with the service, the outcome comes back later on another thread through the info listener:
 * 10010 (stored) or 10011 (canceled, when the request is unknown or the file cannot be written),
 * with the request id in a Bundle under "id".
 */
package com.samsung.android.apex.motionphoto.composer;

import android.os.Bundle;
import android.os.RemoteException;

import com.samsung.android.media.SemExtendedFormat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

public class SemMotionPhotoComposerHolder {
    private static final int INFO_STORE_COMPLETED = 10010;
    private static final int INFO_STORE_CANCELED = 10011;
    private static final int MOTION_PHOTO_DATA = 2608;
    private static final String MOTION_PHOTO_DATA_NAME = "MotionPhoto_Data";

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final AtomicLong mNextRequestId = new AtomicLong();
    /** Prepared requests by id: {orientation, timestamp in us}. */
    private final Map<Long, long[]> mPreparedRequests = new ConcurrentHashMap<>();
    private volatile SemMotionPhotoComposer.OnInfoListener mListener;

    private SemMotionPhotoComposerHolder() {
    }

    public static SemMotionPhotoComposerHolder bindComposerWithTag(String tag) {
        return new SemMotionPhotoComposerHolder();
    }

    public void setOnInforListener(SemMotionPhotoComposer.OnInfoListener listener) {
        mListener = listener;
    }

    public void release() {
        mExecutor.shutdown();
        mPreparedRequests.clear();
    }

    /**
     * Returns the request id, 0 or more.
     */
    public long prepareStore(int orientation, long timestampUs) throws RemoteException {
        if (mExecutor.isShutdown()) {
            throw new RemoteException("prepareStore - composer is released");
        }
        long requestId = mNextRequestId.getAndIncrement();
        mPreparedRequests.put(requestId, new long[]{orientation, timestampUs});
        return requestId;
    }

    /**
     * Takes "id" (from prepareStore) and "writable-path" (the picture file) from the bundle.
     */
    public void store(Bundle b) throws RemoteException {
        long requestId = b.getLong("id", -1);
        long[] request = mPreparedRequests.remove(requestId);
        String path = b.getString("writable-path");
        try {
            mExecutor.execute(() -> {
                boolean stored = false;
                if (request != null && path != null) {
                    byte[] data = String.format(Locale.UK, "orientation=%d,timestampUs=%d", request[0], request[1])
                            .getBytes(StandardCharsets.UTF_8);
                    try {
                        stored = SemExtendedFormat.addData(new File(path), MOTION_PHOTO_DATA_NAME, data,
                                MOTION_PHOTO_DATA, 1) > 0;
                    } catch (IOException e) {
                        // Not stored: reported as canceled below.
                    }
                }

                Bundle info = new Bundle();
                info.putLong("id", requestId);
                SemMotionPhotoComposer.OnInfoListener listener = mListener;
                if (listener != null) {
                    listener.onInfo(stored ? INFO_STORE_COMPLETED : INFO_STORE_CANCELED, 0, 0, info);
                }
            });
        } catch (RejectedExecutionException e) {
            throw new RemoteException("store - composer is released");
        }
    }
}
