package com.samsung.android.camera.core2.singletake;

import android.app.Service;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.Size;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the single take service, the other application's bound service that
 * STPServiceClient talks to. It answers the client's messages as the codes say: initialize gives
 * surfaces of the sizes asked for, start and stop open and close a session (stop writes the
 * captures the session was told of to the storage path and returns its Uri), cancel drops the
 * session, and a storage path it cannot write to is the storage permission error (-10).
 */
public class STPServiceStandIn extends Service {
    private static final String TAG = "STPServiceStandIn";

    private final List<ImageReader> mImageReaders = new ArrayList<>();
    private final List<String> mCaptures = new ArrayList<>();
    private Size mThumbnailSize;
    private File mStorageFile;
    private int mSessionId;
    private int mDeviceOrientation;
    private long[] mMotionInfo;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            Bundle data = message.getData();
            switch (message.what) {
                case 1:
                    initialize(message.replyTo, data);
                    break;
                case 2:
                    closeImageReaders();
                    reply(message.replyTo, 52, null);
                    break;
                case 3:
                    start(message.replyTo, data.getString("cam_storage_path"));
                    break;
                case 4:
                    stop(message.replyTo);
                    break;
                case 5:
                    mStorageFile = null;
                    mCaptures.clear();
                    reply(message.replyTo, 55, null);
                    break;
                case 6:
                    mCaptures.add(String.format(Locale.UK, "cam_id %d, timestamp %d, jpeg_orientation %d",
                            data.getInt("cam_id"), data.getLong("timestamp"), data.getInt("jpeg_orientation")));
                    break;
                case 7:
                    mDeviceOrientation = data.getInt("device_orientation");
                    break;
                case 8:
                    mMotionInfo = data.getLongArray("motion_info");
                    break;
                case -1:
                    reply(message.replyTo, 57, null);
                    break;
                case -2:
                    break;
                default:
                    Log.e(TAG, "unknown message " + message.what);
                    break;
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private void initialize(Messenger replyTo, Bundle data) {
        closeImageReaders();
        mThumbnailSize = data.getSize("thumbnail_size");
        Bundle surfaces = new Bundle();
        putSurface(surfaces, "preview_surface", data.getIntArray("preview_info"), 5);
        putSurface(surfaces, "main_cam_surface", data.getIntArray("main_cam_info"), 3);
        putSurface(surfaces, "sub_cam_surface", data.getIntArray("sub_cam_info"), 3);
        surfaces.putBoolean("notify_recording_start", false);
        reply(replyTo, 51, surfaces);
    }

    /**
     * A surface of the width and height the info gives, for frames written to the service.
     */
    private void putSurface(Bundle surfaces, String key, int[] info, int maxImages) {
        if (info != null) {
            ImageReader imageReader = ImageReader.newInstance(info[0], info[1], ImageFormat.YUV_420_888, maxImages);
            mImageReaders.add(imageReader);
            surfaces.putParcelable(key, imageReader.getSurface());
        }
    }

    private void start(Messenger replyTo, String storagePath) {
        File storageFile = storagePath != null ? new File(storagePath) : null;
        if (storageFile == null || storageFile.getParentFile() == null || !storageFile.getParentFile().canWrite()) {
            Bundle error = new Bundle();
            error.putInt("service_error_code", -10);
            reply(replyTo, 56, error);
            return;
        }
        mStorageFile = storageFile;
        mCaptures.clear();
        mSessionId++;
        reply(replyTo, 53, null);
    }

    /**
     * The first capture's Uri comes only when the session was told of a capture.
     */
    private void stop(Messenger replyTo) {
        Bundle result = new Bundle();
        result.putInt("current_sessionid", mSessionId);
        if (mStorageFile != null && !mCaptures.isEmpty()) {
            try (FileWriter writer = new FileWriter(mStorageFile)) {
                writer.write(String.format(Locale.UK, "device_orientation %d, motion_info %s%n",
                        mDeviceOrientation, Arrays.toString(mMotionInfo)));
                for (String capture : mCaptures) {
                    writer.write(capture + System.lineSeparator());
                }
                result.putParcelable("first_capture_uri", Uri.fromFile(mStorageFile));
            } catch (IOException e) {
                Log.e(TAG, "writing " + mStorageFile + " fail - " + e);
            }
        }
        // The stand-in does not read the images written to its surfaces, so its thumbnail is
        // empty.
        result.putByteArray("thumbnail_data", new byte[0]);
        result.putInt("thumbnail_format", ImageFormat.JPEG);
        result.putSize("thumbnail_size", mThumbnailSize);
        mStorageFile = null;
        mCaptures.clear();
        reply(replyTo, 54, result);
    }

    private void closeImageReaders() {
        for (ImageReader imageReader : mImageReaders) {
            imageReader.close();
        }
        mImageReaders.clear();
    }

    private void reply(Messenger replyTo, int what, Bundle data) {
        Message reply = Message.obtain(null, what);
        if (data != null) {
            reply.setData(data);
        }
        try {
            replyTo.send(reply);
        } catch (RemoteException e) {
            Log.e(TAG, "reply " + what + " fail - " + e);
        }
    }
}
