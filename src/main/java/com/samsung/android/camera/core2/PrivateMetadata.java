/*
 * Defines the integer codes this camera layer uses as private metadata values: feature modes,
 * combinable bit flags, direction masks, and error and state codes. Constants are grouped by name
 * prefix, and the same number recurs across groups, so a value only means something together with
 * the feature it belongs to. Three nested enums wrap the labs capture, composition guide mode and
 * composition guide command values. Each enum pairs a constant with the same integer as the
 * matching int fields and exposes it through getValue.
 */
package com.samsung.android.camera.core2;

public interface PrivateMetadata {
    int SCENE_DETECTION_MODE_OFF = 0;

    /**
     * Holds the same value 1 as SCENE_DETECTION_MODE_NORMAL, so code passing either sends an
     * identical mode.
     */
    @Deprecated
    int SCENE_DETECTION_MODE_ON = 1; // Normal

    int SCENE_DETECTION_MODE_NORMAL = 1;
    int SCENE_DETECTION_MODE_LITE = 2;
    int SCENE_DETECTION_MODE_FUSION = 3;

    /**
     * Each tracking mode is a distinct bit, so modes combine with OR and are tested with AND, e.g.
     * FACE|HAND = 0x1|0x4 = 0x5. GESTURE (0x10) is listed before SEGMENT (0x08), so the
     * declaration order is not the bit order, and all eight flags together give 0xFF.
     */
    int HUMAN_TRACKING_MODE_FACE = 0x1;
    int HUMAN_TRACKING_MODE_BODY = 0x2;
    int HUMAN_TRACKING_MODE_HAND = 0x4;
    int HUMAN_TRACKING_MODE_GESTURE = 0x10;
    int HUMAN_TRACKING_MODE_SEGMENT = 0x08;
    int HUMAN_TRACKING_MODE_TRS = 0x20;
    int HUMAN_TRACKING_MODE_MOUTH = 0x40;
    int HUMAN_TRACKING_MODE_FACE2D = 0x80;

    /**
     * Zero here is the stitching error, not success, and unknown is -1, so a zero check cannot
     * mean "no error".
     */
    int PANORAMA_ERROR_UNKNOWN = -1;
    int PANORAMA_ERROR_STITCHING = 0;
    int PANORAMA_ERROR_NO_DIRECTION = 1;
    int PANORAMA_ERROR_TRACING = 2;
    int PANORAMA_ERROR_REACHED_MAX_FRAME_COUNT = 3;
    int PANORAMA_ERROR_NOT_ENOUGH_STORAGE = 4;

    int PANORAMA_DIRECTION_UNKNOWN = 0;
    /**
     * Directions are single bits, and UNKNOWN (0) is the empty mask.
     */
    int PANORAMA_DIRECTION_RIGHT = 0x01;
    int PANORAMA_DIRECTION_LEFT = 0x02;
    int PANORAMA_DIRECTION_UP = 0x04;
    int PANORAMA_DIRECTION_DOWN = 0x08;

    int QR_CODE_DETECTION_MODE_BARCODE_AND_QR = 0;
    int QR_CODE_DETECTION_MODE_BARCODE = 1;
    int QR_CODE_DETECTION_MODE_QR = 2;
    int QR_CODE_DETECTION_MODE_QR_AND_DMC = 3;

    /**
     * Every QR detection error is negative, while the detection modes above are 0 to 3, so the
     * sign separates a failure from a mode.
     */
    int QR_CODE_DETECTION_ERROR_ENGINE_FAIL = -1;
    int QR_CODE_DETECTION_ERROR_CORRECTION_FAILED = -2;
    int QR_CODE_DETECTION_ERROR_UNRECOGNIZED_MODE = -3;
    int QR_CODE_DETECTION_ERROR_UNRECOGNIZED_FORMAT = -4;
    int QR_CODE_DETECTION_ERROR_UNRECOGNIZED_VERSION = -5;
    int QR_CODE_DETECTION_ERROR_INCOMPATIBLE_IMAGE_BUFFER = -6;
    int QR_CODE_DETECTION_ERROR_INCOMPATIBLE_CANT_DECODE = -7;

    int GESTURE_MODE_THUMB_UP = 1;
    int GESTURE_MODE_VICTORY = 2;
    int GESTURE_MODE_FIST = 3;
    int GESTURE_MODE_POINTER = 4;
    int GESTURE_MODE_FINGER_HEART = 5;

    int GESTURE_DETECTION_ERROR_ENGINE_FAIL = -1;
    int GESTURE_DETECTION_ERROR_UNRECOGNIZED_MODE = -2;
    int GESTURE_DETECTION_ERROR_INCOMPATIBLE_IMAGE_BUFFER = -3;

    int FACIAL_ATTRIBUTE_ERROR_ENGINE_FAIL = -1;
    int FACIAL_ATTRIBUTE_ERROR_UNRECOGNIZED_MODE = -2;
    int FACIAL_ATTRIBUTE_ERROR_INCOMPATIBLE_IMAGE_BUFFER = -3;

    /**
     * Codes match the panorama errors up to 3, then BLURED_RESULT_IMAGE takes 4, so
     * NOT_ENOUGH_STORAGE is 5 here but 4 for panorama. The two sets cannot be swapped.
     */
    int WIDE_SELFIE_ERROR_UNKNOWN = -1;
    int WIDE_SELFIE_ERROR_STITCHING = 0;
    int WIDE_SELFIE_ERROR_NO_DIRECTION = 1;
    int WIDE_SELFIE_ERROR_TRACING = 2;
    int WIDE_SELFIE_ERROR_REACHED_MAX_FRAME_COUNT = 3;
    int WIDE_SELFIE_ERROR_BLURED_RESULT_IMAGE = 4;
    int WIDE_SELFIE_ERROR_NOT_ENOUGH_STORAGE = 5;

    int WIDE_SELFIE_DIRECTION_UNKNOWN = 0;
    int WIDE_SELFIE_DIRECTION_RIGHT = 0x01;
    int WIDE_SELFIE_DIRECTION_LEFT = 0x02;

    /**
     * NONE (0) is the only non-negative outfocus code, and every failure is negative.
     */
    int OUTFOCUS_ERR_NONE = 0;
    int OUTFOCUS_ERR_AF = -1;
    int OUTFOCUS_ERR_INF = -2;
    int OUTFOCUS_ERR_SEGMENTATION = -3;
    int OUTFOCUS_ERR_SAVE_DATA = -4;

    int INTELLIGENT_GUIDE_NONE = 0;
    int INTELLIGENT_GUIDE_DEVICE_SHAKEN = 1;
    int INTELLIGENT_GUIDE_DIRTY_LENS = 2;
    int INTELLIGENT_GUIDE_CLOSED_EYES = 3;
    int INTELLIGENT_GUIDE_BLURRED_FACE = 4;
    int INTELLIGENT_GUIDE_BACK_LIGHT = 5;

    int FILTER_MODE_NONE = 0;
    int FILTER_MODE_BASIC = 100;
    int FILTER_MODE_USER_GENERATED = 102;

    /**
     * Effect values skip 7, so they cannot be used as a dense array index.
     */
    int SINGLE_BOKEH_SPECIAL_EFFECT_BOKEH_LENS = 0;
    int SINGLE_BOKEH_SPECIAL_EFFECT_BOKEH_SPIN = 1;
    int SINGLE_BOKEH_SPECIAL_EFFECT_BOKEH_ZOOM = 2;
    int SINGLE_BOKEH_SPECIAL_EFFECT_VINTAGE_LIGHT = 3;
    int SINGLE_BOKEH_SPECIAL_EFFECT_STAGE_LIGHT = 4;
    int SINGLE_BOKEH_SPECIAL_EFFECT_MONO_TONE = 5;
    int SINGLE_BOKEH_SPECIAL_EFFECT_COLOR_POP = 6;
    int SINGLE_BOKEH_SPECIAL_EFFECT_GLITCH = 8;
    int SINGLE_BOKEH_SPECIAL_EFFECT_ARTIFY_PICASSO = 9;
    int SINGLE_BOKEH_SPECIAL_EFFECT_BIG_BOKEH = 10;

    /**
     * NO_FACE is 2 and UNKNOWN is 1, declared in that order.
     */
    int SINGLE_BOKEH_ERROR_NO_FACE = 2;
    int SINGLE_BOKEH_ERROR_UNKNOWN = 1;

    int FACE_LANDMARK_MODE_EMOJI = 0;
    int FACE_LANDMARK_MODE_DOODLE = 1;
    int FACE_LANDMARK_MODE_BEAUTY_PREV = 2;
    int FACE_LANDMARK_MODE_BEAUTY_CAPT = 3;
    int FACE_LANDMARK_MODE_FACE_CLUSTER = 4;
    int FACE_LANDMARK_MODE_STICKER = 5;
    int FACE_LANDMARK_MODE_BESTPHOTO = 6;
    int FACE_LANDMARK_MODE_FACE_CLUSTER_122PT = 7;
    int FACE_LANDMARK_MODE_BESTPHOTO_TRACKING = 8;
    int FACE_LANDMARK_MODE_FACE_CLUSTER_122PT_TRACKING = 9;

    int FACE_LANDMARK_TYPE_2D = 0;
    int FACE_LANDMARK_TYPE_3D = 1;

    int PALM_DETECTION_MODE_OFF = 0;
    int PALM_DETECTION_MODE_IDLE = 1;
    int PALM_DETECTION_MODE_ACTIVE = 2;

    int FACE_ALIGNMENT_TYPE_2D = 0;
    int FACE_ALIGNMENT_TYPE_3D = 1;

    int LABS_CAPTURE_MODE_NONE = 0;
    int LABS_CAPTURE_MODE_STAR_EFFECT = 1;
    int LABS_CAPTURE_MODE_SMART_SCAN = 2;

    /**
     * NONE is -1, so LITE is the zero value and a zero check does not mean the guide is off.
     */
    int COMPOSITION_GUIDE_MODE_NONE = -1;
    int COMPOSITION_GUIDE_MODE_LITE = 0;
    int COMPOSITION_GUIDE_MODE_NORMAL = 1;

    /**
     * Command values 1 and 2 overlap the guide mode values, so a command must not be read as a
     * mode.
     */
    int COMPOSITION_GUIDE_RESET = 1;
    int COMPOSITION_GUIDE_CHECK_STABLE_TO_RESET = 2;

    /**
     * Zero is success and errors are grouped by tens. The capture processing results (100, 101)
     * form a separate range.
     */
    int CONTROL_BOKEH_STATE_SUCCESS = 0;
    int CONTROL_BOKEH_STATE_ERROR_INVALID_DEPTH = 1;
    int CONTROL_BOKEH_STATE_ERROR_DISTANCE_TOO_FAR = 11;
    int CONTROL_BOKEH_STATE_ERROR_DISTANCE_TOO_CLOSE = 12;
    int CONTROL_BOKEH_STATE_ERROR_LENS_PARTIALLY_COVERED = 21;
    int CONTROL_BOKEH_STATE_ERROR_LOW_LIGHT_CONDITION = 31;
    int CONTROL_BOKEH_STATE_ERROR_NO_FACE_DETECTED = 41;

    int CONTROL_BOKEH_STATE_CAPTURE_PROCESSING_SUCCESS = 100;
    int CONTROL_BOKEH_STATE_CAPTURE_PROCESSING_FAIL = 101;

    enum LabsCaptureMode {
        MODE_NONE(0),
        MODE_STAR_EFFECT(1),
        MODE_SMART_SCAN(2);

        int value;

        LabsCaptureMode(int value) { this.value = value; }

        public int getValue() { return value; }
    }

    enum CompositionGuideMode {
        /**
         * MODE_NONE has ordinal 0 but value -1, so callers must use getValue rather than ordinal()
         * to get the wire value.
         */
        MODE_NONE(-1),
        MODE_LITE(0),
        MODE_NORMAL(1);

        int value;

        CompositionGuideMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    enum CompositionGuideCommand {
        /**
         * Ordinals start at 0 but values start at 1, so getValue is needed here as well.
         */
        COMMAND_RESET(1),
        COMMAND_CHECK_STABLE_TO_RESET(2);

        int value;

        CompositionGuideCommand(int value) { this.value = value; }

        public int getValue() { return value; }
    }
}
