/*
 * Declares the integer codes that camera code exchanges through vendor metadata keys: feature ids,
 * mode selectors, state and trigger values, array positions and bit flags, each family sharing a
 * name prefix such as CONTROL_DYNAMIC_SHOT_MODE_ or SENSOR_SENSOR_FLIP_MODE_. There is no
 * behaviour and no mutable state, since every member is a static final int read through the class
 * name. The same number recurs across families, so a value only has meaning together with the key
 * it belongs to. Most families start at 0, but several add outlying values such as 100, 101 or
 * 10000.
 */
package com.samsung.android.camera.core2.local.vendorkey;

/**
 * Holds nothing but compile-time constants, so the class serves only as a namespace and cannot be
 * created with new. Java copies each constant into the code that reads it, so a changed value here
 * does not reach already compiled callers until they are rebuilt.
 */
public abstract class SemCameraMetadata {

    /**
     * Feature ids run without gaps from 0 to 46, so the next free id is 47. Two ids must never
     * share a value, because a duplicate would make two features indistinguishable by number.
     */
    public static final int CONTROL_AVAILABLE_FEATURE_LLS_CAPTURE = 0;
    public static final int CONTROL_AVAILABLE_FEATURE_SHUTTER_NOTIFICATION = 1;
    public static final int CONTROL_AVAILABLE_FEATURE_SUPER_SLOW_MOTION = 2;
    public static final int CONTROL_AVAILABLE_FEATURE_DUAL_ZOOM = 3;
    public static final int CONTROL_AVAILABLE_FEATURE_BOKEH = 4;
    public static final int CONTROL_AVAILABLE_FEATURE_ZOOM_IN_OUT_PHOTO = 5;
    public static final int CONTROL_AVAILABLE_FEATURE_VIDEO_BEAUTY_FACE = 6;
    public static final int CONTROL_AVAILABLE_FEATURE_BEAUTY_FACE = 7;
    public static final int CONTROL_AVAILABLE_FEATURE_STR = 8;
    public static final int CONTROL_AVAILABLE_FEATURE_HDR10_RECORDING = 9;
    public static final int CONTROL_AVAILABLE_FEATURE_FRC_SSM = 10;
    public static final int CONTROL_AVAILABLE_FEATURE_DYNAMIC_SHOT_INFO = 11;
    public static final int CONTROL_AVAILABLE_FEATURE_BOKEH_SPECIAL_EFFECT = 12;
    public static final int CONTROL_AVAILABLE_FEATURE_SUPER_SLOW_MOTION_GMC = 13;
    public static final int CONTROL_AVAILABLE_FEATURE_SUPER_NIGHT_SHOT = 14;
    public static final int CONTROL_AVAILABLE_FEATURE_SENSOR_CROP = 15;
    public static final int CONTROL_AVAILABLE_FEATURE_NO_PREVIEW_VIDEO_SNAP = 16;
    public static final int CONTROL_AVAILABLE_FEATURE_VIDEO_BOKEH = 17;
    public static final int CONTROL_AVAILABLE_FEATURE_VIDEO_FUNCTION_NEED_YUV_SNAP = 18;
    public static final int CONTROL_AVAILABLE_FEATURE_BODY_BEAUTY = 19;
    public static final int CONTROL_AVAILABLE_FEATURE_SECOND_PICTURE_CONFIG = 20;
    public static final int CONTROL_AVAILABLE_FEATURE_VIDEO_PREVIEW_CB = 21;
    public static final int CONTROL_AVAILABLE_FEATURE_MAX_RAW_SIZE_ONLY = 22;
    public static final int CONTROL_AVAILABLE_FEATURE_SUPER_NIGHT_PPP = 23;
    public static final int CONTROL_AVAILABLE_FEATURE_SCENE_DETECT_IN_HAL = 24;
    public static final int CONTROL_AVAILABLE_FEATURE_SUB_PREVIEW_CB = 25;
    public static final int CONTROL_AVAILABLE_FEATURE_PERSONAL_PRESET = 26;
    public static final int CONTROL_AVAILABLE_FEATURE_DYNAMIC_SHOT_DEVICE_INFO = 27;
    public static final int CONTROL_AVAILABLE_FEATURE_DYNAMIC_FOV = 28;
    public static final int CONTROL_AVAILABLE_FEATURE_SW_SUPER_VIDEO_STABILIZATION = 29;
    public static final int CONTROL_AVAILABLE_FEATURE_3A_EXTRA_INFO = 30;
    public static final int CONTROL_AVAILABLE_FEATURE_STP_SECOND_PICTURE_CONFIG = 31;
    public static final int CONTROL_AVAILABLE_FEATURE_SINGLE_CAM_SUPPORT_MULTI_RAW_STREAM = 32;
    public static final int CONTROL_AVAILABLE_FEATURE_SMOOTH_ZOOM = 33;
    public static final int CONTROL_AVAILABLE_FEATURE_PHOTO_PREVIEW_VDIS = 34;
    public static final int CONTROL_AVAILABLE_FEATURE_STP_SUPPORT_YUV_CAPTURE_ONLY = 35;
    public static final int CONTROL_AVAILABLE_FEATURE_SUPPORT_LITE_NIGHT_IN_AUTO_MODE = 36;
    public static final int CONTROL_AVAILABLE_FEATURE_SUPER_SLOW_MOTION_NEED_SYNC_CANCEL_IN_AUTO_MODE = 37;
    public static final int CONTROL_AVAILABLE_FEATURE_STP_SUPPORT_PARTIAL_CAPTURE = 38;
    public static final int CONTROL_AVAILABLE_FEATURE_LENS_SUGGESTION = 39;
    public static final int CONTROL_AVAILABLE_FEATURE_FOLDABLE = 40;
    public static final int CONTROL_AVAILABLE_FEATURE_AE_PRIORITY_MODE = 41;
    public static final int CONTROL_AVAILABLE_FEATURE_NEED_RECORD_PRE_ALLOC = 42;
    public static final int CONTROL_AVAILABLE_FEATURE_ZOOM_LOCK = 43;
    public static final int CONTROL_AVAILABLE_FEATURE_SHUTTER_NOTI_TIMESTAMP = 44;
    public static final int CONTROL_AVAILABLE_FEATURE_FACE_UNLOCK_PRE_OPEN = 45;
    public static final int CONTROL_AVAILABLE_FEATURE_DYNAMIC_VIEWING = 46;
    /**
     * Placed at 100, outside the consecutive run, so ids appended after 46 leave it untouched
     * until the run reaches 100. Code that assumes every feature id is below 47 will not see this
     * one.
     */
    public static final int CONTROL_AVAILABLE_FEATURE_FACTORY_DRAM_TEST = 100;

    /**
     * Modes are not declared in numeric order, so find a mode by its value rather than by its
     * position here. SINGLE is 0, so an int that was never set reads as SINGLE. The numbers
     * cluster by tens: 10 to 15 for HIFI, the 20s for MFHDR, the 30s for LLHDR, 40 to 44 for dual
     * bokeh, 70 and 75 for MF_SR, 80 to 83 for super night, 90 and 91 for high resolution, and 100
     * upward for LITE, AIF, IMG_ENHANCE and SSHDR.
     */
    public static final int CONTROL_DYNAMIC_SHOT_MODE_SINGLE = 0;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_LITE_MERGE = 100;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_HIFI_PICK = 10;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_HIFI_MERGE_DEBLUR = 11;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_HIFI_MERGE_OIS = 12;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_HIFI_MERGE_SR = 13;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_HIFI_MERGE_ZSL = 14;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_HIFI_MERGE_FLASH = 15;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_LITE_LLHDR_MERGE = 101;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_LLHDR_MERGE = 30;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_MFHDR_MERGE = 20;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_MFHDR_REMOSAIC_MERGE = 21;
    /**
     * In each QM and QZM pair the LLHDR code is the MFHDR code plus 9: QM3 is 22 and 31, QM7 is 26
     * and 35, QZM5 is 28 and 37. The plain pair does not follow this rule, since MFHDR_MERGE is 20
     * and LLHDR_MERGE is 30. The values 27 and 36 are unused.
     */
    public static final int CONTROL_DYNAMIC_SHOT_MODE_QM3_LOIS_LLHDR_MERGE = 31;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_QM3_LOIS_MFHDR_MERGE = 22;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_QM4_LZSR_LLHDR_MERGE = 32;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_QM4_MFHDR_MERGE = 23;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_QM5_LLHDR_MERGE = 33;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_QM5_MFHDR_MERGE = 24;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_QM6_LLHDR_MERGE= 34;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_QM6_MFHDR_MERGE = 25;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_QM7_LLHDR_MERGE = 35;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_QM7_MFHDR_MERGE = 26;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_QZM5_LLHDR_MERGE = 37;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_QZM5_MFHDR_MERGE = 28;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_QZM7_LLHDR_MERGE = 38;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_QZM7_MFHDR_MERGE = 29;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_HIGHRES_MERGE = 90;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_HIGHRES_LLHDR_MERGE = 91;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_MF_SR_MERGE = 70;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_MF_SR_MERGE_REMOSAIC = 75;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_DUAL_BOKEH_LLS = 40;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_DUAL_BOKEH_HDR = 41;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_DUAL_BOKEH_LLHDR = 42;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_DUAL_BOKEH_SR = 43;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_DUAL_BOKEH_SR_HDR = 44;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_AIF_MERGE = 110;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_SUPER_NIGHT_HANDHELD = 80;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_SUPER_NIGHT_TRIPOD = 81;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_SUPER_NIGHT_TRIPOD_LE = 82;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_SUPER_NIGHT_EXTREME_DARK = 83;
    /**
     * Not every LLHDR merge sits in the 30s. This one is 60, while DEBLUR_VEHDR_LLHDR_MERGE takes
     * 39, so a range test of 30 to 39 for LLHDR modes would miss it.
     */
    public static final int CONTROL_DYNAMIC_SHOT_MODE_DEBLUR_VENR_LLHDR_MERGE = 60;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_DEBLUR_VEHDR_LLHDR_MERGE = 39;
    /**
     * The IMG_ENHANCE variants are listed out of numeric order: LLHDR is 121 and MFHDR is 122, the
     * reverse of their order here.
     */
    public static final int CONTROL_DYNAMIC_SHOT_MODE_IMG_ENHANCE_MERGE = 120;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_IMG_ENHANCE_MFHDR_MERGE = 122;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_IMG_ENHANCE_LLHDR_MERGE = 121;
    public static final int CONTROL_DYNAMIC_SHOT_MODE_SSHDR_MERGE = 150;

    /**
     * Only 0 means success. The error codes are spread by tens (1, then 11 and 12, then 21, 31 and
     * 41), so a failure check must compare against SUCCESS rather than against any single error
     * value. The capture processing results 100 and 101 form a separate pair.
     */
    public static final int CONTROL_BOKEH_STATE_SUCCESS = 0;
    public static final int CONTROL_BOKEH_STATE_ERROR_INVALID_DEPTH = 1;
    public static final int CONTROL_BOKEH_STATE_ERROR_LENS_PARTIALLY_COVERED = 21;
    public static final int CONTROL_BOKEH_STATE_ERROR_LOW_LIGHT_CONDITION = 31;
    public static final int CONTROL_BOKEH_STATE_ERROR_DISTANCE_TOO_FAR = 11;
    public static final int CONTROL_BOKEH_STATE_ERROR_DISTANCE_TOO_CLOSE = 12;
    public static final int CONTROL_BOKEH_STATE_ERROR_NO_FACE_DETECTED = 41;
    public static final int CONTROL_BOKEH_STATE_CAPTURE_PROCESSING_SUCCESS = 100;
    public static final int CONTROL_BOKEH_STATE_CAPTURE_PROCESSING_FAIL = 101;

    /**
     * A scene index of 0 means no valid scene, so a zero default reads as INVALID. Content ids run
     * consecutively from 1 to 39. The values from 10000 upward are a separate block for HDR, night
     * and moon results, placed far away so that the two ranges cannot meet as content ids grow.
     */
    public static final int CONTROL_SCENE_INDEX_INVALID = 0;
    public static final int CONTROL_SCENE_INDEX_FOOD = 1;
    public static final int CONTROL_SCENE_INDEX_TEXT = 2;
    public static final int CONTROL_SCENE_INDEX_PERSON = 3;
    public static final int CONTROL_SCENE_INDEX_FLOWER = 4;
    public static final int CONTROL_SCENE_INDEX_TREE = 5;
    public static final int CONTROL_SCENE_INDEX_MOUNTAIN = 6;
    public static final int CONTROL_SCENE_INDEX_MOUNTAIN_GREEN = 7;
    public static final int CONTROL_SCENE_INDEX_MOUNTAIN_FALL = 8;
    public static final int CONTROL_SCENE_INDEX_ANIMAL = 9;
    public static final int CONTROL_SCENE_INDEX_SUNSET_SUNRISE = 10;
    public static final int CONTROL_SCENE_INDEX_BEACH = 11;
    public static final int CONTROL_SCENE_INDEX_SKY = 12;
    public static final int CONTROL_SCENE_INDEX_SNOW = 13;
    public static final int CONTROL_SCENE_INDEX_NIGHTVIEW = 14;
    public static final int CONTROL_SCENE_INDEX_WATERFALL = 15;
    public static final int CONTROL_SCENE_INDEX_BIRD = 16;
    public static final int CONTROL_SCENE_INDEX_CITYSTREET = 17;
    public static final int CONTROL_SCENE_INDEX_HOMEINDOOR = 18;
    public static final int CONTROL_SCENE_INDEX_WATERSIDE = 19;
    public static final int CONTROL_SCENE_INDEX_SCENERY = 20;
    public static final int CONTROL_SCENE_INDEX_GREENERY = 21;
    public static final int CONTROL_SCENE_INDEX_BABY = 22;
    public static final int CONTROL_SCENE_INDEX_CAT = 23;
    public static final int CONTROL_SCENE_INDEX_DOG = 24;
    public static final int CONTROL_SCENE_INDEX_CLOTHING = 25;
    public static final int CONTROL_SCENE_INDEX_DRINK = 26;
    public static final int CONTROL_SCENE_INDEX_PEOPLE = 27;
    public static final int CONTROL_SCENE_INDEX_RESTAURANT_INDOOR = 28;
    public static final int CONTROL_SCENE_INDEX_STAGE = 29;
    public static final int CONTROL_SCENE_INDEX_VEHICLE = 30;
    public static final int CONTROL_SCENE_INDEX_TREE_GREEN = 31;
    public static final int CONTROL_SCENE_INDEX_SKY_BLUE = 32;
    public static final int CONTROL_SCENE_INDEX_SKY_GREY = 33;
    public static final int CONTROL_SCENE_INDEX_SKYSCRAPER = 34;
    public static final int CONTROL_SCENE_INDEX_CITY = 35;
    public static final int CONTROL_SCENE_INDEX_SHOE_DISP = 36;
    public static final int CONTROL_SCENE_INDEX_SHOE_ON = 37;
    public static final int CONTROL_SCENE_INDEX_FACE = 38;
    public static final int CONTROL_SCENE_INDEX_FACE_WITH_TEXT = 39;
    public static final int CONTROL_SCENE_INDEX_DAY_HDR = 10000;
    public static final int CONTROL_SCENE_INDEX_NIGHT_HDR = 10001;
    public static final int CONTROL_SCENE_INDEX_NIGHT_SCENE_NIGHT_HDR = 10002;
    public static final int CONTROL_SCENE_INDEX_SUPER_NIGHT_SUGGEST = 10003;
    public static final int CONTROL_SCENE_INDEX_PHOTO_NIGHT = 10010;
    public static final int CONTROL_SCENE_INDEX_PHOTO_NIGHT_SUPER_NIGHT_SUGGEST = 10011;
    public static final int CONTROL_SCENE_INDEX_MOON = 10012;

    /**
     * Each value names one action and is not a flag. Actions cannot be OR-ed together, because 3
     * (ZOOMING_JUMP_UW) equals ZOOMING | MANUAL_FOCUSING. Values 3 to 5 are the zoom jumps, kept
     * separate from plain ZOOMING at 1.
     */
    public static final int CONTROL_TRANSIENT_ACTION_OFF = 0;
    public static final int CONTROL_TRANSIENT_ACTION_ZOOMING = 1;
    public static final int CONTROL_TRANSIENT_ACTION_MANUAL_FOCUSING = 2;
    public static final int CONTROL_TRANSIENT_ACTION_ZOOMING_JUMP_UW = 3;
    public static final int CONTROL_TRANSIENT_ACTION_ZOOMING_JUMP_WIDE = 4;
    public static final int CONTROL_TRANSIENT_ACTION_ZOOMING_JUMP_TELE = 5;

    public static final int CONTROL_TRANSIENT_CAPTURE_ACTION_OFF = 0;
    public static final int CONTROL_TRANSIENT_CAPTURE_ACTION_FAST_CAPTURE = 1;

    /**
     * Dynamic range modes for recording are a plain choice of 0 to 2, with SDR at 0 as the zero
     * default.
     */
    public static final int CONTROL_RECORDING_DR_MODE_SDR = 0;
    public static final int CONTROL_RECORDING_DR_MODE_HDR10 = 1;
    public static final int CONTROL_RECORDING_DR_MODE_3HDR = 2;

    /**
     * ON is 1, but the third state is 101 rather than 2. A test that treats any nonzero state as
     * ON would therefore also match OFF_HDR_ON_REQUIRED.
     */
    public static final int CONTROL_LIVE_HDR_STATE_OFF = 0;
    public static final int CONTROL_LIVE_HDR_STATE_ON = 1;
    public static final int CONTROL_LIVE_HDR_STATE_OFF_HDR_ON_REQUIRED = 101;

    /**
     * States run 0 to 4 with UNDEFINED at 0, so a zero default reads as no known state rather than
     * READY.
     */
    public static final int CONTROL_SUPER_SLOW_MOTION_STATE_UNDEFINED = 0;
    public static final int CONTROL_SUPER_SLOW_MOTION_STATE_READY = 1;
    public static final int CONTROL_SUPER_SLOW_MOTION_STATE_OPERATING = 2;
    public static final int CONTROL_SUPER_SLOW_MOTION_STATE_AUTO_DETECT_CANCELED = 3;
    public static final int CONTROL_SUPER_SLOW_MOTION_STATE_NEED_STOP = 4;

    /**
     * Triggers 0 to 3 and the prepare triggers declared just below share one number space. Each
     * value names exactly one trigger, and IDLE (0) means none.
     */
    public static final int CONTROL_SUPER_SLOW_MOTION_TRIGGER_IDLE = 0;
    public static final int CONTROL_SUPER_SLOW_MOTION_TRIGGER_START = 1;
    public static final int CONTROL_SUPER_SLOW_MOTION_TRIGGER_AUTO_DETECT_CANCEL = 2;
    public static final int CONTROL_SUPER_SLOW_MOTION_TRIGGER_AUTO_DETECT_CANCEL_WITH_GMC = 3;

    /**
     * The prepare triggers continue the trigger numbering at 4 and 5 instead of starting their own
     * range, so they cannot clash with START or the cancel triggers.
     */
    public static final int CONTROL_SUPER_SLOW_MOTION_TRIGGER_PREPARE_960FPS = 4;
    public static final int CONTROL_SUPER_SLOW_MOTION_TRIGGER_PREPARE_480FPS = 5;

    /**
     * UNKNOWN is -1 so that 0 can mean STATIONARY. A zero-initialised int therefore reads as
     * stationary, not unknown, and code without a reading must set -1 explicitly.
     */
    public static final int SENSOR_GYRO_STATE_UNKNOWN = -1;
    public static final int SENSOR_GYRO_STATE_STATIONARY = 0;
    public static final int SENSOR_GYRO_STATE_MOVING = 1;

    public static final int CONTROL_SUPER_NIGHT_SHOT_MODE_OFF = 0;
    public static final int CONTROL_SUPER_NIGHT_SHOT_MODE_ON = 1;

    /**
     * The AE, AWB, AF, effect and AF state extensions all start at 101. Depending on the key, 101
     * can mean auto screen flash, the Kelvin white balance mode, picture object tracking, the
     * beauty effect or an inactive fixed-focus state. Compare a value only against the constants
     * of the key it was read from.
     */
    public static final int CONTROL_AE_MODE_ON_AUTO_SCREEN_FLASH = 101;
    public static final int CONTROL_AE_MODE_ON_ALWAYS_SCREEN_FLASH = 102;
    public static final int CONTROL_AE_MODE_OFF_ALWAYS_FLASH = 103;

    public static final int CONTROL_AWB_MODE_KELVIN = 101;

    public static final int CONTROL_AF_MODE_OBJECT_TRACKING_PICTURE = 101;
    public static final int CONTROL_AF_MODE_OBJECT_TRACKING_VIDEO = 102;
    public static final int CONTROL_AF_MODE_CONTROL_AF_MODE_FIXED_FACE = 103;

    /**
     * PAF, multi AF and the other two-valued families in this class use 0 for off and 1 for on.
     */
    public static final int CONTROL_PAF_MODE_OFF = 0;
    public static final int CONTROL_PAF_MODE_ON = 1;

    public static final int CONTROL_EFFECT_MODE_BEAUTY = 101;

    public static final int CONTROL_AF_STATE_FIXED_FOCUS_INACTIVE = 101;

    /**
     * The tracking states and the multiview crop ROI states below share UNDEFINED 0, IDLE 1 and OK
     * 2 but differ for LOST: it is 4 here and 3 for the ROI family. A value of 3 in this family
     * means TEMPLOST, so a value from one family must never be checked against the other family's
     * constants.
     */
    public static final int CONTROL_OBJECT_TRACKING_STATE_UNDEFINED = 0;
    public static final int CONTROL_OBJECT_TRACKING_STATE_IDLE = 1;
    public static final int CONTROL_OBJECT_TRACKING_STATE_OK = 2;
    public static final int CONTROL_OBJECT_TRACKING_STATE_TEMPLOST = 3;
    public static final int CONTROL_OBJECT_TRACKING_STATE_LOST = 4;

    public static final int CONTROL_MULTIVIEW_CROP_ROI_STATE_UNDEFINED = 0;
    public static final int CONTROL_MULTIVIEW_CROP_ROI_STATE_IDLE = 1;
    public static final int CONTROL_MULTIVIEW_CROP_ROI_STATE_OK = 2;
    public static final int CONTROL_MULTIVIEW_CROP_ROI_STATE_LOST = 3;

    /**
     * These shot modes start at 1, so 0 is not a valid mode. Each FRC variant is its base mode
     * plus 2: MULTI 1 becomes MULTI_FRC 3, and SINGLE 2 becomes SINGLE_FRC 4.
     */
    public static final int CONTROL_SSM_SHOT_MODE_MULTI = 1;
    public static final int CONTROL_SSM_SHOT_MODE_SINGLE = 2;
    public static final int CONTROL_SSM_SHOT_MODE_MULTI_FRC = 3;
    public static final int CONTROL_SSM_SHOT_MODE_SINGLE_FRC = 4;

    /**
     * Touch AE progress runs SEARCHING 0, DONE 1 and then BV_CHANGED 2, so a zero default reads as
     * still searching.
     */
    public static final int CONTROL_TOUCH_AE_STATE_SEARCHING = 0;
    public static final int CONTROL_TOUCH_AE_STATE_DONE = 1;
    public static final int CONTROL_TOUCH_AE_STATE_BV_CHANGED = 2;

    /**
     * OFF is 0, and two distinct on-values follow. A check for "on" should test for nonzero rather
     * than for 1, or ON_EFFECT would be missed.
     */
    public static final int CONTROL_SW_VIDEO_STABILIZATION_OFF = 0;
    public static final int CONTROL_SW_VIDEO_STABILIZATION_ON_NORMAL = 1;
    public static final int CONTROL_SW_VIDEO_STABILIZATION_ON_EFFECT = 2;

    public static final int CONTROL_LENS_SUGGESTION_NONE = 0;
    public static final int CONTROL_LENS_SUGGESTION_MACRO = 1;

    /**
     * Effects run from 0 to 10 and 7 is unassigned, so there are ten effects. A table indexed by
     * effect value still needs 11 slots.
     */
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_BOKEH_LENS = 0;
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_BOKEH_SPIN = 1;
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_BOKEH_ZOOM = 2;
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_VINTAGE_LIGHT = 3;
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_STAGE_LIGHT = 4;
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_MONO_TONE = 5;
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_COLOR_POP = 6;
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_GLITCH = 8;
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_ARTIFY_PICASSO = 9;
    public static final int CONTROL_BOKEH_SPECIAL_EFFECT_BIG_BOKEH = 10;

    /**
     * Parameter positions run 0 to 6, with WHOLE first and the six body regions after it. An array
     * addressed by these constants needs 7 entries.
     */
    public static final int CONTROL_BODY_BEAUTY_PARAMETERS_INDEX_WHOLE = 0;
    public static final int CONTROL_BODY_BEAUTY_PARAMETERS_INDEX_HEAD = 1;
    public static final int CONTROL_BODY_BEAUTY_PARAMETERS_INDEX_SHOULDER = 2;
    public static final int CONTROL_BODY_BEAUTY_PARAMETERS_INDEX_WAIST = 3;
    public static final int CONTROL_BODY_BEAUTY_PARAMETERS_INDEX_HIP = 4;
    public static final int CONTROL_BODY_BEAUTY_PARAMETERS_INDEX_LEGS = 5;
    public static final int CONTROL_BODY_BEAUTY_PARAMETERS_INDEX_LONG_LEGS = 6;

    public static final int CONTROL_MULTI_AF_MODE_OFF = 0;
    public static final int CONTROL_MULTI_AF_MODE_ON = 1;

    /**
     * The extra-info values are single bits (1, 2, 4, 8, 16) and can be OR-ed together. For
     * example, NEED_PREVIEW_TARGET | NEED_DEBLUR is 5. Test a single need with (value & flag) != 0
     * rather than with equality. NONE (0) means no bits are set.
     */
    public static final int CONTROL_DYNAMIC_SHOT_EXTRA_INFO_NONE = 0;
    public static final int CONTROL_DYNAMIC_SHOT_EXTRA_INFO_NEED_PREVIEW_TARGET = 0x1;
    public static final int CONTROL_DYNAMIC_SHOT_EXTRA_INFO_NEED_LTM = 0x1 << 1;
    public static final int CONTROL_DYNAMIC_SHOT_EXTRA_INFO_NEED_DEBLUR = 0x1 << 2;
    public static final int CONTROL_DYNAMIC_SHOT_EXTRA_INFO_NEED_AI_SR = 0x1 << 3;
    public static final int CONTROL_DYNAMIC_SHOT_EXTRA_INFO_NEED_CONT_DET = 0x1 << 4;

    /**
     * The values 1, 2 and 4 are distinct bits, so combined states stay distinguishable:
     * BACK_COVERED | FOLDED gives 5. The value 3 has no name of its own; it is BACK_COVERED |
     * FRONT_COVERED.
     */
    public static final int CONTROL_DEVICE_STATE_NONE = 0;
    public static final int CONTROL_DEVICE_STATE_BACK_COVERED = 1;
    public static final int CONTROL_DEVICE_STATE_FRONT_COVERED = 2;
    public static final int CONTROL_DEVICE_STATE_FOLDED = 4;

    /**
     * The general hints are 0 to 3. The factory hints sit apart at 100 and 101, so they cannot
     * collide with hints added after ST.
     */
    public static final int CONTROL_CAPTURE_HINT_NONE = 0;
    public static final int CONTROL_CAPTURE_HINT_BURST = 1;
    public static final int CONTROL_CAPTURE_HINT_ANIMATED_GIF = 2;
    public static final int CONTROL_CAPTURE_HINT_ST = 3;
    public static final int CONTROL_CAPTURE_HINT_FACTORY_MAIN = 100;
    public static final int CONTROL_CAPTURE_HINT_FACTORY_SECONDARY = 101;

    /**
     * The zoom lock states and triggers reuse 0 to 2 with different meanings: 1 is ACTIVE as a
     * state but START as a trigger, and 2 is LOCKED versus CANCEL. Keep the two families apart.
     */
    public static final int CONTROL_ZOOM_LOCK_STATE_INACTIVE = 0;
    public static final int CONTROL_ZOOM_LOCK_STATE_ACTIVE = 1;
    public static final int CONTROL_ZOOM_LOCK_STATE_LOCKED = 2;

    public static final int CONTROL_ZOOM_LOCK_TRIGGER_IDLE = 0;
    public static final int CONTROL_ZOOM_LOCK_TRIGGER_START = 1;
    public static final int CONTROL_ZOOM_LOCK_TRIGGER_CANCEL = 2;

    /**
     * The still capture trigger is IDLE at 0. HALT_AND_SAVE at 1 is the only action it defines.
     */
    public static final int CONTROL_STILL_CAPTURE_TRIGGER_IDLE = 0;
    public static final int CONTROL_STILL_CAPTURE_TRIGGER_HALT_AND_SAVE = 1;

    /**
     * The low power levels are bits 1, 2 and 4, not the counts 1, 2 and 3. L3 is therefore 4, and
     * a level is checked with a mask. NONE is 0.
     */
    public static final int CONTROL_SSRM_HINT_NONE = 0;
    public static final int CONTROL_SSRM_HINT_LOW_POWER_MODE_L1 = 1;
    public static final int CONTROL_SSRM_HINT_LOW_POWER_MODE_L2 = 0x1 << 1;
    public static final int CONTROL_SSRM_HINT_LOW_POWER_MODE_L3 = 0x1 << 2;

    public static final int CONTROL_REPEATING_REQUEST_HINT_NONE = 0;
    public static final int CONTROL_REPEATING_REQUEST_HINT_USING_GPU = 1;

    /**
     * Shooting modes run without gaps from NONE at 0 to 36, so the next free value is 37.
     */
    public static final int CONTROL_SHOOTING_MODE_NONE = 0;
    public static final int CONTROL_SHOOTING_MODE_AUTO = 1;
    public static final int CONTROL_SHOOTING_MODE_BEAUTY = 2;
    public static final int CONTROL_SHOOTING_MODE_VIDEO = 3;
    public static final int CONTROL_SHOOTING_MODE_PANORAMA = 4;
    public static final int CONTROL_SHOOTING_MODE_PRO = 5;
    public static final int CONTROL_SHOOTING_MODE_SELECTIVE_FOCUS = 6;
    public static final int CONTROL_SHOOTING_MODE_HDR = 7;
    public static final int CONTROL_SHOOTING_MODE_NIGHT = 8;
    public static final int CONTROL_SHOOTING_MODE_FOOD = 9;
    public static final int CONTROL_SHOOTING_MODE_DUAL_PIP = 10;
    public static final int CONTROL_SHOOTING_MODE_ANTIFOG = 11;
    public static final int CONTROL_SHOOTING_MODE_WIDE_SELFIE = 12;
    public static final int CONTROL_SHOOTING_MODE_SLOW_MOTION_VIDEO = 13;
    public static final int CONTROL_SHOOTING_MODE_INTERACTIVE = 14;
    public static final int CONTROL_SHOOTING_MODE_SPORTS = 15;
    public static final int CONTROL_SHOOTING_MODE_HYPER_MOTION_VIDEO = 16;
    public static final int CONTROL_SHOOTING_MODE_ANIMATED_GIF = 17;
    public static final int CONTROL_SHOOTING_MODE_COLOR_IRIS = 18;
    public static final int CONTROL_SHOOTING_MODE_AQUA_SCENE = 19;
    public static final int CONTROL_SHOOTING_MODE_SUPER_SLOW_MOTION_VIDEO = 20;
    public static final int CONTROL_SHOOTING_MODE_DUAL_BOKEH = 21;
    public static final int CONTROL_SHOOTING_MODE_FACE_LOCK = 22;
    public static final int CONTROL_SHOOTING_MODE_MULTI_BIOMETRIC = 23;
    public static final int CONTROL_SHOOTING_MODE_STICKER = 24;
    public static final int CONTROL_SHOOTING_MODE_SINGLE_BOKEH = 25;
    public static final int CONTROL_SHOOTING_MODE_LABS = 26;
    public static final int CONTROL_SHOOTING_MODE_REAR_CAM_SELFIE = 27;
    public static final int CONTROL_SHOOTING_MODE_BOKEH_VIDEO = 28;
    public static final int CONTROL_SHOOTING_MODE_INSTAGRAM_PHOTO = 29;
    public static final int CONTROL_SHOOTING_MODE_ILLUMINANCE = 30;
    public static final int CONTROL_SHOOTING_MODE_SUPER_NIGHT = 31;
    public static final int CONTROL_SHOOTING_MODE_MULTI_VIEW_VIDEO = 32;
    public static final int CONTROL_SHOOTING_MODE_ST_REAR = 33;
    public static final int CONTROL_SHOOTING_MODE_ST_FRONT = 34;
    public static final int CONTROL_SHOOTING_MODE_PRO_VIDEO = 35;
    public static final int CONTROL_SHOOTING_MODE_QUICK_TAKE_VIDEO = 36;

    /**
     * DUAL_BOKEH_CAPTURE and MAX_COVERAGE_HD are both 0, so a value of 0 cannot tell them apart. A
     * Java switch cannot list both as case labels, because duplicate constant labels do not
     * compile. The coverage values run 0 to 2 for HD, FHD and UHD.
     */
    public static final int CONTROL_SPECIAL_FUNCTIONS_MODE_DUAL_BOKEH_CAPTURE = 0;
    public static final int CONTROL_SPECIAL_FUNCTIONS_MODE_MAX_COVERAGE_HD = 0;
    public static final int CONTROL_SPECIAL_FUNCTIONS_MODE_MAX_COVERAGE_FHD = 1;
    public static final int CONTROL_SPECIAL_FUNCTIONS_MODE_MAX_COVERAGE_UHD = 2;


    /**
     * The light conditions sit on two bases: 16 (0x10) for the low-light group, with 17 and 18
     * after it, and 32 (0x20) for the flash group, with 33 and 34 after it. HIGH is 0. Masking
     * with 0x30 keeps only the group: 18 & 0x30 is 16, and 34 & 0x30 is 32.
     */
    public static final int CONTROL_LIGHT_CONDITION_HIGH = 0;
    public static final int CONTROL_LIGHT_CONDITION_LOW = 16;
    public static final int CONTROL_LIGHT_CONDITION_SIS_LOW = 17;
    public static final int CONTROL_LIGHT_CONDITION_LLS_LOW = 18;
    public static final int CONTROL_LIGHT_CONDITION_FLASH = 32;
    public static final int CONTROL_LIGHT_CONDITION_LLS_FLASH =33;
    public static final int CONTROL_LIGHT_CONDITION_TORCH_FLASH =34;

    /**
     * The enable modes are a plain choice of 0 to 4, with SIMPLE at 0.
     */
    public static final int CONTROL_LIGHT_CONDITION_ENABLE_MODE_SIMPLE = 0;
    public static final int CONTROL_LIGHT_CONDITION_ENABLE_MODE_FULL = 1;
    public static final int CONTROL_LIGHT_CONDITION_ENABLE_MODE_HDR_ONLY = 2;
    public static final int CONTROL_LIGHT_CONDITION_ENABLE_MODE_LLS_ONLY = 3;
    public static final int CONTROL_LIGHT_CONDITION_ENABLE_MODE_SINGLE_ONLY = 4;

    /**
     * These modes use 0 to 3 and form a separate family from the live HDR states above, where 2 is
     * unnamed and the third value is 101. A mode value must not be compared with a state constant.
     */
    public static final int CONTROL_LIVE_HDR_MODE_OFF = 0;
    public static final int CONTROL_LIVE_HDR_MODE_ON = 1;
    public static final int CONTROL_LIVE_HDR_MODE_AUTO = 2;
    public static final int CONTROL_LIVE_HDR_MODE_AUTO_3P = 3;

    /**
     * NIGHT_TIMELAPSE belongs to the same motion speed family as the 0 to 5 values declared
     * further down. Its value of 100 keeps it clear of them.
     */
    public static final int CONTROL_RECORDING_MOTION_SPEED_MODE_NIGHT_TIMELAPSE = 100;

    /**
     * MANUAL is 0, so an unset int selects manual rather than auto detection.
     */
    public static final int CONTROL_SUPER_SLOW_MOTION_MODE_MANUAL = 0;
    public static final int CONTROL_SUPER_SLOW_MOTION_MODE_AUTO_DETECT = 1;
    public static final int CONTROL_SUPER_SLOW_MOTION_MODE_PREPARE_AUTO_DETECT = 2;

    /**
     * Each WEIGHTED mode is its plain mode plus 4: CENTER goes from 0 to 4, SPOT from 1 to 5, and
     * MATRIX from 2 to 6. MANUAL, at 3, has no weighted form.
     */
    public static final int CONTROL_METERING_MODE_CENTER = 0;
    public static final int CONTROL_METERING_MODE_SPOT = 1;
    public static final int CONTROL_METERING_MODE_MATRIX = 2;
    public static final int CONTROL_METERING_MODE_MANUAL = 3;
    public static final int CONTROL_METERING_MODE_WEIGHTED_CENTER = 4;
    public static final int CONTROL_METERING_MODE_WEIGHTED_SPOT = 5;
    public static final int CONTROL_METERING_MODE_WEIGHTED_MATRIX = 6;

    public static final int CONTROL_RECORDING_EXTRA_MODE_NONE = 0;
    public static final int CONTROL_RECORDING_EXTRA_MODE_AUTO_TRACKING = 1;

    /**
     * For values 1 to 5 the named speed factor is 2 raised to the value plus 1. For example, value
     * 3 gives 2^4 = 16, the 16X mode. AUTO (0) and NIGHT_TIMELAPSE (100) do not follow this
     * formula and need their own handling.
     */
    public static final int CONTROL_RECORDING_MOTION_SPEED_MODE_AUTO = 0;
    public static final int CONTROL_RECORDING_MOTION_SPEED_MODE_4X = 1;
    public static final int CONTROL_RECORDING_MOTION_SPEED_MODE_8X = 2;
    public static final int CONTROL_RECORDING_MOTION_SPEED_MODE_16X = 3;
    public static final int CONTROL_RECORDING_MOTION_SPEED_MODE_32X = 4;
    public static final int CONTROL_RECORDING_MOTION_SPEED_MODE_64X = 5;

    public static final int CONTROL_LENS_DISTORTION_CORRECTION_MODE_OFF = 0;
    public static final int CONTROL_LENS_DISTORTION_CORRECTION_MODE_ON = 1;

    /**
     * AUTO is 0, and the two priority modes are 1 and 2. These are a single choice, not flags.
     */
    public static final int CONTROL_AE_EXTRA_MODE_AUTO = 0;
    public static final int CONTROL_AE_EXTRA_MODE_SHUTTER_PRIORITY = 1;
    public static final int CONTROL_AE_EXTRA_MODE_ISO_PRIORITY = 2;

    public static final int CONTROL_ZOOM_IN_OUT_PHOTO_OFF = 0;
    public static final int CONTROL_ZOOM_IN_OUT_PHOTO_ON = 1;

    /**
     * The flip mode is a bit set: bit 0 is horizontal, bit 1 is vertical, and HORIZONTAL_VERTICAL
     * is their OR, 3. The PHYSICAL flags use bits 2 and 3 (4 and 8), so they never overlap the
     * others. For example, HORIZONTAL | PHYSICAL_VERTICAL is 9.
     */
    public static final int SENSOR_SENSOR_FLIP_MODE_NONE = 0;
    public static final int SENSOR_SENSOR_FLIP_MODE_HORIZONTAL = 1;
    public static final int SENSOR_SENSOR_FLIP_MODE_VERTICAL =0x1 << 1;
    public static final int SENSOR_SENSOR_FLIP_MODE_HORIZONTAL_VERTICAL= (0x1 << 1) | (0x1);
    public static final int SENSOR_SENSOR_FLIP_MODE_PHYSICAL_HORIZONTAL = 0x1 << 2;
    public static final int SENSOR_SENSOR_FLIP_MODE_PHYSICAL_VERTICAL = 0x1 << 3;

    /**
     * The stream type has a single bit. FULL is 0, meaning CROP (1) is absent.
     */
    public static final int SENSOR_STREAM_TYPE_FULL = 0;
    public static final int SENSOR_STREAM_TYPE_CROP = 0x1 << 0;

    /**
     * These types are not independent flags, even though they are written with shifts. ULTRA_WIDE
     * is 3, which is WIDE (2) with bit 0 set, and TELE_2 is 5, which is TELE (4) with bit 0 set,
     * while MACRO alone is 1. A test such as (type & MACRO) != 0 would match MACRO, ULTRA_WIDE and
     * TELE_2, so compare the whole value with ==.
     */
    public static final int SENSOR_INFO_PHYSICAL_TYPE_NORMAL = 0;
    public static final int SENSOR_INFO_PHYSICAL_TYPE_MACRO = 0x1 << 0;
    public static final int SENSOR_INFO_PHYSICAL_TYPE_WIDE = 0x1 << 1;
    public static final int SENSOR_INFO_PHYSICAL_TYPE_ULTRA_WIDE = (0x1 << 1) | 0x1;
    public static final int SENSOR_INFO_PHYSICAL_TYPE_TELE = 0x1 << 2;
    public static final int SENSOR_INFO_PHYSICAL_TYPE_TELE_2 = (0x1 << 2) | 0x1;

    /**
     * OFF is 1, not 0; 0 means UNDEFINED. A zero default therefore does not switch the filter off.
     */
    public static final int DEPTH_FILTER_TYPE_UNDEFINED = 0;
    public static final int DEPTH_FILTER_TYPE_OFF = 1;
    public static final int DEPTH_FILTER_TYPE_ON_NORMAL = 2;
    public static final int DEPTH_FILTER_TYPE_ON_NEAR = 3;

    /**
     * Positions 0 to 4 each stand for one aspect ratio. 16:9 takes 0, ahead of 4:3 at 1.
     */
    public static final int LENS_INFO_HORIZONTAL_VIEW_ANGLES_RATIO_16_9 = 0;
    public static final int LENS_INFO_HORIZONTAL_VIEW_ANGLES_RATIO_4_3 = 0x01;
    public static final int LENS_INFO_HORIZONTAL_VIEW_ANGLES_RATIO_1_1 = 0x02;
    public static final int LENS_INFO_HORIZONTAL_VIEW_ANGLES_RATIO_18P5_9 = 0x03;
    public static final int LENS_INFO_HORIZONTAL_VIEW_ANGLES_RATIO_19_9 = 0x04;

    /**
     * The stabilization operation modes are a plain choice of 0 to 3, with PICTURE at 0.
     */
    public static final int LENS_OPTICAL_STABILIZATION_OPERATION_MODE_PICTURE = 0;
    public static final int LENS_OPTICAL_STABILIZATION_OPERATION_MODE_VIDEO = 1;
    public static final int LENS_OPTICAL_STABILIZATION_OPERATION_MODE_SINX = 2;
    public static final int LENS_OPTICAL_STABILIZATION_OPERATION_MODE_SINY = 3;

    /**
     * The zoom list and raw info INDEX constants are positions. The raw info MODE values 0 and 1
     * match INDEX_BPP and INDEX_PACKED numerically, so keep positions and values apart even where
     * the numbers coincide.
     */
    public static final int SCALER_AVAILABLE_DIGITAL_ZOOM_LIST_INDEX_NORMAL = 0;
    public static final int SCALER_AVAILABLE_DIGITAL_ZOOM_LIST_INDEX_VIDEO = 1;
    public static final int SCALER_AVAILABLE_DIGITAL_ZOOM_LIST_INDEX_HIGH_RESOLUTION = 2;
    public static final int SCALER_AVAILABLE_DIGITAL_ZOOM_LIST_INDEX_MULTI_VIEW = 3;
    public static final int SCALER_AVAILABLE_DIGITAL_ZOOM_LIST_INDEX_NIGHT = 4;
    public static final int SCALER_RAW_SENSOR_INFO_INDEX_BPP = 0;
    public static final int SCALER_RAW_SENSOR_INFO_INDEX_PACKED = 1;
    public static final int SCALER_RAW_SENSOR_INFO_MODE_UNPACKED =  0;
    public static final int SCALER_RAW_SENSOR_INFO_MODE_PACKED = 0x01;
    /**
     * Uses the same layout as the low two bits of the sensor flip mode: 1 is horizontal, 2 is
     * vertical and 3 is both. It has no physical bits.
     */
    public static final int SCALER_FLIP_MODE_NONE = 0;
    public static final int SCALER_FLIP_MODE_HORIZONTAL = 0x01;
    public static final int SCALER_FLIP_MODE_VERTICAL = 0x1 << 1;
    public static final int SCALER_FLIP_MODE_HORIZONTAL_VERTICAL =(0x1 << 1) | 0x1;
}
