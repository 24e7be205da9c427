/*
 * Routes camera frames and burst notifications from the producer side through a BufferForwarder
 * and back out to a maker-facing callback. Each subclass wraps a target callback, and
 * setBufferForwarder installs a ForwardCallback on the forwarder whose methods unpack ForwardData
 * and call the target. Producer-side methods such as onPreviewFrame and onBurstPictureTaken only
 * hand data to the current forwarder. While no forwarder is set, or after null is passed, those
 * calls do nothing. newInstance returns null for a null target, so callers must check the result.
 */
package com.samsung.android.camera.core2.callbackutil;

import android.graphics.ImageFormat;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

/**
 * The Callback_T target is fixed at construction, while the forwarder can be replaced at any time.
 */
public abstract class BufferCallbackForwarder<Callback_T> {
    static private final CLog.Tag TAG = new CLog.Tag(BufferCallbackForwarder.class.getSimpleName());

    protected final Callback_T mTarget;
    /**
     * Null until setBufferForwarder runs. Every forwarding method checks it and drops its input
     * when it is null.
     */
    protected BufferForwarder mBufferForwarder;

    protected BufferCallbackForwarder(Callback_T target) {
        mTarget = target;
    }

    /**
     * Subclasses register their own ForwardCallback on the forwarder before storing it, so the
     * data it passes on reaches mTarget.
     */
    public abstract void setBufferForwarder(BufferForwarder bufferForwarder);

    public BufferForwarder getBufferForwarder() {
        return mBufferForwarder;
    }

    public Callback_T getTarget() {
        return mTarget;
    }

    public static class PreviewBufferCallbackForwarder extends BufferCallbackForwarder<MakerInterface.PreviewCallback> {

        private PreviewBufferCallbackForwarder(MakerInterface.PreviewCallback target) {
            super(target);
        }

        public static PreviewBufferCallbackForwarder newInstance(MakerInterface.PreviewCallback target) {
            // Because the constructor is private, this null check is the only path to an instance,
            // so mTarget is never null inside the forward callbacks.
            return (target != null) ? new PreviewBufferCallbackForwarder(target) : null;
        }

        public void onPreviewFrame(Image previewData, CamDevice camDevice) {
            if (mBufferForwarder != null) {
                // Preview Images carry no capture result, so null is passed where the burst path
                // passes a TotalCaptureResult.
                mBufferForwarder.forward(previewData, null, camDevice);
            }
        }

        public void onPreviewFrame(ImageBuffer previewData, CamDevice camDevice) {
            if (mBufferForwarder != null) {
                mBufferForwarder.forward(previewData, camDevice);
            }
        }

        @Override
        public void setBufferForwarder(BufferForwarder bufferForwarder) {
            // Passing null skips registration but still clears the stored forwarder, which turns
            // forwarding off.
            if (bufferForwarder != null) {
                bufferForwarder.setForwardCallback(new BufferForwarder.ForwardCallback() {
                    @Override
                    public void onBufferForward(BufferForwarder.ForwardData forwardData) {
                        // Rebuilds the frame description from the size, timestamp and format
                        // carried in ForwardData.
                        mTarget.onPreviewFrame(forwardData.forwardBuffer, new MakerInterface.PreviewCallback.DataInfo(
                                forwardData.size, forwardData.timestamp, forwardData.format), forwardData.camDevice);
                    }

                    // Left empty because the preview forwarder never calls notify, so no
                    // completion event reaches this callback.
                    @Override
                    public void onNotify(BufferForwarder.ForwardData forwardData) {
                    }
                });
            }
            // The forwarder is stored only after its callback is installed, so frames forwarded
            // once the field is set find a callback in place.
            mBufferForwarder = bufferForwarder;
        }
    }

    public static class BurstPictureBufferCallbackForwarder extends BufferCallbackForwarder<MakerInterface.BurstPictureCallback> {

        private BurstPictureBufferCallbackForwarder(MakerInterface.BurstPictureCallback target) {
            super(target);
        }

        public static BurstPictureBufferCallbackForwarder newInstance(MakerInterface.BurstPictureCallback target) {
            return (target != null) ? new BurstPictureBufferCallbackForwarder(target) : null;
        }

        public void onBurstPictureCompleted(int sequenceId) {
            if (mBufferForwarder != null) {
                // The sequence id becomes the notify object, which onNotify below delivers only
                // when it is an Integer.
                mBufferForwarder.notify(sequenceId);
            }
        }

        public void onBurstPictureTaken(ImageBuffer pictureData, CamDevice camDevice) {
            if (mBufferForwarder != null) {
                mBufferForwarder.forward(pictureData, camDevice);
            }
        }

        public void onBurstPictureTaken(Image pictureData, TotalCaptureResult result, CamDevice camDevice) {
            if (mBufferForwarder != null) {
                mBufferForwarder.forward(pictureData, result, camDevice);
            }
        }

        @Override
        public void setBufferForwarder(BufferForwarder bufferForwarder) {
            if (bufferForwarder != null) {
                bufferForwarder.setForwardCallback(new BufferForwarder.ForwardCallback() {
                    @Override
                    public void onBufferForward(BufferForwarder.ForwardData forwardData) {
                        int format = forwardData.format;
                        // Only YUV_420_888 and JPEG reach the target. Any other format is logged
                        // with its numeric code and dropped.
                        if (format == ImageFormat.YUV_420_888 || format == ImageFormat.JPEG) {
                            mTarget.onBurstPictureTaken(forwardData.forwardBuffer, new PictureDataInfo(
                                    forwardData.format, forwardData.size, forwardData.captureResult), forwardData.camDevice);
                        } else {
                            CLog.e(TAG, "BurstPictureBufferCallbackForwarder setBufferForwarder - unsupported pictureFormat %d", forwardData.format);
                        }
                    }

                    @Override
                    public void onNotify(BufferForwarder.ForwardData forwardData) {
                        // instanceof also rejects a null notify object, so a notification without
                        // an Integer never reaches onBurstPictureCompleted.
                        if (forwardData.notifyObject instanceof Integer) {
                            mTarget.onBurstPictureCompleted((Integer) forwardData.notifyObject, forwardData.camDevice);
                        }
                    }
                });
            }
            mBufferForwarder = bufferForwarder;
        }
    }
}
