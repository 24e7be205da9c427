/*
 * Appends named SEF data entries, each tagged with an integer type code, to captured picture files
 * through SEFInterface.addData. Static factory methods turn per-feature inputs into a SefProcess,
 * which is an ordered list of SefParam entries whose positions the process methods later depend
 * on. The ImageFile processPicture dispatches on the process ID and writes every entry into the
 * file at the picture's path. The ImageBuffer processPicture either holds dual-bokeh main and sub
 * JPEG bytes for a later ImageFile call, or writes the buffer to a temp file, appends filter-edit
 * entries and reads the file back. The current process lives in mSefProcess, set through
 * setSefProcess or built from the extra bundle on first use.
 */
package com.samsung.android.camera.core2.node;

import android.hardware.camera2.CaptureResult;
import android.util.Pair;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageFile;
import com.samsung.android.camera.core2.util.SEFInterface;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A node that writes SEF entries into pictures passing through it. Its state (mSefProcess,
 * mMainSefData, mSubSefData) carries over between calls, so the order in which pictures arrive
 * matters.
 */
public class SefNode extends Node {
    private static final CLog.Tag SEF_TAG = new CLog.Tag(SefNode.class.getSimpleName());

    /**
     * SEF data type codes passed as the dataType argument of SEFInterface.addData; entries below
     * reuse them as given, and SEF_IMAGE_JPEG marks every embedded JPEG.
     */
    public static final int SEF_IMAGE_JPEG = 0x0001;
    public static final int NON_DESTRUCTIVE_EDIT_TYPE = 2977;
    public static final int SEF_DUAL_SHOT_INFO = 0x0ab0;
    public static final int SEF_DUAL_SHOT_EXTRA_INFO = 0x0ab3;
    public static final int SEF_DUAL_SHOT_DEPTHMAP = 0x0ab1;
    public static final int SEF_DUAL_SHOT_CORE_INFO = 0x0ab4;
    public static final int SEF_DUAL_SHOT_BOKEH_INFO = 0x0ae0;
    public static final int SEF_DUAL_SHOT_ZOOMINOUT = 0x0ab2;
    public static final int SEF_SINGLE_SHOT_BOKEH_INFO = 0x0b40;
    public static final int SEF_DUAL_SHOT_ONLY = 0x0AD0;
    public static final int SEF_DUAL_SHOT_ZOOMINOUT_INFO = 0x0AC0;
    public static final int SEF_SINGLE_SHOT_DEPTHMAP = 0x0b41;
    public static final int SEF_FOCUS_SHOT_INFO = 0x0840;
    public static final int SEF_FOCUS_SHOT_MAP = 0x0841;
    public static final int SEF_DATA_TYPE_MOVIE_MP4 = 0x0201;
    public static final int SEF_DATA_TYPE_PANORAMA_SHOT_INFO = 0x08E0;
    public static final int SEF_DATA_TYPE_PANORAMA_MOTION_INFO = 0x08E1;
    public static final int SEF_DATA_TYPE_INTERACTIVE_PANORAMA_INFO = 0x08D0;
    public static final int SEF_DATA_TYPE_WIDE_SELFIE_INFO = 0x0970;
    public static final int SEF_DATA_TYPE_WIDE_SELFIE_MOTION_INFO = 0x0971;

    /**
     * Process IDs stored in SefProcess.mProcessID; both processPicture methods and
     * createSefProcessByExtraBundle switch on these values.
     */
    public static final int SEF_PROCESS_INTERACTIVE_PANORAMA = 0;
    public static final int SEF_PROCESS_PANORAMA = 1;
    public static final int SEF_PROCESS_WIDESELFIE = 2;
    public static final int SEF_PROCESS_OUTFOCUS = 3;
    public static final int SEF_PROCESS_SINGLE_BOKEH = 4;
    public static final int SEF_PROCESS_DUAL_BOKEH = 5;
    public static final int SEF_PROCESS_FILETER_EFFECT = 6;

    /**
     * Entry names used as sefName; the ones containing %d are format templates filled with a
     * 1-based index through String.format with Locale.UK.
     */
    public static final String SEF_KEYNAME_INTERACTIVE_PANORAMA_INFO = "Interactive_Panorama_Info";
    public static final String SEF_KEYNAME_INTERACTIVE_PANORAMA_MP4_TEMPLATE = "Interactive_Panorama_000";
    public static final String SEF_KEYNAME_PANORAMA_SHOT_INFO = "Panorama_Shot_Info";
    public static final String SEF_KEYNAME_PANORAMA_MOTION_INFO = "Motion_Panorama_Info";
    public static final String SEF_KEYNAME_PANORAMA_MOTION_MP4_TEMPLATE = "Motion_Panorama_MP4_000";
    public static final String SEF_KEYNAME_WIDE_SELFIE_INFO = "Wide_Selfie_Info";
    public static final String SEF_KEYNAME_WIDE_SELFIE_MOTION_MP4_TEMPLATE = "Wide_Selfie_Motion_MP4_000";
    public static final String SEF_KEYNAME_WIDE_SELFIE_MOTION_INFO = "Wide_Selfie_Motion_Info";
    public static final String SEF_KEYNAME_FOCUS_SHOT_MAP = "FocusShot_Map";
    public static final String SEF_KEYNAME_DUAL_SHOT_INFO = "DualShot_Meta_Info";
    public static final String SEF_KEYNAME_DUAL_SHOT_EXTRA_INFO = "DualShot_Extra_Info";
    public static final String SEF_KEYNAME_DUAL_SHOT_CORE_INFO = "DualShot_Core_Info";
    /**
     * For example, String.format(Locale.UK, this, 3) yields "DualShot_DepthMap_3", the name used
     * for the ToF depth map in createDualBokehSefProcess.
     */
    public static final String SEF_KEYNAME_DUAL_SHOT_DEPTHMAP = "DualShot_DepthMap_%d";
    public static final String SEF_KEYNAME_DUAL_SHOT_BOKEH_INFO = "DualShot_Bokeh_Info";
    public static final String SEF_KEYNAME_DUAL_SHOT_JPEG_TEMPLATE = "DualShot_%d";
    public static final String SEF_KEYNAME_DUAL_SHOT_ONLY = "DualShot_Only_Info";
    public static final String SEF_KEYNAME_DUAL_SHOT_ZOOMINOUT = "ZoomInOut_Info";
    public static final String SEF_KEYNAME_SINGLE_SHOT_BOKEH_INFO = "SingleShot_Meta_Info";
    public static final String SEF_KEYNAME_SINGLE_SHOT_DEPTHMAP = "SingeShot_DepthMap_%d";
    public static final String SEF_KEYNAME_SINGLE_SHOT_JPEG_TEMPLATE = "SingleShot";
    public static final String SEF_KEYNAME_FOCUS_SHOT_INFO = "FocusShot_Meta_Info";
    public static final String SEF_KEYNAME_FOCUS_SHOT_JPG_TEMPLATE = "FocusShot_%d";

    /**
     * Values stored in SefParam.option by the factories; nothing in this class passes option on to
     * addData.
     */
    public static final int SEF_OPTION_QURAM_SEF_SAVE_WITH_DEFAULT_OPTION = 0x0000;
    public static final int SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE = 0x0001;

    /**
     * Aliases that share the same string as the matching key names above.
     */
    public static final String SEF_DATA_PANORAMA_SHOT_INFO = SefNode.SEF_KEYNAME_PANORAMA_SHOT_INFO;
    public static final String SEF_DATA_WIDE_SELFIE_INFO = SefNode.SEF_KEYNAME_WIDE_SELFIE_INFO;

    public static final String RE_EDIT_PHOTOEDITOR_DATA = "PhotoEditor_Re_Edit_Data";
    public static final String ORIGINAL_PATH_HASH_KEY = "Original_Path_Hash_Key";

    /**
     * The active process; null means the next processPicture call will try to build one from its
     * ExtraBundle.
     */
    private SefProcess mSefProcess;
    /**
     * Destination for the filter-effect path only: the ImageBuffer is saved here, entries are
     * appended, and the file is read back.
     */
    private File mTempFile;
    private final NodeCallback mNodeCallback;

    /**
     * Sub and main JPEG entries captured by ImageBuffer calls for dual bokeh; processDualBokeh
     * appends them and then drops them.
     */
    private SefParam mSubSefData;
    private SefParam mMainSefData;

    /**
     * The callback is required because every addData failure reports through onError. The file
     * constructor below is needed for SEF_PROCESS_FILETER_EFFECT, which otherwise returns null.
     */
    public SefNode(NodeCallback callback) {
        super(170, SEF_TAG, false);
        ConditionChecker.checkNotNull(callback, "callback");
        mNodeCallback = callback;
    }

    public SefNode(NodeCallback callback, File file) {
        super(170, SEF_TAG, false);
        ConditionChecker.checkNotNull(callback, "callback");
        mNodeCallback = callback;
        mTempFile = file;
    }

    /**
     * Notified on failures such as an addData result of 0, a missing or unknown process, or a
     * rejected parameter list.
     */
    public interface NodeCallback {
        void onError();
    }

    /**
     * Pairs a process ID with its ordered entries; the list may be null, but only
     * createBokehSpecialSefProcess's argument-failure path produces that.
     */
    public static class SefProcess {
        private int mProcessID;
        private List<SefParam> mSefParams;

        private SefProcess(int processID, List<SefParam> sefParams) {
            mProcessID = processID;
            mSefParams = sefParams;
        }
    }

    /**
     * One entry to add: dstFileName is the file being extended, sefName and dataType identify the
     * entry, and the payload is either the data bytes or the file at dataFileName.
     */
    public static class SefParam {
        public String dstFileName;
        public int dstNativeFd;
        public String sefName;
        public byte[] dataSubInfo;
        public String dataFileName;
        public byte[] data;
        public int dataType;
        public int option;

        public SefParam() {

        }

        public SefParam(String dstFileName, int dstNativeFd, String sefName, byte[] dataSubInfo, String dataFileName, byte[] data, int dataType, int option) {
            this.dstFileName = dstFileName;
            this.dstNativeFd = dstNativeFd;
            this.sefName = sefName;
            this.dataSubInfo = dataSubInfo;
            this.dataFileName = dataFileName;
            this.data = data;
            this.dataType = dataType;
            this.option = option;
        }
    }

    /*
     * @Description
     *
     * argument.
     *
     * mp4FilePath : can be null
     * sefInfo : can be null
     *
     * Return
     *
     * 1. case of Interactive Panorama (SEF_PROCESS_INTERACTIVE_PANORAMA), both mp4FilePath and sefInfo must be not null.
     *    if one of them is null, return null
     *
     * 2. case of Panorama/Dual Camera Selfie (SEF_PROCESS_PANORAMA, SEF_PROCESS_WIDESELFIE),
     *    if mp4FilePath or sefInfo is null, SEF(Low) only. and both of them are not null, SEF(high) and SEF(Low)
     *
     */
    public static SefProcess createMotionSefProcess(int processID, String mp4FilePath, byte[] sefInfo) {
        // Motion entries need both inputs; if either is null, only the still-shot info entry is
        // produced for panorama and wide selfie.
        boolean enableMotionSef = false;

        if (mp4FilePath != null && sefInfo != null) {
            enableMotionSef = true;
        }

        // Entry order matters. For interactive panorama it is mp4 then info, and
        // processInteractivePanorama reads index 0 and 1. For the other cases it is shot info,
        // then mp4, then motion info, read as 0, 1 and 2.
        List<SefParam> sefParamList = new ArrayList<>();
        switch (processID) {
            case SEF_PROCESS_INTERACTIVE_PANORAMA:
                if (!enableMotionSef) {
                    CLog.e(SEF_TAG, "createMotionSefProcess fail - In case of " + "SEF_PROCESS_INTERACTIVE_PANORAMA, motion mp4 or sefInfo must be not null");
                    return null;
                }
                SefParam mp4SefParam = new SefParam();
                mp4SefParam.sefName = SEF_KEYNAME_INTERACTIVE_PANORAMA_MP4_TEMPLATE;
                // The mp4 is referenced by path, not loaded, so saveSefFileDataToFile adds it from
                // the file when processing.
                mp4SefParam.dataFileName = mp4FilePath;
                mp4SefParam.dataType = SEF_DATA_TYPE_MOVIE_MP4;
                mp4SefParam.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;
                sefParamList.add(mp4SefParam);

                SefParam resultSefShotInfoParam = new SefParam();
                resultSefShotInfoParam.sefName = SEF_KEYNAME_INTERACTIVE_PANORAMA_INFO;
                resultSefShotInfoParam.data = sefInfo;
                resultSefShotInfoParam.dataType = SEF_DATA_TYPE_INTERACTIVE_PANORAMA_INFO;
                resultSefShotInfoParam.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;
                sefParamList.add(resultSefShotInfoParam);
                break;
            case SEF_PROCESS_PANORAMA:
                resultSefShotInfoParam = new SefParam();
                resultSefShotInfoParam.sefName = SEF_KEYNAME_PANORAMA_SHOT_INFO;
                // The shot-info payload is the key name's own bytes in the platform default
                // charset, not caller data; only the motion entries carry sefInfo.
                resultSefShotInfoParam.data = SEF_KEYNAME_PANORAMA_SHOT_INFO.getBytes(Charset.defaultCharset());
                resultSefShotInfoParam.dataType = SEF_DATA_TYPE_PANORAMA_SHOT_INFO;
                resultSefShotInfoParam.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;
                sefParamList.add(resultSefShotInfoParam);

                // With motion enabled the list has three entries, and processPanoramaAndWideSelfie
                // uses size >= 3 to decide whether to write the last two.
                if (enableMotionSef) {
                    mp4SefParam = new SefParam();
                    mp4SefParam.sefName = SEF_KEYNAME_PANORAMA_MOTION_MP4_TEMPLATE;
                    mp4SefParam.dataFileName = mp4FilePath;
                    mp4SefParam.dataType = SEF_DATA_TYPE_MOVIE_MP4;
                    mp4SefParam.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;
                    sefParamList.add(mp4SefParam);

                    resultSefShotInfoParam = new SefParam();
                    resultSefShotInfoParam.sefName = SEF_KEYNAME_PANORAMA_MOTION_INFO;
                    resultSefShotInfoParam.data = sefInfo;
                    resultSefShotInfoParam.dataType = SEF_DATA_TYPE_PANORAMA_MOTION_INFO;
                    resultSefShotInfoParam.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;
                    sefParamList.add(resultSefShotInfoParam);
                }
                break;
            case SEF_PROCESS_WIDESELFIE:
                resultSefShotInfoParam = new SefParam();
                resultSefShotInfoParam.sefName = SEF_KEYNAME_WIDE_SELFIE_INFO;
                resultSefShotInfoParam.data = SEF_KEYNAME_WIDE_SELFIE_INFO.getBytes(Charset.defaultCharset());
                resultSefShotInfoParam.dataType = SEF_DATA_TYPE_WIDE_SELFIE_INFO;
                resultSefShotInfoParam.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;
                sefParamList.add(resultSefShotInfoParam);

                if (enableMotionSef) {
                    mp4SefParam = new SefParam();
                    mp4SefParam.sefName = SEF_KEYNAME_WIDE_SELFIE_MOTION_MP4_TEMPLATE;
                    mp4SefParam.dataFileName = mp4FilePath;
                    mp4SefParam.dataType = SEF_DATA_TYPE_MOVIE_MP4;
                    mp4SefParam.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;
                    sefParamList.add(mp4SefParam);

                    resultSefShotInfoParam = new SefParam();
                    resultSefShotInfoParam.sefName = SEF_KEYNAME_WIDE_SELFIE_MOTION_INFO;
                    resultSefShotInfoParam.data = sefInfo;
                    resultSefShotInfoParam.dataType = SEF_DATA_TYPE_WIDE_SELFIE_MOTION_INFO;
                    resultSefShotInfoParam.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;
                    sefParamList.add(resultSefShotInfoParam);
                }
                break;
            // Any other ID, including the focus, bokeh and filter IDs, is rejected here with a
            // null result.
            default:
                CLog.e(SEF_TAG, "createMotionSefProcess fail - invalid sef processID(%d)", processID);
                return null;
        }

        return new SefProcess(processID, sefParamList);
    }

    /**
     * Lays out a focus-shot process from an ordered list: the first item is metadata, the last is
     * the depth map, and everything between is a JPEG. For example, five items give
     * FocusShot_Meta_Info, FocusShot_1, FocusShot_2, FocusShot_3 and FocusShot_Map. A null list or
     * fewer than three items returns null.
     */
    public static SefProcess createOutFocusSefProcess(int processID, List<byte[]> sefInfo) {
        // sefInfo => metadata + main JPEGs + depth map
        if (sefInfo == null || sefInfo.size() < 3) {
            CLog.e(SEF_TAG, "createOutFocusSefProcess fail - invalid arguments");
            return null;
        }

        List<SefParam> params = new ArrayList<>();
        SefParam outfocusSefParam;

        switch (processID) {
            case SEF_PROCESS_OUTFOCUS:
                byte[] metadata = sefInfo.get(0);
                outfocusSefParam = new SefParam();
                outfocusSefParam.sefName = SEF_KEYNAME_FOCUS_SHOT_INFO;
                outfocusSefParam.dataType = SEF_FOCUS_SHOT_INFO;
                outfocusSefParam.data = metadata;
                outfocusSefParam.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;

                params.add(outfocusSefParam);

                // Runs from 1 to size-2, so with the minimum of three items exactly one JPEG,
                // FocusShot_1, is produced.
                for (int i = 1; i < sefInfo.size() - 1; i++) {
                    byte[] jpeg = sefInfo.get(i);
                    outfocusSefParam = new SefParam();
                    // The index is the JPEG's position in sefInfo, so numbering starts at 1
                    // because index 0 is the metadata.
                    outfocusSefParam.sefName = String.format(Locale.UK, SEF_KEYNAME_FOCUS_SHOT_JPG_TEMPLATE, i);
                    outfocusSefParam.dataType = SEF_IMAGE_JPEG;
                    outfocusSefParam.data = jpeg;
                    outfocusSefParam.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;

                    params.add(outfocusSefParam);
                }

                // The last item is always treated as the depth map, whatever the list length.
                byte[] depthMap = sefInfo.get(sefInfo.size() - 1);
                outfocusSefParam = new SefParam();
                outfocusSefParam.sefName = SEF_KEYNAME_FOCUS_SHOT_MAP;
                outfocusSefParam.dataType = SEF_FOCUS_SHOT_MAP;
                outfocusSefParam.data = depthMap;
                outfocusSefParam.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;

                params.add(outfocusSefParam);
                break;

            default:
                CLog.e(SEF_TAG, String.format(Locale.UK, "createOutFocusSefProcess fail - invalid sef processID(%d)", processID));
                return null;
        }

        return new SefProcess(processID, params);
    }

    /**
     * Builds a single-bokeh process whose list always has six slots: metadata, the JPEG, and depth
     * maps 1 to 4. Slots 3 to 5 are null when the matching input is missing or null. For example,
     * four inputs give slots 0 to 3 filled and slots 4 and 5 null.
     */
    public static SefProcess createBokehSpecialSefProcess(int processID, List<byte[]> sefInfo) {
        // sefInfo 0. metadata 1. jpeg 2. inference depth map 3. sw depth map 4. hw depth map 5. matting buffer

        if (sefInfo == null || sefInfo.size() < 3) {
            CLog.e(SEF_TAG, "createOutFocusSefProcess fail - invalid arguments");
            // This returns a process with a null list rather than null. That makes processPicture
            // accept it, and processSingleBokeh then passes the picture through untouched.
            return new SefProcess(processID, null);
        }

        List<SefParam> params = new ArrayList<>();

        SefParam outfocusSefParam;
        switch (processID) {
            case SEF_PROCESS_SINGLE_BOKEH:
                byte[] metadata = sefInfo.get(0);
                outfocusSefParam = new SefParam();
                outfocusSefParam.sefName = SEF_KEYNAME_SINGLE_SHOT_BOKEH_INFO;
                outfocusSefParam.dataType = SEF_SINGLE_SHOT_BOKEH_INFO;
                outfocusSefParam.data = metadata;
                outfocusSefParam.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;

                params.add(outfocusSefParam);

                byte[] jpeg = sefInfo.get(1);
                outfocusSefParam = new SefParam();
                outfocusSefParam.sefName = SEF_KEYNAME_SINGLE_SHOT_JPEG_TEMPLATE;
                outfocusSefParam.dataType = SEF_IMAGE_JPEG;
                outfocusSefParam.data = jpeg;
                outfocusSefParam.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;

                params.add(outfocusSefParam);
                byte[] inferenceDepthmapBuffer = sefInfo.get(2);
                outfocusSefParam = new SefParam();
                // Depth-map names follow input position: the inference map is _1, the sw map _2,
                // the hw map _3 and the matting buffer _4.
                outfocusSefParam.sefName = String.format(Locale.UK, SEF_KEYNAME_SINGLE_SHOT_DEPTHMAP, 1);
                outfocusSefParam.dataType = SEF_SINGLE_SHOT_DEPTHMAP;
                outfocusSefParam.data = inferenceDepthmapBuffer;
                outfocusSefParam.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;

                params.add(outfocusSefParam);

                // The size check comes first so get(3) is never called on a list that is too
                // short.
                if (sefInfo.size() > 3 && sefInfo.get(3) != null) {
                    byte[] swDepthmap = sefInfo.get(3);
                    outfocusSefParam = new SefParam();
                    outfocusSefParam.sefName = String.format(Locale.UK, SEF_KEYNAME_SINGLE_SHOT_DEPTHMAP, 2);
                    outfocusSefParam.dataType = SEF_SINGLE_SHOT_DEPTHMAP;
                    outfocusSefParam.data = swDepthmap;
                    outfocusSefParam.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;

                    params.add(outfocusSefParam);
                } else {
                    // A null placeholder keeps the slot positions fixed; processSingleBokeh skips
                    // null entries when writing.
                    params.add(null);
                }

                if (sefInfo.size() > 4 && sefInfo.get(4) != null) {
                    byte[] hwDepthmap = sefInfo.get(4);
                    outfocusSefParam = new SefParam();
                    outfocusSefParam.sefName = String.format(Locale.UK, SEF_KEYNAME_SINGLE_SHOT_DEPTHMAP, 3);
                    outfocusSefParam.dataType = SEF_SINGLE_SHOT_DEPTHMAP;
                    outfocusSefParam.data = hwDepthmap;
                    outfocusSefParam.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;

                    params.add(outfocusSefParam);
                } else {
                    params.add(null);
                }

                if (sefInfo.size() > 5 && sefInfo.get(5) != null) {
                    byte[] mattingBuffer = sefInfo.get(5);
                    outfocusSefParam = new SefParam();
                    outfocusSefParam.sefName = String.format(Locale.UK, SEF_KEYNAME_SINGLE_SHOT_DEPTHMAP, 4);
                    outfocusSefParam.dataType = SEF_SINGLE_SHOT_DEPTHMAP;
                    outfocusSefParam.data = mattingBuffer;
                    outfocusSefParam.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;

                    params.add(outfocusSefParam);
                } else {
                    params.add(null);
                }
                break;

            default:
                CLog.e(SEF_TAG, String.format(Locale.UK, "createOutFocusSefProcess fail - invalid sef processID(%d)", processID));
                return null;
        }

        return new SefProcess(processID, params);
    }

    /**
     * Builds a dual-bokeh process from a map keyed 0 to 5. With at least three keys the list
     * always has six slots: shot info, depth map 1, extra info, then depth map 3, depth map 4 and
     * core info, or null for each missing one. Fewer keys give an empty list, and processDualBokeh
     * then writes only the dual-shot-only marker and any stored JPEGs.
     */
    public static SefProcess createDualBokehSefProcess(int processID, Map<Integer, byte[]> sefInfo) {
        // sefInfo 0. dof metadata 1. depth map 2. extra data 3. tof depth map 4. confidence 5. core meta
        CLog.i(SEF_TAG, "createDualBokehSefProcess sefInfo size = " + sefInfo.size());

        List<SefParam> params = new ArrayList<>();
        SefParam outfocusSefParam;
        byte[] data;

        // size() counts keys, so the check only ensures three mappings exist, not that keys 0 to 2
        // are the present ones.
        if (sefInfo.size() < 3) {
            return new SefProcess(processID, params);
        }

        switch (processID) {
            case SEF_PROCESS_DUAL_BOKEH:
                outfocusSefParam = new SefParam();
                outfocusSefParam.sefName = SEF_KEYNAME_DUAL_SHOT_INFO;
                outfocusSefParam.dataType = SEF_DUAL_SHOT_INFO;
                outfocusSefParam.data = sefInfo.get(0);
                outfocusSefParam.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;

                params.add(outfocusSefParam);
                CLog.i(SEF_TAG, "createDualBokehSefProcess : 1.dof metadata");

                outfocusSefParam = new SefParam();
                outfocusSefParam.sefName = String.format(Locale.UK, SEF_KEYNAME_DUAL_SHOT_DEPTHMAP, 1);
                outfocusSefParam.dataType = SEF_DUAL_SHOT_DEPTHMAP;
                outfocusSefParam.data = sefInfo.get(1);
                outfocusSefParam.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;

                params.add(outfocusSefParam);
                CLog.i(SEF_TAG, "createDualBokehSefProcess : 2.depth metadata");

                outfocusSefParam = new SefParam();
                outfocusSefParam.sefName = SEF_KEYNAME_DUAL_SHOT_EXTRA_INFO;
                outfocusSefParam.dataType = SEF_DUAL_SHOT_EXTRA_INFO;
                outfocusSefParam.data = sefInfo.get(2);
                outfocusSefParam.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;

                params.add(outfocusSefParam);
                CLog.i(SEF_TAG, "createDualBokehSefProcess : 3.extra metadata");

                // Map.get returns null for an absent key, so a missing key 3, 4 or 5 produces a
                // null slot just as an explicit null value does.
                data = sefInfo.get(3);
                if (data != null) {
                    outfocusSefParam = new SefParam();
                    // Depth-map indices follow the map keys: the ToF map is named _3 and the
                    // confidence data _4.
                    outfocusSefParam.sefName = String.format(Locale.UK, SEF_KEYNAME_DUAL_SHOT_DEPTHMAP, 3);
                    outfocusSefParam.dataType = SEF_DUAL_SHOT_DEPTHMAP;
                    outfocusSefParam.data = sefInfo.get(3);
                    outfocusSefParam.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;

                    params.add(outfocusSefParam);
                    CLog.i(SEF_TAG, "createDualBokehSefProcess : 4.tof depth data");
                } else {
                    params.add(null);
                }

                data = sefInfo.get(4);
                if (data != null) {
                    outfocusSefParam = new SefParam();
                    outfocusSefParam.sefName = String.format(Locale.UK, SEF_KEYNAME_DUAL_SHOT_DEPTHMAP, 4);
                    outfocusSefParam.dataType = SEF_DUAL_SHOT_DEPTHMAP;
                    outfocusSefParam.data = sefInfo.get(4);
                    outfocusSefParam.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;

                    params.add(outfocusSefParam);
                    CLog.i(SEF_TAG, "createDualBokehSefProcess : 5.confidence data");
                } else {
                    params.add(null);
                }

                data = sefInfo.get(5);
                if (data != null) {
                    outfocusSefParam = new SefParam();
                    outfocusSefParam.sefName = SEF_KEYNAME_DUAL_SHOT_CORE_INFO;
                    outfocusSefParam.dataType = SEF_DUAL_SHOT_CORE_INFO;
                    outfocusSefParam.data = sefInfo.get(5);
                    outfocusSefParam.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;

                    params.add(outfocusSefParam);
                    CLog.i(SEF_TAG, "createDualBokehSefProcess : 6.core info data");
                } else {
                    params.add(null);
                }
                break;

            default:
                CLog.e(SEF_TAG, String.format(Locale.UK, "createDualBokehSefProcess fail - invalid sef processID(%d)", processID));
                return null;
        }

        return new SefProcess(processID, params);
    }

    /**
     * Builds the filter-edit process from two payloads: index 0 becomes the PhotoEditor re-edit
     * entry and index 1 the original path hash entry, both with NON_DESTRUCTIVE_EDIT_TYPE. Fewer
     * than two items give an empty list.
     */
    public static SefProcess createFilterEffectSefProcess(int processID, List<byte[]> sefInfo) {
        // sefInfo 0. original JSON meta 1. hash key
        CLog.i(SEF_TAG, "createFilterEffectSefProcess sefInfo size = " + sefInfo.size());

        List<SefParam> params = new ArrayList<>();
        SefParam outfocusSefParam;

        if (sefInfo.size() < 2) {
            return new SefProcess(processID, params);
        }

        switch (processID) {
            case SEF_PROCESS_FILETER_EFFECT:
                outfocusSefParam = new SefParam();
                outfocusSefParam.sefName = RE_EDIT_PHOTOEDITOR_DATA;
                // option is not set here, so it stays 0, the same value as
                // SEF_OPTION_QURAM_SEF_SAVE_WITH_DEFAULT_OPTION.
                outfocusSefParam.dataType = NON_DESTRUCTIVE_EDIT_TYPE;
                outfocusSefParam.data = sefInfo.get(0);
                params.add(outfocusSefParam);
                CLog.i(SEF_TAG, "createFilterEffectSefProcess - original json");

                outfocusSefParam = new SefParam();
                outfocusSefParam.sefName = ORIGINAL_PATH_HASH_KEY;
                outfocusSefParam.dataType = NON_DESTRUCTIVE_EDIT_TYPE;
                outfocusSefParam.data = sefInfo.get(1);
                params.add(outfocusSefParam);
                CLog.i(SEF_TAG, "createFilterEffectSefProcess - hash");
                break;

            default:
                CLog.e(SEF_TAG, String.format(Locale.UK, "createFilterEffectSefProcess fail - invalid sef processID(%d)", processID));
                return null;
        }

        return new SefProcess(processID, params);
    }

    /**
     * Handles in-memory pictures. For dual bokeh it only captures JPEG bytes and returns the
     * picture as-is or null. For filter effect it produces a new buffer holding the picture plus
     * appended SEF entries. Other process IDs fall through to a null result.
     */
    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle personalExtra) {
        CLog.i(SEF_TAG, "processPicture E for ImageBuffer");
        // Defaults to 0, so a dual-bokeh picture with no SEF_INFO_SAVE_DATA_TYPE in the bundle is
        // treated as a normal capture and returned unchanged.
        Integer saveDataType = 0;

        // The process is built lazily from the bundle only when none is set. A process set earlier
        // through setSefProcess, or left from a previous picture, wins over the bundle.
        if (mSefProcess == null) {
            mSefProcess = createSefProcessByExtraBundle(personalExtra);

            if (mSefProcess == null) {
                CLog.e(SEF_TAG, "processPicture fail - sefProcess is null");
                mNodeCallback.onError();
                return null;
            }
        }

        int processID = mSefProcess.mProcessID;
        switch (processID) {
            case SEF_PROCESS_DUAL_BOKEH:
                if (personalExtra.get(ExtraBundle.SEF_INFO_SAVE_DATA_TYPE) != null) {
                    saveDataType = personalExtra.get(ExtraBundle.SEF_INFO_SAVE_DATA_TYPE);
                }

                if (saveDataType == 0) { // normal dualcamera
                    CLog.i(SEF_TAG, "processPicture X");
                    return picture;
                }

                // Type 1 copies the main JPEG and type 2 the sub JPEG into an array sized by
                // picture.capacity(). processDualBokeh later appends them as DualShot_1 and
                // DualShot_2.
                if (saveDataType == 1) { // main
                    mMainSefData = new SefParam();
                    mMainSefData.sefName = String.format(Locale.UK, SEF_KEYNAME_DUAL_SHOT_JPEG_TEMPLATE, 1);
                    mMainSefData.dataType = SEF_IMAGE_JPEG;
                    mMainSefData.data = new byte[picture.capacity()];
                    picture.get(mMainSefData.data);
                    mMainSefData.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;
                } else if (saveDataType == 2) { // sub
                    mSubSefData = new SefParam();
                    mSubSefData.sefName = String.format(Locale.UK, SEF_KEYNAME_DUAL_SHOT_JPEG_TEMPLATE, 2);
                    mSubSefData.dataType = SEF_IMAGE_JPEG;
                    mSubSefData.data = new byte[picture.capacity()];
                    picture.get(mSubSefData.data);
                    mSubSefData.option = SEF_OPTION_QURAM_SEF_SAVE_WITH_UPDATE;
                }
                // After storing main or sub bytes, or for any save type other than 0, 1 or 2,
                // control reaches the final return null.
                break;
            case SEF_PROCESS_FILETER_EFFECT:
                if (mTempFile == null) {
                    CLog.w(SEF_TAG, "processPicture fail - mTempFile is null");
                    return null;
                }

                // The picture must be on disk before addData, because entries are appended to the
                // file at mTempFile's path.
                FileUtils.saveToFile(picture, mTempFile);

                try {
                    List<SefParam> paramList = mSefProcess.mSefParams;
                    // Clearing the process before any check means the next picture rebuilds it
                    // from its own bundle, even if this one fails below.
                    mSefProcess = null;

                    ConditionChecker.checkCollectionMinimumSize(paramList, 2, "paramList");

                    SefParam originSefParam = paramList.get(0);
                    SefParam hashSefParam = paramList.get(1);
                    CLog.i(SEF_TAG, "processPicture " + new String(originSefParam.data) + ", " + new String(hashSefParam.data) + ", " + mTempFile.length());

                    // Both entries target the temp file; the JSON entry is written before the hash
                    // entry, and either failure returns null.
                    originSefParam.dstFileName = mTempFile.getAbsolutePath();
                    hashSefParam.dstFileName = mTempFile.getAbsolutePath();

                    if (!saveSefDataToFile(originSefParam, processID)) {
                        return null;
                    }

                    if (!saveSefDataToFile(hashSefParam, processID)) {
                        return null;
                    }

                } catch (IllegalArgumentException e) {
                    CLog.e(SEF_TAG, "processPicture fail - sef processID(%d), %s", processID, e);
                    mNodeCallback.onError();
                    return null;
                }

                // The result buffer is sized to the temp file's length after appending, so it
                // holds the original image bytes plus both SEF entries; the length is cast to int.
                ImageBuffer outputBuffer = ImageBuffer.allocate((int) mTempFile.length(), picture.getImageInfo());

                outputBuffer.put(mTempFile);
                // The rewind leaves the new buffer positioned at its start for the next consumer.
                outputBuffer.rewind();

                CLog.i(SEF_TAG, "processPicture X : " + mTempFile.length());
                return outputBuffer;
            default:
                break;
        }

        CLog.i(SEF_TAG, "processPicture X");
        return null;
    }

    /**
     * Appends entries to a picture already on disk. It is synchronized together with
     * setSefProcess, so a process cannot be swapped mid-dispatch. It returns the same ImageFile on
     * success and null on failure.
     */
    @Override
    public synchronized ImageFile processPicture(ImageFile picture, ExtraBundle personalExtra) {
        CLog.i(SEF_TAG, "processPicture for ImageFile");

        // Same lazy build as the buffer variant. createSefProcessByExtraBundle only builds
        // single-bokeh and filter-effect processes, so for the other IDs a process has to be set
        // through setSefProcess or this reports an error.
        if (mSefProcess == null) {
            mSefProcess = createSefProcessByExtraBundle(personalExtra);

            if (mSefProcess == null) {
                CLog.e(SEF_TAG, "processPicture fail - sefProcess is null");
                mNodeCallback.onError();
                return null;
            }

        }

        // SEF_PROCESS_FILETER_EFFECT has no case here, so an ImageFile in that mode reaches the
        // error branch.
        int processID = mSefProcess.mProcessID;
        switch (processID) {
            case SEF_PROCESS_INTERACTIVE_PANORAMA:
                return processInteractivePanorama(picture, processID);
            case SEF_PROCESS_PANORAMA:
            case SEF_PROCESS_WIDESELFIE:
                return processPanoramaAndWideSelfie(picture, processID);
            case SEF_PROCESS_OUTFOCUS:
                return processOutFocus(picture, processID);
            case SEF_PROCESS_SINGLE_BOKEH:
                return processSingleBokeh(picture, processID);
            case SEF_PROCESS_DUAL_BOKEH:
                return processDualBokeh(picture, processID);
            default:
                CLog.e(SEF_TAG, "processPicture fail - invalid sef processID(%d)", processID);
                mNodeCallback.onError();
                return null;
        }
    }

    /**
     * Writes the mp4 from its file path first and then the info bytes. mSefProcess is kept, so
     * later pictures reuse the same entries.
     */
    private ImageFile processInteractivePanorama(ImageFile picture, int processID) {
        try {
            List<SefParam> paramList = mSefProcess.mSefParams;

            ConditionChecker.checkCollectionMinimumSize(paramList, 2, "paramList");

            SefParam mp4SefParam = paramList.get(0);
            SefParam resultSefShotInfoParam = paramList.get(1);

            mp4SefParam.dstFileName = picture.getAbsolutePath();
            resultSefShotInfoParam.dstFileName = picture.getAbsolutePath();

            if (!saveSefFileDataToFile(mp4SefParam, processID)) {
                return null;
            }

            if (!saveSefDataToFile(resultSefShotInfoParam, processID)) {
                return null;
            }

        } catch (IllegalArgumentException e) {
            CLog.e(SEF_TAG, "processPicture fail - sef processID(%d), %s", processID, e);
            mNodeCallback.onError();
            return null;
        }

        return picture;
    }

    /**
     * Always writes the shot-info entry. The mp4 and motion-info entries are added only when the
     * list built by createMotionSefProcess has three items.
     */
    private ImageFile processPanoramaAndWideSelfie(ImageFile picture, int processID) {
        try {
            List<SefParam> paramList = mSefProcess.mSefParams;
            boolean enableMotionSef = false;

            ConditionChecker.checkCollectionMinimumSize(paramList, 1, "paramList");

            // A list of exactly two is treated like one, so only index 0 is written.
            if (paramList.size() >= 3) {
                enableMotionSef = true;
            }

            SefParam resultSefShotInfoParam = paramList.get(0);
            resultSefShotInfoParam.dstFileName = picture.getAbsolutePath();

            if (!saveSefDataToFile(resultSefShotInfoParam, processID)) {
                return null;
            }

            // The still-shot entry has already been added, so a failure here leaves the file with
            // that entry but no motion data.
            if (enableMotionSef) {
                SefParam mp4SefParam = paramList.get(1);
                mp4SefParam.dstFileName = picture.getAbsolutePath();

                SefParam resultSefMotionInfoParam = paramList.get(2);
                resultSefMotionInfoParam.dstFileName = picture.getAbsolutePath();

                if (!saveSefFileDataToFile(mp4SefParam, processID)) {
                    return null;
                }

                if (!saveSefDataToFile(resultSefMotionInfoParam, processID)) {
                    return null;
                }
            }
        } catch (IllegalArgumentException e) {
            CLog.e(SEF_TAG, "processPicture fail - sef processID(%d), %s", processID, e);
            mNodeCallback.onError();
            return null;
        }

        return picture;
    }

    /**
     * Writes metadata, every JPEG in list order, and then the depth map, stopping at the first
     * failed write. Unlike the panorama paths, it has no catch block around the ConditionChecker
     * calls.
     */
    private ImageFile processOutFocus(ImageFile picture, int processID) {
        List<SefParam> paramList = mSefProcess.mSefParams;

        ConditionChecker.checkCollectionMinimumSize(paramList, 3, "paramList");

        SefParam metadataParam = paramList.get(0);
        metadataParam.dstFileName = picture.getAbsolutePath();

        // All entries except the first and last are JPEGs; for example, a five-item list gives an
        // array of three covering indices 1 to 3.
        SefParam[] jpegParam = new SefParam[paramList.size() - 2];
        for (int i = 1; i < paramList.size() - 1; i++) {
            jpegParam[i - 1] = paramList.get(i);
            jpegParam[i - 1].dstFileName = picture.getAbsolutePath();
            ConditionChecker.checkNotNull(jpegParam[i - 1], "jpegParam[" + i + "- 1]");
        }

        SefParam depthMapParam = paramList.get(paramList.size() - 1);
        depthMapParam.dstFileName = picture.getAbsolutePath();

        ConditionChecker.checkNotNull(metadataParam, "metadataParam");
        ConditionChecker.checkNotNull(depthMapParam, "depthMapParam");

        if (!saveSefDataToFile(metadataParam, processID)) {
            return null;
        }

        for (SefParam jpeg : jpegParam) {
            if (!saveSefDataToFile(jpeg, processID)) {
                return null;
            }
        }

        if (!saveSefDataToFile(depthMapParam, processID)) {
            return null;
        }

        return picture;
    }

    /**
     * A null list marks the argument-failure process from createBokehSpecialSefProcess, and the
     * picture is returned without entries. In either case the process is cleared, so each picture
     * starts fresh from its own bundle.
     */
    private ImageFile processSingleBokeh(ImageFile picture, int processID) {
        if (mSefProcess.mSefParams == null) {
            mSefProcess = null;
            return picture;
        }
        SefProcess processData = mSefProcess;
        mSefProcess = null;

        List<SefParam> paramList = processData.mSefParams;

        // The first three slots are mandatory; slots 3 to 5 may be null and are skipped in the
        // loop below.
        ConditionChecker.checkCollectionMinimumSize(paramList, 3, "paramList");

        ConditionChecker.checkNotNull(paramList.get(0), "metadataParam");
        ConditionChecker.checkNotNull(paramList.get(1), "jpegParam");
        ConditionChecker.checkNotNull(paramList.get(2), "depthMapParam");

        // Entries are written in slot order, and the first failed write stops the loop and returns
        // null, leaving earlier entries in the file.
        for (SefParam sefParam : paramList) {
            if (sefParam != null) {
                sefParam.dstFileName = picture.getAbsolutePath();
                CLog.i(SEF_TAG, "SAVE_DATA_TO_FILE : " + Arrays.toString(sefParam.data));

                if (!saveSefDataToFile(sefParam, processID)) {
                    return null;
                }
            }
        }

        return picture;
    }

    /**
     * Appends dual-bokeh entries, then any main or sub JPEG stored by earlier ImageBuffer calls.
     * The zoom in/out flag from the capture result picks the metadata name and type, or triggers
     * the marker entry when the list is empty.
     */
    private ImageFile processDualBokeh(ImageFile picture, int processID) {
        CaptureResult captureResult = picture.getImageInfo().getCaptureResult();
        // This may be null when the key is absent; Objects.equals then treats it as not 1.
        Integer zoominout = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_ZOOM_IN_OUT_PHOTO);
        List<SefParam> paramList = mSefProcess.mSefParams;

        if (!paramList.isEmpty()) {
            SefParam metadataParam = paramList.get(0);
            // The first entry is rewritten in place, so the list shared with mSefProcess keeps the
            // last chosen name and type for later pictures.
            if (Objects.equals(zoominout, 1)) {
                metadataParam.dataType = SEF_DUAL_SHOT_ZOOMINOUT_INFO;
                metadataParam.sefName = SEF_KEYNAME_DUAL_SHOT_ZOOMINOUT;
            } else {
                metadataParam.dataType = SEF_DUAL_SHOT_INFO;
                metadataParam.sefName = SEF_KEYNAME_DUAL_SHOT_INFO;
            }
            metadataParam.dstFileName = picture.getAbsolutePath();
            ConditionChecker.checkNotNull(metadataParam, "metadataParam");
            ConditionChecker.checkNotNull(paramList.get(1), "depthMapParam");
            ConditionChecker.checkNotNull(paramList.get(2), "extraDataParam");
            // Null slots for the optional ToF, confidence and core-info entries are skipped.
            for (SefParam sefParam : paramList) {
                if (sefParam != null) {
                    sefParam.dstFileName = picture.getAbsolutePath();
                    CLog.i(SEF_TAG, "SAVE_DATA_TO_FILE : " + Arrays.toString(sefParam.data));

                    if (!saveSefDataToFile(sefParam, processID)) {
                        return null;
                    }
                }
            }
        } else if (Objects.equals(zoominout, 1)) {
            // Dual Shot Only
            SefParam metadataParam = new SefParam();
            metadataParam.data = new byte[2]; // Dummy bytes as payload
            // This branch is reached only with an empty list and zoom in/out equal to 1. A
            // placeholder payload is needed because saveSefDataToFile rejects null data.
            metadataParam.dataType = SEF_DUAL_SHOT_ONLY;
            metadataParam.sefName = SEF_KEYNAME_DUAL_SHOT_ONLY;
            metadataParam.dstFileName = picture.getAbsolutePath();
            CLog.i(SEF_TAG, "SAVE_DATA_TO_FILE : " + "Dual Shot Only");
            if (!saveSefDataToFile(metadataParam, processID)) {
                return null;
            }
        }

        // Stored JPEGs are appended after the process entries and always released, whether the
        // write succeeds or fails, so they are written at most once.
        if (mMainSefData != null) {
            mMainSefData.dstFileName = picture.getAbsolutePath();
            CLog.i(SEF_TAG, "SAVE_DATA_TO_FILE : " + "Main Sef Data");
            if (!saveSefDataToFile(mMainSefData, processID)) {
                mMainSefData.data = null;
                mMainSefData = null;
                return null;
            }
            mMainSefData.data = null;
            mMainSefData = null;
        }

        if (mSubSefData != null) {
            mSubSefData.dstFileName = picture.getAbsolutePath();
            CLog.i(SEF_TAG, "SAVE_DATA_TO_FILE : " + "Sub Sef Data");
            if (!saveSefDataToFile(mSubSefData, processID)) {
                mSubSefData.data = null;
                mSubSefData = null;
                return null;
            }
            mSubSefData.data = null;
            mSubSefData = null;
        }

        return picture;
    }

    /**
     * Adds an entry whose payload is read from the file at dataFileName, used for the mp4 entries.
     * A null param, name or data file name returns false without calling onError. An addData
     * result of 0 counts as failure and calls onError.
     */
    private boolean saveSefFileDataToFile(SefParam sefParam, int processID) {
        CLog.i(SEF_TAG, "saveSefFileDataToFile");

        if (sefParam == null) {
            CLog.e(SEF_TAG, "sefParam is null");
            return false;
        }

        if (sefParam.sefName == null) {
            CLog.i(SEF_TAG, "sefParam.sefName is null");
            return false;
        }

        if (sefParam.dataFileName == null) {
            CLog.e(SEF_TAG, "sefParam.dataFileName is null");
            return false;
        }

        if (SEFInterface.addData(new File(sefParam.dstFileName), sefParam.sefName, new File(sefParam.dataFileName), sefParam.dataType) == 0) {
            CLog.e(SEF_TAG, "processPicture fail - sef processID(%d), saveSefFileDataToFile fail for motion mp4 SEF", processID);
            mNodeCallback.onError();
            return false;
        }
        return true;
    }

    /**
     * Adds an in-memory payload to the file at dstFileName. A null param, destination, name or
     * data returns false without onError. An addData result of 0 is a failure that also calls
     * onError, and callers stop at the first false.
     */
    private boolean saveSefDataToFile(SefParam sefParam, int processID) {
        CLog.i(SEF_TAG, "saveSefDataToFile");

        if (sefParam == null) {
            CLog.e(SEF_TAG, "sefParam is null");
            return false;
        }

        if (sefParam.dstFileName == null) {
            CLog.e(SEF_TAG, "sefParam.dstFileName is null");
            return false;
        }

        if (sefParam.sefName == null) {
            CLog.e(SEF_TAG, "sefParam.sefName is null");
            return false;
        }

        if (sefParam.data == null) {
            CLog.e(SEF_TAG, "sefParam.data is null");
            return false;
        }

        if (SEFInterface.addData(new File(sefParam.dstFileName), sefParam.sefName, sefParam.data, sefParam.dataType) == 0) {
            CLog.e(SEF_TAG, "processPicture fail - sef processID(%d), saveSefDataToFile fail", processID);
            mNodeCallback.onError();
            return false;
        }
        return true;
    }

    /**
     * Replaces the active process; it is used by the paths that createSefProcessByExtraBundle does
     * not build, such as panorama, wide selfie, focus shot and dual bokeh.
     */
    public synchronized void setSefProcess(SefProcess sefProcess) {
        ConditionChecker.checkNotNull(sefProcess, "sefProcess");
        mSefProcess = sefProcess;
    }

    /**
     * Builds a process from the bundle's SEF_CONTROL_PROCESS pair of ID and byte arrays. A null
     * bundle, a missing entry, or an ID without a builder here all give null.
     */
    private SefProcess createSefProcessByExtraBundle(ExtraBundle extra) {
        if (extra == null) {
            return null;
        }

        SefProcess sefProcess = null;

        if (extra.get(ExtraBundle.SEF_CONTROL_PROCESS) == null) {
            return null;
        }

        Pair<Integer, List<byte[]>> pairSefProcess = extra.get(ExtraBundle.SEF_CONTROL_PROCESS);
        // The Integer key is unboxed for the switch; an ID outside the listed cases leaves the
        // result null.
        switch (pairSefProcess.first) {
            case SEF_PROCESS_SINGLE_BOKEH:
                sefProcess = createBokehSpecialSefProcess(pairSefProcess.first, pairSefProcess.second);
                break;
            case SEF_PROCESS_DUAL_BOKEH:
            // These IDs use map-based or path-based inputs that the list in this pair cannot
            // supply, so they return null and rely on setSefProcess.
            case SEF_PROCESS_INTERACTIVE_PANORAMA:
            case SEF_PROCESS_OUTFOCUS:
            case SEF_PROCESS_PANORAMA:
            case SEF_PROCESS_WIDESELFIE:
                break;
            case SEF_PROCESS_FILETER_EFFECT:
                sefProcess = createFilterEffectSefProcess(pairSefProcess.first, pairSefProcess.second);
                break;
        }

        return sefProcess;
    }
}
