/*
 * Shared contract for out-focus (background blur) nodes built on MultiFrameNodeBase. Subclasses
 * implement the abstract orientation, picture-size, SEF-data, capture-preparation and lens-motion
 * methods. The base holds the error codes that native error events are mapped to and the init
 * parameter holder. It also defines the callback interface through which a node reports progress,
 * errors and collected SEF data. OutFocusParameter gathers AF, face, phase-detect, exposure and
 * lens values from one CaptureResult into a single object that a subclass can hand to native code.
 */
package com.samsung.android.camera.core2.node.outfocus;

import android.graphics.Point;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Size;

import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.StringUtils;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public abstract class OutFocusNodeBase extends MultiFrameNodeBase {
    private static final CLog.Tag TAG = new CLog.Tag(OutFocusNodeBase.class.getSimpleName());

    /**
     * Zero means no error; the negative values are the codes SribOutFocusNode stores after mapping
     * a native error and then passes to NodeCallback.onError.
     */
    public static final int OUTFOCUS_ERR_NONE  = 0;
    public static final int OUTFOCUS_ERR_AF  = -1;
    public static final int OUTFOCUS_ERR_INF = -2;
    public static final int OUTFOCUS_ERR_SEGMENTATION = -3;
    public static final int OUTFOCUS_ERR_SAVE_DATA = -4;

    public OutFocusNodeBase(int id, CLog.Tag tag, boolean hasNativeNode) {
        // The fourth argument, 2, is fixed for every out-focus node; only the id, tag and native
        // flag vary by subclass.
        super(id, tag, hasNativeNode, 2);
    }

    public abstract int getDeviceOrientation();
    public abstract void setDeviceOrientation(int deviceOrientation);
    public abstract Size getPictureSize();
    public abstract byte[] getSefData(int index);
    public abstract int prepareTakePicture(int cameraId, CaptureResult captureResult, boolean isFlip);
    public abstract void setLensMoving(boolean lensMoving);
    public abstract void setSefData(byte[] sefData, int dataIndex);

    /**
     * Plain mutable holder; with the no-argument constructor every field keeps its default, so
     * pictureSize is null and supportDepth is false until assigned.
     */
    public static class DepthOutFocusInitParam {
        public Size pictureSize;
        public int lensFacing;
        public int sensorOrientation;
        public boolean supportDepth;

        public DepthOutFocusInitParam() {
            //Default constructor.
        }

        public DepthOutFocusInitParam(Size pictureSize, int lensFacing, int sensorOrientation, boolean supportDepth) {
            this.pictureSize = pictureSize;
            this.lensFacing = lensFacing;
            this.sensorOrientation = sensorOrientation;
            this.supportDepth = supportDepth;
        }

        @Override
        public String toString() {
            // supportDepth is left out of the text even though it is a field.
            return String.format(Locale.UK, "%s - pictureSize %s, lensFacing %d, sensorOrientation %d",
                    getClass().getSimpleName(), pictureSize, lensFacing, sensorOrientation);
        }
    }

    /**
     * onCaptureProgress reports (frames done, frames expected), onProgress forwards a native
     * progress value, onError receives one of the OUTFOCUS_ERR codes, and onSefData receives every
     * collected SEF part in one list.
     */
    public interface NodeCallback {
        void onCaptureProgress(int cur, int max);
        void onProgress(int value);
        void onError(int errorValue);
        void onSefData(List<byte[]> sefData);
    }

    /**
     * Inner, not static, so an instance needs an enclosing OutFocusNodeBase; the fields have no
     * accessors here and are consumed by passing the whole object to a native command.
     */
    public class OutFocusParameter {
        private int cameraId;
        private Point focusPoint;
        private Face[] faces;
        private int numFaces;
        private int pafWidth;
        private int pafHeight;
        private int[] pafMultiData;
        private long expTime;
        private int afResult;
        private int driverResolution;
        private int lensPositionMax;
        private int lensPositionMin;
        private int lensPositionCurrent;

        /**
         * Each value is read only if its key is present and long enough; anything missing keeps
         * its zero default, or stays null for faces and pafMultiData.
         */
        public OutFocusParameter(int _cameraId, CaptureResult _captureResult) {
            cameraId = _cameraId;

            MeteringRectangle[] afRegion = _captureResult.get(CaptureResult.CONTROL_AF_REGIONS);
            // With no AF region the focus point stays (0,0); otherwise it is the left/top corner
            // of the first region, e.g. a region at x=100, y=200 gives Point(100, 200).
            focusPoint = new Point(0, 0);
            if (afRegion != null && afRegion.length > 0) {
                focusPoint.set(afRegion[0].getX(), afRegion[0].getY());
            }

            faces = _captureResult.get(CaptureResult.STATISTICS_FACES);
            if (faces != null) {
                // numFaces stays 0 when the result carries no face array.
                numFaces = faces.length;
            }
            Integer sefAfstate = SemCaptureResult.get(_captureResult, CaptureResult.CONTROL_AF_STATE);
            int sefDatapt[] = SemCaptureResult.get(_captureResult, SemCaptureResult.CONTROL_DOF_MULTI_INFO);
            pafMultiData = SemCaptureResult.get(_captureResult, SemCaptureResult.CONTROL_DOF_MULTI_DATA);
            int lensInfo[] = SemCaptureResult.get(_captureResult, SemCaptureResult.LENS_INFO_CURRENT_INFO);

            CLog.v(TAG, "DepthOutFocusParameter afState " + sefAfstate);
            CLog.v(TAG, "DepthOutFocusParameter multiInfo " + StringUtils.deepToString(sefDatapt));
            CLog.v(TAG, "DepthOutFocusParameter multiData " + StringUtils.deepToString(pafMultiData));
            CLog.v(TAG, "DepthOutFocusParameter lensInfo " + StringUtils.deepToString(lensInfo));

            // The multi-info array supplies width at index 0 and height at index 1; a shorter or
            // absent array leaves both at 0.
            if (sefDatapt != null && sefDatapt.length >= 2) {
                pafWidth = sefDatapt[0];
                pafHeight = sefDatapt[1];
            }
            Long captureExpTime = _captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            // The boxed Long is unboxed only after the null check, so a missing exposure time
            // becomes 0 instead of throwing.
            expTime = captureExpTime != null ? captureExpTime : 0;
            // Objects.equals tolerates a null AF state; afResult becomes 1 only for the
            // focused-locked and passive-focused states and stays 0 for every other state or when
            // the state is missing.
            if (Objects.equals(sefAfstate, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                    || Objects.equals(sefAfstate, CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED)) {
                afResult = 1;
            }

            // The array is read as driver resolution, then max, min and current lens position, and
            // only when it has at least four entries.
            if (lensInfo != null && lensInfo.length >= 4) {
                driverResolution = lensInfo[0];
                lensPositionMax = lensInfo[1];
                lensPositionMin = lensInfo[2];
                lensPositionCurrent = lensInfo[3];
            }
        }

        /**
         * Copies each argument into its field unchanged. Note the order: pafHeight comes before
         * pafWidth, and lens current comes before max and min. Callers must match this order.
         */
        public OutFocusParameter(int _cameraId, Point _focusPoint, Face[] _faces, int _numFaces,
                                 int _pafHeight, int _pafWidth, int[] _pafMultiData, long _expTime,
                                 int _afResult, int _lensPositionCurrent, int _lensPositionMax,
                                 int _lensPositionMin, int _driverResolution) {
            cameraId = _cameraId;
            focusPoint = _focusPoint;
            faces = _faces;
            numFaces = _numFaces;
            pafHeight = _pafHeight;
            pafWidth = _pafWidth;
            pafMultiData = _pafMultiData;
            expTime = _expTime;
            afResult = _afResult;
            lensPositionCurrent = _lensPositionCurrent;
            lensPositionMax = _lensPositionMax;
            lensPositionMin = _lensPositionMin;
            driverResolution = _driverResolution;
        }
    }
}
