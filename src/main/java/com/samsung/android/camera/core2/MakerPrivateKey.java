/*
 * Defines a closed set of typed keys that implement PrivateMetadata. Each key pairs a string name
 * with an ID enum constant, and that constant carries an integer code. Every key is a static final
 * instance made by the private constructor. The type parameter gives the value type each key is
 * declared with (Integer levels, Boolean flags, Long intervals, a Bitmap, arrays or Pairs), but
 * the instance does not store it. Callers read the text name through getName and the numeric code
 * through getID().getValue().
 */
package com.samsung.android.camera.core2;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Pair;

import com.samsung.android.camera.core2.container.FRFeatureDataRequest;

import java.util.Locale;
import java.util.Objects;

/**
 * The class is final and its constructor is private, so the constants below are its only
 * instances. No two of them share a name string, which lets equality among them behave as
 * identity.
 */
public final class MakerPrivateKey<T> implements PrivateMetadata {
    /* function key */
    public static final MakerPrivateKey<Integer> DEVICE_ORIENTATION =
            new MakerPrivateKey<>("device_orientation", ID.DEVICE_ORIENTATION);
    /**
     * Each key passes a free-text name and the matching ID constant. Adding a key means adding an
     * ID entry first, because naming an ID constant that does not exist fails to compile.
     */
    public static final MakerPrivateKey<LabsCaptureMode> LABS_CAPTURE_MODE =
            new MakerPrivateKey<>("labs_capture_mode", ID.LABS_CAPTURE_MODE);
    /**
     * The key is bound to code 0x03, not 0x02, because codes are not consecutive. Never derive a
     * code from a key's position in this list.
     */
    public static final MakerPrivateKey<Boolean> DISABLE_SURFACE_UPDATING =
            new MakerPrivateKey<>("disable_surface_updating", ID.DISABLE_SURFACE_UPDATING);

    /* beauty key */
    public static final MakerPrivateKey<Integer> BEAUTY_BRIGHTEN_LEVEL =
            new MakerPrivateKey<>("beauty_brighten_level", ID.BEAUTY_BRIGHTEN_LEVEL);
    public static final MakerPrivateKey<Boolean> BEAUTY_EFFECT_IGNORE =
            new MakerPrivateKey<>("beauty_effect_ignore", ID.BEAUTY_EFFECT_IGNORE);
    public static final MakerPrivateKey<Integer> BEAUTY_EYE_ENLARGE_LEVEL =
            new MakerPrivateKey<>("beauty_eye_enlarge_level", ID.BEAUTY_EYE_ENLARGE_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_FACE_COLOR_LEVEL =
            new MakerPrivateKey<>("beauty_face_color_level", ID.BEAUTY_FACE_COLOR_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_FACE_RETOUCH_LEVEL =
            new MakerPrivateKey<>("beauty_face_retouch_level", ID.BEAUTY_FACE_RETOUCH_LEVEL);
    /**
     * This key carries android.graphics.Point, an integer x/y pair. FOOD_SHOT_FOCUS_POSITION below
     * uses the float-based PointF instead.
     */
    public static final MakerPrivateKey<Point> BEAUTY_RELIGHT_DIRECTION =
            new MakerPrivateKey<>("beauty_relight_direction", ID.BEAUTY_RELIGHT_DIRECTION);
    public static final MakerPrivateKey<Integer> BEAUTY_RELIGHT_LEVEL =
            new MakerPrivateKey<>("beauty_relight_level", ID.BEAUTY_RELIGHT_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_RESHAPE_AUTO_SUPPORT =
            new MakerPrivateKey<>("beauty_reshape_auto_support", ID.BEAUTY_RESHAPE_AUTO_SUPPORT);
    public static final MakerPrivateKey<Integer> BEAUTY_RESHAPE_CHEEK_LEVEL =
            new MakerPrivateKey<>("beauty_reshape_cheek_level", ID.BEAUTY_RESHAPE_CHEEK_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_RESHAPE_CHIN_LEVEL =
            new MakerPrivateKey<>("beauty_reshape_chin_level", ID.BEAUTY_RESHAPE_CHIN_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_RESHAPE_EYE_LEVEL =
            new MakerPrivateKey<>("beauty_reshape_eye_level", ID.BEAUTY_RESHAPE_EYE_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_RESHAPE_LIP_LEVEL =
            new MakerPrivateKey<>("beauty_reshape_lip_level", ID.BEAUTY_RESHAPE_LIP_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_RESHAPE_NOSE_LEVEL =
            new MakerPrivateKey<>("beauty_reshape_nose_level", ID.BEAUTY_RESHAPE_NOSE_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_SLIM_FACE_LEVEL =
            new MakerPrivateKey<>("beauty_slim_face_level", ID.BEAUTY_SLIM_FACE_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_SMOOTHNESS_LEVEL =
            new MakerPrivateKey<>("beauty_smoothness_level", ID.BEAUTY_SMOOTHNESS_LEVEL);
    public static final MakerPrivateKey<Boolean> ENABLE_BEAUTY_BYPASS =
            new MakerPrivateKey<>("enable_beauty_bypass", ID.ENABLE_BEAUTY_BYPASS);
    public static final MakerPrivateKey<Boolean> ENABLE_BEAUTY_STR =
            new MakerPrivateKey<>("enable_beauty_str", ID.ENABLE_BEAUTY_STR);
    public static final MakerPrivateKey<Boolean> ENABLE_RELIGHT_BEAUTY =
            new MakerPrivateKey<>("enable_relight_beauty", ID.ENABLE_RELIGHT_BEAUTY);
    public static final MakerPrivateKey<Boolean> ENABLE_SMART_BEAUTY =
            new MakerPrivateKey<>("enable_smart_beauty", ID.ENABLE_SMART_BEAUTY);
    public static final MakerPrivateKey<Boolean> ENABLE_SW_FACE_DETECTION =
            new MakerPrivateKey<>("enable_sw_face_detection", ID.ENABLE_SW_FACE_DETECTION);
    public static final MakerPrivateKey<Integer> SMART_BEAUTY_LEVEL =
            new MakerPrivateKey<>("smart_beauty_level", ID.SMART_BEAUTY_LEVEL);
    public static final MakerPrivateKey<Integer> BEAUTY_SELFIE_TONE_MODE =
            new MakerPrivateKey<>("beauty_selfie_tone_mode", ID.BEAUTY_SELFIE_TONE_MODE);
    /* food shot key */
    public static final MakerPrivateKey<PointF> FOOD_SHOT_FOCUS_POSITION =
            new MakerPrivateKey<>("food_shot_focus_position", ID.FOOD_SHOT_FOCUS_POSITION);

    /* composition guide key */
    public static final MakerPrivateKey<CompositionGuideCommand> COMPOSITION_GUIDE_COMMAND =
            new MakerPrivateKey<>("composition_guide_command", ID.COMPOSITION_GUIDE_COMMAND);
    public static final MakerPrivateKey<CompositionGuideMode> COMPOSITION_GUIDE_MODE =
            new MakerPrivateKey<>("composition_guide_mode", ID.COMPOSITION_GUIDE_MODE);

    /* special effect key */
    public static final MakerPrivateKey<Pair<Integer, Integer>> SINGLE_BOKEH_SPECIAL_EFFECT_INFO =
            new MakerPrivateKey<>("single_bokeh_special_effect_info", ID.SINGLE_BOKEH_SPECIAL_EFFECT_INFO);

    /* function add key */
    public static final MakerPrivateKey<Boolean> ENABLE_SLOWMOTION_EVENT_DETECT =
            new MakerPrivateKey<>("enable_slowmotion_detect", ID.ENABLE_SLOWMOTION_EVENT_DETECT);
    /**
     * This name string contains a space and leaves out "event", and the enable key above is named
     * "enable_slowmotion_detect". Names are not generated from field names, so refer to keys by
     * constant rather than rebuilding the string.
     */
    public static final MakerPrivateKey<Boolean> SLOWMOTION_EVENT_DETECT_MODE =
            new MakerPrivateKey<>("slowmotion_detect mode", ID.SLOWMOTION_EVENT_DETECT_MODE);
    public static final MakerPrivateKey<Boolean> ENABLE_FACE_ALIGNMENT =
            new MakerPrivateKey<>("enable_face_alignment", ID.ENABLE_FACE_ALIGNMENT);
    public static final MakerPrivateKey<Boolean> ENABLE_FACE_SHAPE_CORRECTION =
            new MakerPrivateKey<>("enable_face_shape_correction", ID.ENABLE_FACE_SHAPE_CORRECTION);
    public static final MakerPrivateKey<Integer> FACE_ALIGNMENT_TYPE =
            new MakerPrivateKey<>("face_alignment_type", ID.FACE_ALIGNMENT_TYPE);
    public static final MakerPrivateKey<Boolean> ENABLE_FLIP_STITCHING =
            new MakerPrivateKey<>("enable_flip_stitching", ID.ENABLE_FLIP_STITCHING);
    public static final MakerPrivateKey<Boolean> ENABLE_MOTION_STITCHING =
            new MakerPrivateKey<>("enable_motion_stitching", ID.ENABLE_MOTION_STITCHING);
    public static final MakerPrivateKey<Boolean> ENABLE_INTELLIGENT_GUIDE =
            new MakerPrivateKey<>("enable_intelligent_guide", ID.ENABLE_INTELLIGENT_GUIDE);
    public static final MakerPrivateKey<Boolean> ENABLE_PALM_DETECTION =
            new MakerPrivateKey<>("enable_palm_detection", ID.ENABLE_PALM_DETECTION);
    public static final MakerPrivateKey<Long> PALM_DETECTION_INTERVAL =
            new MakerPrivateKey<>("palm_detection_interval", ID.PALM_DETECTION_INTERVAL);
    public static final MakerPrivateKey<Integer> PALM_DETECTION_MODE =
            new MakerPrivateKey<>("palm_detection_mode", ID.PALM_DETECTION_MODE);
    public static final MakerPrivateKey<Boolean> ENABLE_FACIAL_ATTRIBUTE =
            new MakerPrivateKey<>("enable_facial_attribute", ID.ENABLE_FACIAL_ATTRIBUTE);
    public static final MakerPrivateKey<Boolean> FACIAL_ATTRIBUTE_EXPRESSION_MODE =
            new MakerPrivateKey<>("facial_attribute_expression_mode", ID.FACIAL_ATTRIBUTE_EXPRESSION_MODE);
    public static final MakerPrivateKey<Long> FACIAL_ATTRIBUTE_INTERVAL =
            new MakerPrivateKey<>("facial_attribute_interval", ID.FACIAL_ATTRIBUTE_INTERVAL);
    public static final MakerPrivateKey<Boolean> ENABLE_GESTURE_DETECTION =
            new MakerPrivateKey<>("enable_gesture_detection", ID.ENABLE_GESTURE_DETECTION);
    public static final MakerPrivateKey<Long> GESTURE_DETECTION_INTERVAL =
            new MakerPrivateKey<>("gesture_detection_interval", ID.GESTURE_DETECTION_INTERVAL);
    /**
     * This key is declared in the gesture group, but its code is 0x105, next to
     * ENABLE_HAND_GESTURE_DETECTION near the end of ID. Key declaration order does not follow code
     * order.
     */
    public static final MakerPrivateKey<Long> HAND_GESTURE_DETECTION_INTERVAL =
            new MakerPrivateKey<>("hand_gesture_detection_interval", ID.HAND_GESTURE_DETECTION_INTERVAL);
    public static final MakerPrivateKey<Integer> GESTURE_DETECTION_MODE =
            new MakerPrivateKey<>("gesture_detection_mode", ID.GESTURE_DETECTION_MODE);
    public static final MakerPrivateKey<Boolean> ENABLE_HUMAN_TRACKING =
            new MakerPrivateKey<>("enable_human_tracking", ID.ENABLE_HUMAN_TRACKING);
    public static final MakerPrivateKey<Integer> HUMAN_TRACKING_MODE =
            new MakerPrivateKey<>("human_tracking_mode", ID.HUMAN_TRACKING_MODE);
    public static final MakerPrivateKey<Boolean> ENABLE_QR_CODE_DETECTION =
            new MakerPrivateKey<>("enable_qr_code_detection", ID.ENABLE_QR_CODE_DETECTION);
    public static final MakerPrivateKey<Long> QR_CODE_DETECTION_INTERVAL =
            new MakerPrivateKey<>("qr_code_detection_interval", ID.QR_CODE_DETECTION_INTERVAL);
    public static final MakerPrivateKey<Integer> QR_CODE_DETECTION_MODE =
            new MakerPrivateKey<>("qr_code_detection_mode", ID.QR_CODE_DETECTION_MODE);
    public static final MakerPrivateKey<Integer> SCENE_DETECTION_MODE =
            new MakerPrivateKey<>("scene_detection_mode", ID.SCENE_DETECTION_MODE);
    /**
     * This is the only key here whose value type is int[]. SMART_SCAN_CORNER below is the only one
     * with float[].
     */
    public static final MakerPrivateKey<int[]> SUPPORTED_SCENE_MODE =
            new MakerPrivateKey<>("supported_scene_mode", ID.SUPPORTED_SCENE_MODE);
    public static final MakerPrivateKey<Boolean> SET_SENSOR_LANDSCAPE =
            new MakerPrivateKey<>("set_sensor_landscape", ID.SET_SENSOR_LANDSCAPE);
    /**
     * The name string starts with "set_" although the field name does not. Lookups by text must
     * use "set_smart_scan_corner".
     */
    public static final MakerPrivateKey<float[]> SMART_SCAN_CORNER =
            new MakerPrivateKey<>("set_smart_scan_corner", ID.SMART_SCAN_CORNER);
    public static final MakerPrivateKey<Long> SMART_SCAN_INTERVAL =
            new MakerPrivateKey<>("smart_scan_interval", ID.SMART_SCAN_INTERVAL);
    /**
     * The name strings for the watermark keys spell "water_mark" with an underscore, while the
     * field and ID names use WATERMARK.
     */
    public static final MakerPrivateKey<Boolean> ENABLE_WATERMARK =
            new MakerPrivateKey<>("enable_water_mark", ID.ENABLE_WATERMARK);
    public static final MakerPrivateKey<Bitmap> WATERMARK_IMAGE =
            new MakerPrivateKey<>("water_mark_image", ID.WATERMARK_IMAGE);
    public static final MakerPrivateKey<Point> WATERMARK_PADDING_POSITION =
            new MakerPrivateKey<>("water_mark_padding_position", ID.WATERMARK_PADDING_POSITION);
    public static final MakerPrivateKey<Float> PANORAMA_HORIZONTAL_VIEW_ANGLE_FACTOR =
            new MakerPrivateKey<>("panorama_horizontal_view_angle_factor", ID.PANORAMA_HORIZONTAL_VIEW_ANGLE_FACTOR);
    public static final MakerPrivateKey<Float> PANORAMA_VERTICAL_VIEW_ANGLE_FACTOR =
            new MakerPrivateKey<>("panorama_vertical_view_angle_factor", ID.PANORAMA_VERTICAL_VIEW_ANGLE_FACTOR);
    public static final MakerPrivateKey<Long> LOCATION_CITY =
            new MakerPrivateKey<>("location_city", ID.LOCATION_CITY);
    public static final MakerPrivateKey<Integer> LOCATION_WEATHER =
            new MakerPrivateKey<>("location_weather", ID.LOCATION_WEATHER);
    public static final MakerPrivateKey<Boolean> ENABLE_FACE_LANDMARK =
            new MakerPrivateKey<>("enable_face_landmark", ID.ENABLE_FACE_LANDMARK);
    public static final MakerPrivateKey<Integer> FACE_LANDMARK_TYPE =
            new MakerPrivateKey<>("face_landmark_type", ID.FACE_LANDMARK_TYPE);
    public static final MakerPrivateKey<Integer> FACE_LANDMARK_MODE =
            new MakerPrivateKey<>("face_landmark_mode", ID.FACE_LANDMARK_MODE);
    public static final MakerPrivateKey<Boolean> ENABLE_MOTION_PHOTO_PPP =
            new MakerPrivateKey<>("enable_motion_photo_ppp", ID.ENABLE_MOTION_PHOTO_PPP);
    public static final MakerPrivateKey<Boolean> ENABLE_HAND_GESTURE_DETECTION =
            new MakerPrivateKey<>("enable_hand_gesture_detection", ID.ENABLE_HAND_GESTURE_DETECTION);
    public static final MakerPrivateKey<Boolean> ENABLE_DISTANCE_MEASURE =
            new MakerPrivateKey<>("enable_distance_measure", ID.ENABLE_DISTANCE_MEASURE);
    public static final MakerPrivateKey<Long> DISTANCE_MEASURE_INTERVAL =
            new MakerPrivateKey<>("distance_measure_interval", ID.DISTANCE_MEASURE_INTERVAL);
    public static final MakerPrivateKey<Boolean> ENABLE_FACE_RECOGNITION =
            new MakerPrivateKey<>("enable_face_recognition", ID.ENABLE_FACE_RECOGNITION);
    /**
     * The value type FRFeatureDataRequest comes from the container package imported above. It is
     * the only key typed with a class from that package.
     */
    public static final MakerPrivateKey<FRFeatureDataRequest> REQUEST_FR_FEATURE_DATA =
            new MakerPrivateKey<>("request_fr_feature_data", ID.REQUEST_FR_FEATURE_DATA);
    /**
     * The value is a Pair of two Strings. SINGLE_BOKEH_SPECIAL_EFFECT_INFO uses a Pair of two
     * Integers.
     */
    public static final MakerPrivateKey<Pair<String, String>> FILTER_ID =
            new MakerPrivateKey<>("filter_id", ID.FILTER_ID);
    public static final MakerPrivateKey<Integer> FILTER_INTENSITY =
            new MakerPrivateKey<>("filter_intensity", ID.FILTER_INTENSITY);
    public static final MakerPrivateKey<Integer> FILTER_MODE =
            new MakerPrivateKey<>("filter_mode", ID.FILTER_MODE);
    /**
     * This text name is compared in equals and printed by toString.
     */
    private final String mKeyName;
    /**
     * This ID supplies the numeric code through getValue. equals compares it as well.
     */
    private final ID mKeyID;

    /**
     * The name and ID are stored exactly as given, without a null check. Every call in this class
     * passes a non-null literal and an enum constant.
     */
    private MakerPrivateKey(String keyName, ID id) {
        mKeyName = keyName;
        mKeyID = id;
    }

    @Override
    public boolean equals(Object obj) {
        // The first test is Object identity, so a key is equal to itself without reaching the
        // field checks. Otherwise the other object must be a MakerPrivateKey with the same name
        // and the same ID. Objects.equals compares them and treats two nulls as equal. T is not
        // compared because it is not stored. Example: DEVICE_ORIENTATION against LABS_CAPTURE_MODE
        // passes instanceof, but "device_orientation" differs from "labs_capture_mode", so the
        // result is false.
        return super.equals(obj) || (obj instanceof MakerPrivateKey &&
                Objects.equals(((MakerPrivateKey<?>) obj).mKeyName, mKeyName) &&
                Objects.equals(((MakerPrivateKey<?>) obj).mKeyID, mKeyID));
    }

    /**
     * Returns the ID given at construction. Call getValue on it for the integer code.
     */
    public ID getID() {
        return mKeyID;
    }

    /**
     * Returns the free-text name. It does not always match the field name, as the slow-motion and
     * watermark keys show.
     */
    public String getName() {
        return mKeyName;
    }

    @Override
    public int hashCode() {
        // This is the identity hash from Object. Every constant has a distinct name, so two
        // constants that are equal here are the same instance and get the same hash.
        return super.hashCode();
    }

    @Override
    public String toString() {
        // Produces, for example, "MakerPrivateKey(device_orientation)", which holds the simple
        // class name and the text name but not the ID. The fixed Locale.UK keeps the formatting
        // independent of the device's default locale.
        return String.format(Locale.UK, "%s(%s)", getClass().getSimpleName(), mKeyName);
    }

    /**
     * Maps each setting to an integer code. Ordinal and code differ: DISABLE_SURFACE_UPDATING has
     * ordinal 2 but code 3. Use getValue, never ordinal(), to get the code. Some entries here have
     * no matching key in the class above.
     */
    public enum ID {
        DEVICE_ORIENTATION(0x00),
        LABS_CAPTURE_MODE(0x01),
        DISABLE_SURFACE_UPDATING(0x03),

        /**
         * The beauty codes run without gaps from 0x0A to 0x1F, which is 10 through 31 in decimal.
         */
        BEAUTY_BRIGHTEN_LEVEL(0x0A),
        BEAUTY_EFFECT_IGNORE(0x0B),
        BEAUTY_EYE_ENLARGE_LEVEL(0x0C),
        BEAUTY_FACE_COLOR_LEVEL(0x0D),
        BEAUTY_FACE_RETOUCH_LEVEL(0x0E),
        BEAUTY_RELIGHT_DIRECTION(0x0F),
        BEAUTY_RELIGHT_LEVEL(0x10),
        BEAUTY_RESHAPE_AUTO_SUPPORT(0x11),
        BEAUTY_RESHAPE_CHEEK_LEVEL(0x12),
        BEAUTY_RESHAPE_CHIN_LEVEL(0x13),
        BEAUTY_RESHAPE_EYE_LEVEL(0x14),
        BEAUTY_RESHAPE_LIP_LEVEL(0x15),
        BEAUTY_RESHAPE_NOSE_LEVEL(0x16),
        BEAUTY_SLIM_FACE_LEVEL(0x17),
        BEAUTY_SMOOTHNESS_LEVEL(0x18),
        ENABLE_BEAUTY_BYPASS(0x19),
        ENABLE_BEAUTY_STR(0x1A),
        ENABLE_RELIGHT_BEAUTY(0x1B),
        ENABLE_SMART_BEAUTY(0x1C),
        ENABLE_SW_FACE_DETECTION(0x1D),
        SMART_BEAUTY_LEVEL(0x1E),
        BEAUTY_SELFIE_TONE_MODE(0x1F),

        /**
         * Most groups start at a multiple of ten in decimal: 0x28 = 40, 0x32 = 50, 0x3C = 60, 0x46
         * = 70. Numbers inside a group step by one, for example 0x32 then 0x33.
         */
        FOOD_SHOT_FOCUS_POSITION(0x28),

        COMPOSITION_GUIDE_COMMAND(0x32),
        COMPOSITION_GUIDE_MODE(0x33),

        /**
         * These two codes sit in their own group of two at 60 and 61.
         */
        DUAL_BOKEH_SPECIAL_EFFECT_INFO(0x3C),
        DUAL_BOKEH_SPECIAL_EFFECT_TYPE(0x3D),

        ENABLE_SLOWMOTION_EVENT_DETECT(0x46),
        SLOWMOTION_EVENT_DETECT_MODE(0x47),
        ENABLE_FACE_ALIGNMENT(0x50),
        ENABLE_FACE_SHAPE_CORRECTION(0x51),
        FACE_ALIGNMENT_TYPE(0x52),
        ENABLE_FLIP_STITCHING(0x5A),
        ENABLE_MOTION_STITCHING(0x5B),
        ENABLE_INTELLIGENT_GUIDE(0x64),
        ENABLE_PALM_DETECTION(0x6E),
        PALM_DETECTION_INTERVAL(0x6F),
        PALM_DETECTION_MODE(0x70),
        ENABLE_FACIAL_ATTRIBUTE(0x78),
        FACIAL_ATTRIBUTE_EXPRESSION_MODE(0x79),
        FACIAL_ATTRIBUTE_INTERVAL(0x7A),
        ENABLE_GESTURE_DETECTION(0x82),
        GESTURE_DETECTION_INTERVAL(0x83),
        GESTURE_DETECTION_MODE(0x84),
        ENABLE_HUMAN_TRACKING(0x8C),
        HUMAN_TRACKING_MODE(0x8D),
        ENABLE_QR_CODE_DETECTION(0x96),
        QR_CODE_DETECTION_INTERVAL(0x97),
        QR_CODE_DETECTION_MODE(0x98),
        SCENE_DETECTION_MODE(0xA0),
        SUPPORTED_SCENE_MODE(0xA1),
        SET_SENSOR_LANDSCAPE(0xAA),
        /**
         * SINGLE_BOKEH_SPECIAL_EFFECT_INFO takes 0xAB, directly after SET_SENSOR_LANDSCAPE's 0xAA.
         * It is not placed beside the DUAL_BOKEH entries at 0x3C.
         */
        SINGLE_BOKEH_SPECIAL_EFFECT_INFO(0xAB),
        SMART_SCAN_CORNER(0xB4),
        SMART_SCAN_INTERVAL(0xB5),
        ENABLE_WATERMARK(0xBE),
        WATERMARK_IMAGE(0xBF),
        WATERMARK_PADDING_POSITION(0xC0),
        PANORAMA_HORIZONTAL_VIEW_ANGLE_FACTOR(0xC8),
        PANORAMA_VERTICAL_VIEW_ANGLE_FACTOR(0xC9),
        LOCATION_CITY(0xD2),
        LOCATION_WEATHER(0xD3),
        ANTI_FOG_STRENGTH(0xDC),
        SMART_FILTER_PROCESS_INTERVAL(0xE6),
        ENABLE_FACE_LANDMARK(0xF0),
        FACE_LANDMARK_TYPE(0xF1),
        FACE_LANDMARK_MODE(0xF2),
        ENABLE_MOTION_PHOTO_PPP(0xFA),
        /**
         * From here the codes exceed 0xFF: 0x104 = 260. They therefore need more than eight bits.
         */
        ENABLE_HAND_GESTURE_DETECTION(0x104),
        HAND_GESTURE_DETECTION_INTERVAL(0x105),
        ENABLE_DISTANCE_MEASURE(0x10E),
        DISTANCE_MEASURE_INTERVAL(0x10F),
        ENABLE_FACE_RECOGNITION(0x118),
        REQUEST_FR_FEATURE_DATA(0x119),
        FILTER_ID(0x122),
        FILTER_INTENSITY(0x123),
        /**
         * FILTER_MODE has the highest code, 0x124 = 292. Codes rise strictly through the whole
         * list, so each code is unique.
         */
        FILTER_MODE(0x124);

        /**
         * Holds the code written in the constant's declaration. It is set once, by the
         * constructor.
         */
        int value;

        ID(int value) {
            this.value = value;
        }

        /**
         * Returns the declared code, for example 0x0A (10) for BEAUTY_BRIGHTEN_LEVEL.
         */
        public int getValue() {
            return value;
        }
    }
}
