/*
 * Drives a native distortion-correction library through purely static state, so all callers share
 * one configuration. Loading the class obtains the floating-feature instance and loads the native
 * library. A caller runs init, then setImgInfo and setFaceInfo to store image geometry, face
 * rectangles and a mode chosen from face positions. DistortionCorrection then reads a
 * comma-separated config string, resolves the final mode from its opMode argument, and hands the
 * buffers plus every stored array to native Process. It returns the elapsed time.
 * SaveBitmapToFileCache writes a JPEG and asks the media scanner to index it, using the context
 * stored by init or setContext.
 */
package com.sec.android.vsw.uwdistortioncorrection.solution;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.net.Uri;
import android.util.Log;

import com.samsung.android.feature.SemFloatingFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class UWDistortionCorrectionEngine {

    /**
     * Only written to the log by init; it is never compared with the native GetLibVersion result.
     */
    private static final String _LIB_VERSION = "Version 1.0.7, Build 2020.01.08";
    private static final String _TAG = "UWDC-AAR";
    private static final SemFloatingFeature _FLOATING_FEATURE;
    /**
     * Each entry is searched for as a substring of the vendor library info string in
     * isSupportedDevice.
     */
    private static final String _FEATURE_NAMES[] = {
            "swuwdc.arc.v1",
    };
    /**
     * Makes init and release one-shot toggles: native Init runs only when not initialised, and
     * native Release only when initialised.
     */
    private static boolean _isInited = false;
    /**
     * Read only by SaveBitmapToFileCache for its broadcast; null until init or setContext supplies
     * a context.
     */
    private static Context _appContext = null;

    /**
     * The two negative-or-zero values are opMode inputs to DistortionCorrection; values 1 to 5 are
     * modes stored in m_mode and passed to native code.
     */
    public static final int _MODE_AUTO_FRONT = -1;
    public static final int _MODE_AUTO_REAR = 0;
    public static final int _ARC_LDC_ONLY = 1;
    public static final int _ARC_PDC_ONLY = 2;
    public static final int _ARC_PDC_LDC = 3;
    public static final int _ARC_PDC_ONLY_TEST = 4;
    public static final int _ARC_PDC_LDC_TEST = 5;

    /**
     * Four ints per face in the order left, right, top, bottom, which differs from the left, top,
     * right, bottom order of the two arrays below.
     */
    private static int[] m_faces = null;
    private static int[] m_activeArray = new int[4];
    private static int[] m_cropRegion = new int[4];

    /**
     * Slots 3 to 9 are filled only from the config string. The fallback path leaves slots 4 to 9
     * at -1 or at the previous call's values.
     */
    private static int[] m_featureConfig = new int[]{-1, -1, -1, -1,-1,-1,-1,-1,-1,-1};    //0: front fov, 1: rear fov, 2:op mode
    private static int[] m_inputSizeInfo = new int[6];        //0: img width, 1: img height, 2: stride, 3: slice, 4: max Width, 5: max Height,

    private static int m_nFaces = 0;
    private static int m_stride = 0;
    private static int m_slice = 0;
    private static int m_width = 0;
    private static int m_height = 0;
    private static int m_maxWidth = 0;
    private static int m_maxHeight = 0;
    private static int m_fov = 0;
    /**
     * Set by setFaceInfo from face positions, then possibly overridden inside DistortionCorrection
     * according to opMode and the config.
     */
    private static int m_mode = 0;

    private static float m_zoomRatio = 0.0f;

    static {
        // Both steps run once at class loading; if the native library is missing, loading fails
        // with UnsatisfiedLinkError before any method can run.
        _FLOATING_FEATURE = SemFloatingFeature.getInstance();
        System.loadLibrary("UltraWideDistortionCorrection.camera.samsung");
    }

    /**
     * A repeat call while already initialised only logs, so the context passed then is ignored;
     * call setContext to replace it.
     */
    public static void init(Context context) {
        Log.d(_TAG, "Init() - Begin");
        Log.d(_TAG, "Init() - Version : " + _LIB_VERSION);
        if (!_isInited) {
            setContext(context);
            Init();
            _isInited = true;
        }

        Log.d(_TAG, "Init() - End");
    }

    public static void release() {
        Log.d(_TAG, "Release() - Begin");
        if (_isInited) {
            Release();
            _isInited = false;
        }
        Log.d(_TAG, "Release() - End");
    }

    public static native void Init();
    public static native void Release();

    /**
     * Receives the shared static arrays themselves, so their contents at call time are what the
     * native side sees.
     */
    private static native void Process(byte[] bufNV21, byte[] outNV21, int[] inputSizeInfo, int nFaces, int[] faces, int[] activeArray, int[] cropRegion, float zoomRatio, int fov,byte[] calData, int[] featureConfig);

    public static String getSupportedCameraFeatures() {
        return _FLOATING_FEATURE.getString("SEC_FLOATING_FEATURE_CAMERA_CONFIG_VENDOR_LIB_INFO");
    }
    public static String getCameraConfigFromFloatingFeature() {
        return _FLOATING_FEATURE.getString("SEC_FLOATING_FEATURE_CAMERA_CONFIG_UW_DISTORTION_CORRECTION");
    }

    /**
     * Returns true when the selfie-correction flag is set or any name in _FEATURE_NAMES occurs in
     * the vendor library info string; the loop stops at the first match.
     */
    public static boolean isSupportedDevice() {
        boolean bRet1 = false;
        boolean bRet2 = false;
        bRet1 = _FLOATING_FEATURE.getBoolean("SEC_FLOATING_FEATURE_CAMERA_SUPPORT_CAPTURE_SELFIE_CORRECTION");
        String strSupportedFeatures = getSupportedCameraFeatures();
        for (int i = 0; i < _FEATURE_NAMES.length; i++) {
            bRet2 = strSupportedFeatures.indexOf(_FEATURE_NAMES[i]) >= 0;
            if (bRet2)
                break;
        }

        return (bRet1 || bRet2) ? true : false;
    }

    public static void setContext(Context context) {
        Log.d(_TAG, "setContext()");
        _appContext = context;
    }

    /**
     * Keeps the sizes both in separate fields and in m_inputSizeInfo, whose existing slot layout
     * the assignments below follow.
     */
    public static void setImgInfo(int strideInfo, int sliceInfo, int width, int height, int max_width, int max_height, int fov, float zoomRatioInfo) {
        m_stride = strideInfo;
        m_slice = sliceInfo;
        m_height = height;
        m_width = width;
        m_maxWidth = max_width;
        m_maxHeight = max_height;
        m_fov = fov;
        m_zoomRatio = zoomRatioInfo;

        m_inputSizeInfo[0] = width;
        m_inputSizeInfo[1] = height;
        m_inputSizeInfo[2] = strideInfo;
        m_inputSizeInfo[3] = sliceInfo;
        m_inputSizeInfo[4] = max_width;
        m_inputSizeInfo[5] = max_height;
    }

    /**
     * Stores the face boxes and picks _ARC_LDC_ONLY when every face lies inside a central box,
     * otherwise _ARC_PDC_ONLY. The central box spans scopePercent percent of the maximum size, so
     * setImgInfo must run first to set m_maxWidth and m_maxHeight.
     */
    public static void setFaceInfo(Face[] faceRect, int nFaces, Rect activeArraySize, Rect cropRegion, int scopePercent) {
        int idx = 0;
        m_nFaces = nFaces;
        m_mode = _ARC_LDC_ONLY;

        Log.i(_TAG, "scope Percent : " + scopePercent);

        // The product and division are int arithmetic done before widening to double, so the
        // remainder is dropped: 4001 * (100 - 20) / 100 gives 3200, not 3200.8.
        double scopeW = m_maxWidth * (100 - scopePercent) / 100;
        double scopeH = m_maxHeight * (100 - scopePercent) / 100;

        Log.i(_TAG, "scopeW : " + (int)scopeW + " scopeH : " + (int)scopeH);

        // Example: m_maxWidth 4000 and scopePercent 20 give scopeW 3200, leftThreshold 1600 and
        // rightThreshold 2399. A face must lie within x 1600..2399, the middle 20 percent, to stay
        // in _ARC_LDC_ONLY.
        double leftThreshold = (scopeW / 2) ;
        double rightThreshold = (m_maxWidth-(scopeW / 2)) -1;
        double topThreshold = (scopeH / 2);
        double bottomThreshold = (m_maxHeight-(scopeH / 2)) -1;

        Log.i(_TAG, "LDC/PDC decision leftThreshold : " + (int) leftThreshold + " rightThreshold : " + (int) rightThreshold);
        Log.i(_TAG, "LDC/PDC decision topThreshold : " + (int) topThreshold + " bottomThreshold : " + (int) bottomThreshold);

        // With no faces, m_faces, m_activeArray and m_cropRegion keep whatever an earlier call
        // stored, though only m_nFaces 0 is passed on. A negative count matches neither branch and
        // leaves _ARC_LDC_ONLY.
        if(m_nFaces == 0) {
            Log.i(_TAG, "H/W FD Num 0");
            m_mode = _ARC_LDC_ONLY;
        }
        else if (m_nFaces > 0) {
            Log.i(_TAG, "H/W FD : " + m_nFaces);
            // faceRect must hold at least nFaces entries, since each index from 0 to nFaces-1 is
            // read.
            m_faces = new int[m_nFaces * 4];

            for (int i = 0; i < m_nFaces; i++) {
                m_faces[idx++] = faceRect[i].getBounds().left;
                m_faces[idx++] = faceRect[i].getBounds().right;
                m_faces[idx++] = faceRect[i].getBounds().top;
                m_faces[idx++] = faceRect[i].getBounds().bottom;

                // One face outside the central band is enough for PDC; a later face inside the band
                // does not undo it.
                if(m_mode != _ARC_PDC_ONLY && faceRect[i].getBounds().left >= (int)leftThreshold && faceRect[i].getBounds().right <= (int)rightThreshold
                  && faceRect[i].getBounds().top >= (int)topThreshold && faceRect[i].getBounds().bottom <= (int)bottomThreshold) {
                    m_mode = _ARC_LDC_ONLY;
                    Log.i(_TAG, "mode set[0] : 2");
                }
                else {
                    m_mode = _ARC_PDC_ONLY;
                    Log.i(_TAG, "mode set[0] : 1");
                }

                Log.i(_TAG, "faceRect left : " + faceRect[i].getBounds().left + " faceRect right : " + faceRect[i].getBounds().right + " faceRect top : " + faceRect[i].getBounds().top
                        + " faceRect bottom : " + faceRect[i].getBounds().bottom);
            }
            // The active array and crop region are refreshed only when at least one face was
            // reported.
            m_activeArray[0] = activeArraySize.left;
            m_activeArray[1] = activeArraySize.top;
            m_activeArray[2] = activeArraySize.right;
            m_activeArray[3] = activeArraySize.bottom;

            m_cropRegion[0] = cropRegion.left;
            m_cropRegion[1] = cropRegion.top;
            m_cropRegion[2] = cropRegion.right;
            m_cropRegion[3] = cropRegion.bottom;
        }

    }

    /**
     * Reads the config fresh on every call, overrides the mode chosen by setFaceInfo according to
     * opMode, runs native Process, and returns the wall-clock milliseconds spent.
     */
    public static long DistortionCorrection(byte[] bufNV21, byte[] outNV21, byte[] calData, int opMode) {
        Log.i(_TAG, "DistortionCorrection() - Begin");
        long ts = System.currentTimeMillis();
        String strConfig = null;
        String strArrayConfig[] = null;
        try {
            // A RuntimeException from the floating-feature lookup is treated the same as an absent
            // config and falls through to the defaults.
            strConfig = UWDistortionCorrectionEngine.getCameraConfigFromFloatingFeature();
        } catch (RuntimeException e) {
            Log.i(_TAG, "Unable to load FLOATING_FEATURE(1)");
        }

        if (strConfig != null && strConfig.length() > 0) {
            strArrayConfig = strConfig.split(",");
        } else {
            Log.i(_TAG, "Unable to load FLOATING_FEATURE(2)");
        }
        Log.i(_TAG, "Config : " + strConfig);

        // When present, the config must hold at least ten comma-separated integers; indexes 0 to 9
        // are parsed with no length or format check.
        if (strArrayConfig != null && strArrayConfig.length > 0) {
            int frontFov = Integer.parseInt(strArrayConfig[0]);
            int rearFov = Integer.parseInt(strArrayConfig[1]);
            int floatingOpMode = Integer.parseInt(strArrayConfig[2]);
            int calIdx = Integer.parseInt(strArrayConfig[3]);
            m_featureConfig[0] = frontFov;
            m_featureConfig[1] = rearFov;
            m_featureConfig[2] = floatingOpMode;
            m_featureConfig[3] = calIdx;
            m_featureConfig[4] = Integer.parseInt(strArrayConfig[4]);
            m_featureConfig[5] = Integer.parseInt(strArrayConfig[5]);
            m_featureConfig[6] = Integer.parseInt(strArrayConfig[6]);
            m_featureConfig[7] = Integer.parseInt(strArrayConfig[7]);
            m_featureConfig[8] = Integer.parseInt(strArrayConfig[8]);
            m_featureConfig[9] = Integer.parseInt(strArrayConfig[9]);
        } else {
            // Without a config only slots 0 to 3 are set, and slot 2 takes opMode directly.
            m_featureConfig[0] = 0x66;
            m_featureConfig[1] = 0x66;
            m_featureConfig[2] = opMode;
            m_featureConfig[3] = 0;
        }

        // For auto-rear, a config mode of _ARC_LDC_ONLY forces LDC, while _ARC_PDC_ONLY or any
        // other value keeps the face-based choice. Example: config slot 2 = 1 yields mode 1 even
        // if setFaceInfo chose 2.
        if(opMode == _MODE_AUTO_REAR) {
            if( m_featureConfig[2] == _ARC_PDC_ONLY) {
            } else if (m_featureConfig[2] == _ARC_LDC_ONLY) {
                m_mode = _ARC_LDC_ONLY;
            }
            Log.i(_TAG, "mode set[1] : " + m_mode);
        }
        else if(opMode == _MODE_AUTO_FRONT) {
            m_mode = _ARC_PDC_ONLY;
            m_featureConfig[2] = _ARC_PDC_ONLY;
            Log.i(_TAG, "mode set[2] : " + m_mode);
        }
        else {
            m_featureConfig[2] = opMode;
            m_mode = opMode;
            m_inputSizeInfo[0] = m_width;
            m_inputSizeInfo[1] = m_height;
            m_inputSizeInfo[2] = m_stride;
            m_inputSizeInfo[3] = m_slice;
            m_inputSizeInfo[4] = 4032;
            m_inputSizeInfo[5] = 3024;
            Log.i(_TAG, "mode set[3] : " + m_mode);
        }

        // Whatever the config or the branch above wrote, slot 2 always ends equal to the resolved
        // m_mode.
        m_featureConfig[2] = m_mode;

        Log.i(_TAG, "Mode : " + m_mode);

        // The test modes run without faces, and clearing m_faces persists until a later
        // setFaceInfo call with faces.
        if(m_mode == _ARC_PDC_ONLY_TEST  || m_mode == _ARC_PDC_LDC_TEST)
        {
            m_nFaces = 0;
            m_faces = null;
        }

        Process(bufNV21, outNV21, m_inputSizeInfo, m_nFaces, m_faces, m_activeArray, m_cropRegion, m_zoomRatio, m_fov, calData,  m_featureConfig);

        // The measured span covers the config parsing and the native call, not only Process.
        long ts2 = System.currentTimeMillis() - ts;

        Log.i(_TAG, "DistortionCorrection() - End, " + ts2 + "ms");

        return ts2;
    }

    public native static String GetLibVersion();

    /**
     * Non-native wrapper that returns the native GetLibVersion result unchanged.
     */
    public static String getLibVersion() {
        return UWDistortionCorrectionEngine.GetLibVersion();
    }

    /**
     * The path and file name are joined by plain concatenation, so strFilePath needs its own
     * trailing separator, as in "/dir/" + "a.jpg". The mkdirs result is ignored.
     */
    public static void SaveBitmapToFileCache(Bitmap bitmap, String strFilePath, String filename) {

        File file = new File(strFilePath);

        if (!file.exists())
            file.mkdirs();

        File fileCacheItem = new File(strFilePath + filename);
        OutputStream out = null;

        try {
            fileCacheItem.createNewFile();
            out = new FileOutputStream(fileCacheItem);

            // Compresses at quality 100 into the opened stream; any exception is only printed, and
            // the finally block still closes the stream.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The scan broadcast is sent even when writing failed, and it requires _appContext to have
        // been set through init or setContext.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(strFilePath + filename);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        _appContext.sendBroadcast(mediaScanIntent);
    }

}
