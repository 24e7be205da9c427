/*
 * Builds a DngMetadata record for one RAW capture by combining per-frame values from a
 * TotalCaptureResult with static sensor data held in a CamCapability.
 * getDngMetadataFromCaptureResult first sets the image and crop size from the picture size. It
 * then runs every executor in SET_DNG_METADATA_EXECUTOR_MAP against the same DngMetadata instance,
 * and each executor fills its own fields. Any executor that returns false aborts the whole build
 * with null, so a single missing required value yields no metadata at all. Rational camera values
 * are flattened into int arrays of numerator, denominator pairs, and the noise profile is reduced
 * from four CFA channels to three color planes.
 */
package com.samsung.android.camera.core2.util;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.location.Location;
import android.os.SystemClock;
import android.util.Pair;
import android.util.Rational;
import android.util.Size;
import android.util.SparseIntArray;

import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Every member is static, and the only shared state is the lookup tables built once at class
 * initialization and only read afterwards.
 */
public class DngUtils {

    private static final CLog.Tag TAG = new CLog.Tag(DngUtils.class.getSimpleName());

    /**
     * Length of the int array for one 3x3 rational matrix: 9 elements, each stored as a numerator
     * and a denominator, so 9 × 2 = 18.
     */
    private static final int COLOR_SPACE_SIZE = 18;

    /**
     * Maps a JPEG rotation in degrees to the orientation code written into the DNG and is filled
     * by the static block. Keys other than 0, 90, 180 and 270 read back as 0, the SparseIntArray
     * default.
     */
    private static final SparseIntArray DNG_ORIENTATION = new SparseIntArray();

    /**
     * One metadata step reads from the capture result or the capability, writes into the shared
     * DngMetadata, and returns false only when a value it requires is unavailable, so the caller
     * can abandon the build.
     */
    @FunctionalInterface
    private interface SetDngMetadataExecutor {
        boolean execute(TotalCaptureResult result, CamCapability capability, DngMetadata inoutDngMetadata);
    }

    /**
     * Holds one executor per DNG field group. A HashMap does not keep insertion order, so the
     * steps run in an unspecified order; none of them reads a field another writes, which keeps
     * the result independent of that order. The keys are only labels: the shown code iterates the
     * map and never looks a key up.
     */
    private static final Map<String, SetDngMetadataExecutor> SET_DNG_METADATA_EXECUTOR_MAP = new HashMap<String, SetDngMetadataExecutor>() {
        {
            put("orientation", (result, capability, outDngMetadata) -> setJpegOrientation(result, outDngMetadata));
            put("captureTime", (result, capability, outDngMetadata) -> setCaptureTime(result, outDngMetadata));
            put("blackLevel", (result, capability, outDngMetadata) -> setBlackLevelRepeat(capability, outDngMetadata));
            put("whiteLevel", (result, capability, outDngMetadata) -> setWhiteLevel(capability, outDngMetadata));
            put("colorMatrix", (result, capability, outDngMetadata) -> setColorMatrix(capability, outDngMetadata));
            put("colorCalibration", (result, capability, outDngMetadata) -> setColorCalibration(capability, outDngMetadata));
            put("neutralColorPoint", (result, capability, outDngMetadata) -> setNeutralColorPoint(result, outDngMetadata));
            put("illuminati", (result, capability, outDngMetadata) -> setIlluminati(capability, outDngMetadata));
            put("forwardTransform", (result, capability, outDngMetadata) -> setForwardTransform(capability, outDngMetadata));
            put("noiseProfile", (result, capability, outDngMetadata) -> setNoiseProfile(result, capability, outDngMetadata));
            put("exposureTime", (result, capability, outDngMetadata) -> setExposureTime(result, outDngMetadata));
            put("colorFilterArrangement", (result, capability, outDngMetadata) -> setColorFilterArrangement(capability, outDngMetadata));
            put("fNumber", (result, capability, outDngMetadata) -> setFnumber(result, outDngMetadata));
            put("iso", (result, capability, outDngMetadata) -> setSensorSensitivity(result, outDngMetadata));
            put("focalLength", (result, capability, outDngMetadata) -> setFocalLength(result, outDngMetadata));
            // This step is optional and always succeeds, so a capture without a GPS location still
            // produces metadata.
            put("latitude", (result, capability, outDngMetadata) -> setLatitude(result, outDngMetadata));
        }
    };

    /**
     * Returns a fully populated DngMetadata, or null as soon as any executor reports a missing
     * value, in which case the partially filled object is discarded. pictureSize must not be null,
     * and the crop region always covers the whole picture; for example, 4000x3000 gives crop_size
     * {4000, 3000}.
     */
    public static DngMetadata getDngMetadataFromCaptureResult(TotalCaptureResult result, CamCapability capability,
                                                              Size pictureSize) {
        CLog.d(TAG, "getDngMetadataFromCaptureResult");
        DngMetadata out_dng_metadata = new DngMetadata();

        out_dng_metadata.image_width = pictureSize.getWidth();
        out_dng_metadata.image_height = pictureSize.getHeight();
        out_dng_metadata.crop_size =  new int[]{pictureSize.getWidth(), pictureSize.getHeight()};

        // Stops at the first failure, so which error gets logged depends on the map's iteration
        // order.
        for (Map.Entry<String, SetDngMetadataExecutor> entry : SET_DNG_METADATA_EXECUTOR_MAP.entrySet()) {
            boolean result_get_dng_metadata = entry.getValue().execute(result, capability, out_dng_metadata);
            if (!result_get_dng_metadata) {
                return null;
            }
        }
        return out_dng_metadata;
    }

    /**
     * Translates JPEG_ORIENTATION degrees into the orientation code, so 90 becomes 6. A missing
     * key writes 0 instead of the field's starting value of 1, and an angle not in the table also
     * yields 0. This step never fails.
     */
    private static boolean setJpegOrientation(TotalCaptureResult result, DngMetadata out_dng_metadata) {
        Integer orientation = SemCaptureResult.get(result,CaptureResult.JPEG_ORIENTATION);
        if (orientation != null) {
            out_dng_metadata.orientation = DNG_ORIENTATION.get(orientation);
        } else {
            out_dng_metadata.orientation = 0;
        }
        return true;
    }

    /**
     * Converts SENSOR_TIMESTAMP into a local wall-clock string and fails only when the timestamp
     * is missing. The timestamp is treated as nanoseconds since boot. Adding the wall-clock time
     * of boot, computed as the current time minus elapsedRealtime, turns it into an epoch time.
     */
    private static boolean setCaptureTime(TotalCaptureResult result, DngMetadata out_dng_metadata) {
        Long capture_time = result.get(CaptureResult.SENSOR_TIMESTAMP);
        if (capture_time != null) {
            long booting_time = System.currentTimeMillis() - SystemClock.elapsedRealtime();

            // The colon-separated pattern matches the EXIF date format. "HH" is the hour from 0 to
            // 23, so midnight prints as 00. The UK locale keeps the digits ASCII.
            DateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.UK);
            // Dividing by 1,000,000 turns nanoseconds into milliseconds, so a timestamp of
            // 5,000,000,000 ns is 5,000 ms after boot. Integer division drops the sub-millisecond
            // part, which the whole-second format would not show anyway.
            Date date = new Date((capture_time / 1000000) + booting_time);
            out_dng_metadata.date_time = formatter.format(date);
        } else {
            CLog.e(TAG, "SENSOR_TIMESTAMP is null");
            return false;
        }

        return true;
    }

    /**
     * Copies the four black-level offsets of the 2x2 CFA cell into a fresh 4-int array, in the
     * order BlackLevelPattern.copyTo writes them.
     */
    private static boolean setBlackLevelRepeat(CamCapability camera_capability, DngMetadata out_dng_metadata) {
        BlackLevelPattern black_level_repeat = camera_capability.getBlackLevelPattern();
        if (black_level_repeat != null) {
            out_dng_metadata.black_level_repeat = new int[4];
            black_level_repeat.copyTo(out_dng_metadata.black_level_repeat, 0);
        } else {
            CLog.e(TAG, "SENSOR_BLACK_LEVEL_PATTERN is null");
            return false;
        }

        return true;
    }

    /**
     * Stores the sensor's maximum raw value. Without it the field would stay at Integer.MIN_VALUE,
     * so the step fails instead.
     */
    private static boolean setWhiteLevel(CamCapability camera_capability, DngMetadata out_dng_metadata) {
        Integer white_level = camera_capability.getWhiteLevel();
        if (white_level != null) {
            out_dng_metadata.white_level = white_level;
        } else {
            CLog.e(TAG, "SENSOR_INFO_WHITE_LEVEL is null");
            return false;
        }

        return true;
    }

    /**
     * Fills both color matrices, and both are required. A missing first matrix returns before the
     * second one is read.
     */
    private static boolean setColorMatrix(CamCapability camera_capability, DngMetadata out_dng_metadata) {
        ColorSpaceTransform color_matrix1 = camera_capability.getColorTransform1();
        if (color_matrix1 != null) {
            //2 integers represent 1 element : numerator, denominator
            out_dng_metadata.color_matrix1 = new int[COLOR_SPACE_SIZE];
            color_matrix1.copyElements(out_dng_metadata.color_matrix1,0);
        } else {
            CLog.e(TAG, "SENSOR_COLOR_TRANSFORM1 is null");
            return false;
        }

        ColorSpaceTransform color_matrix2 = camera_capability.getColorTransform2();
        if (color_matrix2 != null) {
            //2 integers represent 1 element : numerator, denominator
            out_dng_metadata.color_matrix2 = new int[COLOR_SPACE_SIZE];
            color_matrix2.copyElements(out_dng_metadata.color_matrix2, 0);
        } else {
            CLog.e(TAG, "SENSOR_COLOR_TRANSFORM2 is null");
            return false;
        }

        return true;
    }

    /**
     * Follows the same pattern as setColorMatrix, for the two calibration transforms.
     */
    private static boolean setColorCalibration(CamCapability camera_capability, DngMetadata out_dng_metadata) {
        ColorSpaceTransform calibration_matrix1 = camera_capability.getCalibrationTransform1();
        if (calibration_matrix1 != null) {
            //2 integers represent 1 element : numerator, denominator
            out_dng_metadata.camera_calibration1 = new int[COLOR_SPACE_SIZE];
            calibration_matrix1.copyElements(out_dng_metadata.camera_calibration1,0);
        } else {
            CLog.e(TAG, "SENSOR_CALIBRATION_TRANSFORM1 is null");
            return false;
        }

        ColorSpaceTransform calibration_matrix2 = camera_capability.getCalibrationTransform2();
        if (calibration_matrix2 != null) {
            //2 integers represent 1 element : numerator, denominator
            out_dng_metadata.camera_calibration2 = new int[COLOR_SPACE_SIZE];
            calibration_matrix2.copyElements(out_dng_metadata.camera_calibration2, 0);
        } else {
            CLog.e(TAG, "SENSOR_CALIBRATION_TRANSFORM2 is null");
            return false;
        }

        return true;
    }

    /**
     * Flattens the as-shot neutral point into numerator, denominator pairs; for example, the
     * rationals 1/2, 1/1, 2/3 become {1, 2, 1, 1, 2, 3}. The array length follows the result's
     * length, not a fixed size.
     */
    private static boolean setNeutralColorPoint(TotalCaptureResult result, DngMetadata out_dng_metadata) {
        Rational[] as_shot_neutral = result.get(CaptureResult.SENSOR_NEUTRAL_COLOR_POINT);
        if (as_shot_neutral != null) {
            //2 integers represent 1 element : numerator, denominator of as_shot_neutral
            out_dng_metadata.as_shot_neutral = new int[as_shot_neutral.length * 2];

            for (int i = 0; i < as_shot_neutral.length; i++) {
                out_dng_metadata.as_shot_neutral[i * 2] = as_shot_neutral[i].getNumerator();
                out_dng_metadata.as_shot_neutral[i * 2 + 1] = as_shot_neutral[i].getDenominator();
            }
        } else {
            CLog.e(TAG, "SENSOR_NEUTRAL_COLOR_POINT is null");
            return false;
        }

        return true;
    }

    /**
     * Copies the two reference illuminant codes, and both must be present. The second one arrives
     * as a Byte and is widened to int.
     */
    private static boolean setIlluminati(CamCapability camera_capability, DngMetadata out_dng_metadata) {
        Integer calinert1 = camera_capability.getReferenceIlluminant1();
        if (calinert1 != null) {
            out_dng_metadata.calibration_illuminant1 = calinert1;
        } else {
            CLog.e(TAG, "SENSOR_REFERENCE_ILLUMINANT1 is null");
            return false;
        }

        Byte calinert2 = camera_capability.getReferenceIlluminant2();
        if (calinert2 != null) {
            out_dng_metadata.calibration_illuminant2 = calinert2;
        } else {
            CLog.e(TAG, "SENSOR_REFERENCE_ILLUMINANT2 is null");
            return false;
        }

        return true;
    }

    /**
     * Follows the same pattern as setColorMatrix, for the two forward matrices.
     */
    private static boolean setForwardTransform(CamCapability camera_capability, DngMetadata out_dng_metadata) {
        ColorSpaceTransform forwardmatrix1 = camera_capability.getForwardMatrix1();
        if (forwardmatrix1 != null) {
            //2 integers represent 1 element : numerator, denominator
            out_dng_metadata.forward_matrix1 = new int[COLOR_SPACE_SIZE];
            forwardmatrix1.copyElements(out_dng_metadata.forward_matrix1, 0);
        } else {
            CLog.e(TAG, "SENSOR_FORWARD_MATRIX1 is null");
            return false;
        }

        ColorSpaceTransform forwardmatrix2 = camera_capability.getForwardMatrix2();
        if (forwardmatrix2 != null) {
            //2 integers represent 1 element : numerator, denominator
            out_dng_metadata.forward_matrix2 = new int[COLOR_SPACE_SIZE];
            forwardmatrix2.copyElements(out_dng_metadata.forward_matrix2, 0);
        } else {
            CLog.e(TAG, "SENSOR_FORWARD_MATRIX2 is null");
            return false;
        }

        return true;
    }

    /**
     * Needs both the per-channel noise profile from the result and the CFA layout from the
     * capability. The layout tells which of the four raw channels belong to red, green and blue.
     * generateNoiseProfile then keeps one (S, O) pair per color, giving six doubles laid out as
     * S_red, O_red, S_green, O_green, S_blue, O_blue. A layout that convertCFA cannot map, such as
     * RGB, fails the step.
     */
    private static boolean setNoiseProfile(TotalCaptureResult result, CamCapability camera_capability,
                                           DngMetadata out_dng_metadata) {
        Pair<Double, Double>[] noise_profile = result.get(CaptureResult.SENSOR_NOISE_PROFILE);
        Integer cfa = camera_capability.getColorFilterArrangement();
        if (noise_profile != null && cfa != null) {
            // There are three output colors and four input channels, one per position of the 2x2
            // Bayer cell.
            int numPlaneColors = 3;
            int numChannels = 4;

            //2 coefficients (S, O) per plane color
            out_dng_metadata.noise_profile = new double[2 * numPlaneColors];
            byte[] mapCFA = convertCFA(cfa);
            if (mapCFA != null) {
                generateNoiseProfile(noise_profile, mapCFA, numChannels, numPlaneColors, out_dng_metadata.noise_profile);
            } else {
                CLog.e(TAG, "Can not get CFA");
                return false;
            }
        } else {
            CLog.e(TAG, "SENSOR_NOISE_PROFILE or SENSOR_INFO_COLOR_FILTER_ARRANGEMENT is null");
            return false;
        }

        return true;
    }

    /**
     * Writes the exposure time as a rational number of seconds with a nanosecond denominator.
     * Values up to Integer.MAX_VALUE ns, about 2.1 s, are stored exactly over 1,000,000,000.
     * Longer exposures halve the numerator and denominator together and drop their low bits; for
     * example, 3,000,000,000 ns becomes 1,500,000,000 / 500,000,000, which is still 3 s.
     */
    private static boolean setExposureTime(TotalCaptureResult result, DngMetadata out_dng_metadata) {
        Long exposure_time = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        if(exposure_time != null) {
            int DENOMINATOR = 1000000000;
            int Denominator = DENOMINATOR;
            // Dng tag uses signed int, rescale the ratio until it fits into signed int
            while (exposure_time > Integer.MAX_VALUE) {
                exposure_time = exposure_time >> 1;
                Denominator = Denominator >> 1;
                if (Denominator == 0) {
                    // Should be unreachable
                    CLog.e(TAG, "Should be unreachable");
                    return false;
                }
            }

            out_dng_metadata.exposureTime = new int[2];
            out_dng_metadata.exposureTime[0] = exposure_time.intValue();
            out_dng_metadata.exposureTime[1] = Denominator;
        } else {
            CLog.e(TAG, "SENSOR_EXPOSURE_TIME is null");
            return false;
        }

        return true;
    }

    /**
     * Stores the raw CFA enum value; a null or negative value fails the step.
     */
    private static boolean setColorFilterArrangement(CamCapability camera_capability, DngMetadata out_dng_metadata) {
        Integer cfa = camera_capability.getColorFilterArrangement();
        if (cfa != null && cfa >= 0) {
            out_dng_metadata.cfa_pattern = cfa;
        } else {
            CLog.e(TAG, "getColorFilterArrangement is null");
            return false;
        }

        return true;
    }

    /**
     * The aperture must be positive. It is passed through CalculationUtils.multiply with 100 and
     * converted with intValue, so an f-number of 1.8 is expected to be stored as 180.
     */
    private static boolean setFnumber(TotalCaptureResult result, DngMetadata out_dng_metadata) {
        Float aperture = result.get(CaptureResult.LENS_APERTURE);
        if (aperture != null && aperture > 0) {
            out_dng_metadata.fnumber = CalculationUtils.multiply(aperture, 100).intValue();
        } else {
            CLog.e(TAG, "LENS_APERTURE is null");
            return false;
        }

        return true;
    }

    /**
     * Copies the ISO value; zero or a negative value is treated like a missing one.
     */
    private static boolean setSensorSensitivity(TotalCaptureResult result, DngMetadata out_dng_metadata) {
        Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
        if (iso != null && iso > 0) {
            out_dng_metadata.iso = iso;
        } else {
            CLog.e(TAG, "SENSOR_SENSITIVITY is null");
            return false;
        }

        return true;
    }

    /**
     * Uses the same scaling by 100 as setFnumber, and the focal length must be positive.
     */
    private static boolean setFocalLength(TotalCaptureResult result, DngMetadata out_dng_metadata) {
        Float focal_length = result.get(CaptureResult.LENS_FOCAL_LENGTH);
        if (focal_length != null && focal_length > 0) {
            out_dng_metadata.focal_length = CalculationUtils.multiply(focal_length, 100).intValue();
        } else {
            CLog.e(TAG, "LENS_FOCAL_LENGTH is null");
            return false;
        }

        return true;
    }

    /**
     * Copies latitude and longitude from JPEG_GPS_LOCATION when a location is present; otherwise
     * both stay at 0.0. Always returns true.
     */
    private static boolean setLatitude(TotalCaptureResult result, DngMetadata out_dng_metadata) {
        Optional.ofNullable((Location) (result.get(CaptureResult.JPEG_GPS_LOCATION)))
                .ifPresent(loc -> {
                    out_dng_metadata.latitude = loc.getLatitude();
                    out_dng_metadata.longitude = loc.getLongitude();
                });

        // return true for optional perform
        return true;
    }

    /**
     * Gives the color index (red 0, green 1, blue 2) of each of the four channels, in the order
     * the layout's name lists them. For RGGB that gives {0, 1, 1, 2}, and for BGGR it gives {2, 1,
     * 1, 0}. RGB and unknown layouts return null because they have no 2x2 Bayer cell to map.
     */
    private static byte[] convertCFA(int colorFilterArrangement) {
        byte[] rggb = new byte[4];
        switch (colorFilterArrangement) {
            case CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB:
                rggb[0] = 0;
                rggb[1] = 1;
                rggb[2] = 1;
                rggb[3] = 2;
                break;
            case CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GRBG:
                rggb[0] = 1;
                rggb[1] = 0;
                rggb[2] = 2;
                rggb[3] = 1;
                break;
            case CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GBRG:
                rggb[0] = 1;
                rggb[1] = 2;
                rggb[2] = 0;
                rggb[3] = 1;
                break;
            case CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_BGGR:
                rggb[0] = 2;
                rggb[1] = 1;
                rggb[2] = 1;
                rggb[3] = 0;
                break;
            case CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGB:
            default:
                return null;
        }
        return rggb;
    }

    /**
     * For each color plane, scans the channels mapped to that color and keeps the (S, O) pair with
     * the largest S, so with two green channels the larger one wins. For example, with RGGB, if
     * channel 1 has S 0.002 and channel 2 has S 0.003, green takes channel 2's pair.
     * perChannelNoiseProfile must have at least numChannels entries, and noiseProfile must have at
     * least 2 × numPlaneColors.
     */
    private static void generateNoiseProfile(Pair<Double, Double>[] perChannelNoiseProfile, byte[] cfa,
                                             int numChannels, int numPlaneColors, double[] noiseProfile) {
        //Array contains color defined as red -> 0, green -> 1, blue -> 2
        byte[] planeColor = new byte[]{0, 1, 2};
        for (int p = 0; p < numPlaneColors; p++) {
            int S = p * 2;
            int O = p * 2 + 1;
            noiseProfile[S] = 0.0;
            noiseProfile[O] = 0.0;
            // Cleared only when a channel with S above 0 is found. Because the comparison is
            // strict against a starting 0.0, a plane whose channels all have S of 0 or less stays
            // at zeros and is logged.
            boolean uninitialized = true;
            for (int c = 0; c < numChannels; c++) {
                if (cfa[c] == planeColor[p] && perChannelNoiseProfile[c].first > noiseProfile[S]) {
                    noiseProfile[S] = perChannelNoiseProfile[c].first;
                    noiseProfile[O] = perChannelNoiseProfile[c].second;
                    uninitialized = false;
                }
            }
            if (uninitialized) {
                CLog.e(TAG, "No vaild NoiseProfile coefficents for color plane");
            }
        }
    }

    static {
        // Standard TIFF orientation codes: 1 is upright, 3 is rotated 180°, and 6 and 8 are the
        // two quarter turns.
        DNG_ORIENTATION.append(0, 1);
        DNG_ORIENTATION.append(90, 6);
        DNG_ORIENTATION.append(180, 3);
        DNG_ORIENTATION.append(270, 8);
    }

    /**
     * Holds the static sensor characteristics the executors need, supplied by the caller and set
     * only through the constructor. Any field may be null, and each DngUtils step that depends on
     * a null field fails the build.
     */
    public static class CamCapability {
        private BlackLevelPattern blackLevelPattern;
        private Integer whiteLevel;
        private ColorSpaceTransform colorTransform1;
        private ColorSpaceTransform colorTransform2;
        private ColorSpaceTransform calibrationTransform1;
        private ColorSpaceTransform calibrationTransform2;
        private Integer referenceIlluminant1;
        private Byte referenceIlluminant2;
        private ColorSpaceTransform forwardMatrix1;
        private ColorSpaceTransform forwardMatrix2;
        private Integer colorFilterArrangement;

        public CamCapability(BlackLevelPattern blackLevelPattern, Integer whiteLevel, ColorSpaceTransform colorTransform1,
                             ColorSpaceTransform colorTransform2, ColorSpaceTransform calibrationTransform1,
                             ColorSpaceTransform calibrationTransform2, Integer referenceIlluminant1,
                             Byte referenceIlluminant2, ColorSpaceTransform forwardMatrix1,
                             ColorSpaceTransform forwardMatrix2, Integer colorFilterArrangement) {
            this.blackLevelPattern = blackLevelPattern;
            this.whiteLevel = whiteLevel;
            this.colorTransform1 = colorTransform1;
            this.colorTransform2 = colorTransform2;
            this.calibrationTransform1 = calibrationTransform1;
            this.calibrationTransform2 = calibrationTransform2;
            this.referenceIlluminant1 = referenceIlluminant1;
            this.referenceIlluminant2 = referenceIlluminant2;
            this.forwardMatrix1 = forwardMatrix1;
            this.forwardMatrix2 = forwardMatrix2;
            this.colorFilterArrangement = colorFilterArrangement;
        }

        public BlackLevelPattern getBlackLevelPattern() {
            return blackLevelPattern;
        }

        public ColorSpaceTransform getCalibrationTransform1() {
            return calibrationTransform1;
        }

        public ColorSpaceTransform getCalibrationTransform2() {
            return calibrationTransform2;
        }

        public Integer getColorFilterArrangement() {
            return colorFilterArrangement;
        }

        public ColorSpaceTransform getColorTransform1() {
            return colorTransform1;
        }

        public ColorSpaceTransform getColorTransform2() {
            return colorTransform2;
        }

        public ColorSpaceTransform getForwardMatrix1() {
            return forwardMatrix1;
        }

        public ColorSpaceTransform getForwardMatrix2() {
            return forwardMatrix2;
        }

        public Integer getReferenceIlluminant1() {
            return referenceIlluminant1;
        }

        public Byte getReferenceIlluminant2() {
            return referenceIlluminant2;
        }

        public Integer getWhiteLevel() {
            return whiteLevel;
        }
    }

    /**
     * Output record. Unset fields keep their starting values: Integer.MIN_VALUE for most scalar
     * ints, null for arrays and 0.0 for coordinates. The public thumbnail fields are not filled by
     * getDngMetadataFromCaptureResult, so they stay 0 unless the caller sets them.
     */
    public static class DngMetadata {
        public int thumbnail_image_width = 0;
        public int thumbnail_image_height = 0;
        public int thumbnail_size = 0;
        public int thumbnail_jpeg_width = 0;
        public int thumbnail_jpeg_height = 0;
        private int image_width = 0;
        private int image_height = 0;
        /**
         * Starts at 1, the upright code, which is read from the table.
         */
        private int orientation = DNG_ORIENTATION.get(0);
        private String date_time;
        private int[] black_level_repeat;
        private int white_level = Integer.MIN_VALUE;
        private int[] crop_size;
        private int[] color_matrix1;
        private int[] color_matrix2;
        private int[] camera_calibration1;
        private int[] camera_calibration2;
        private int[] as_shot_neutral;
        private int calibration_illuminant1 = Integer.MIN_VALUE;
        private int calibration_illuminant2 = Integer.MIN_VALUE;
        private int[] forward_matrix1;
        private int[] forward_matrix2;
        private double[] noise_profile;
        private int[] exposureTime;
        private int cfa_pattern = Integer.MIN_VALUE;
        private int fnumber = Integer.MIN_VALUE;
        private int iso = Integer.MIN_VALUE;
        private int focal_length = Integer.MIN_VALUE;
        private double latitude = 0.0;
        private double longitude = 0.0;

        /**
         * Used by getDngMetadataFromCaptureResult; every field starts at its initial value.
         */
        public DngMetadata() {
            // empty
        }

        /**
         * Sets every field directly. Arrays are stored by reference, so later changes to a passed
         * array show up in this object.
         */
        public DngMetadata(int _image_width, int _image_height, int _orientation, String _date_time,
                   int[] _black_level_repeat, int _white_level, int[] _crop_size,
                   int[] _color_matrix1, int[] _color_matrix2,
                   int[] _camera_calibration1, int[] _camera_calibration2,
                   int[] _as_shot_neutral, int _calibration_illuminant1, int _calibration_illuminant2,
                   int[] _forward_matrix1, int[] _forward_matrix2,
                   double[] _noise_profile, int[] _exposureTime, int _cfa_pattern, int _fnumber,
                   int _iso, int _focal_length, int _thumbnail_image_width, int _thumbnail_image_height,
                   int _thumbnail_size, int _thumbnail_jpeg_width, int _thumbnail_jpeg_height,
                   double _latitude, double _longitude) {
            image_width = _image_width;
            image_height = _image_height;
            orientation = _orientation;
            date_time = _date_time;
            black_level_repeat = _black_level_repeat;
            white_level = _white_level;
            crop_size = _crop_size;
            color_matrix1 = _color_matrix1;
            color_matrix2 = _color_matrix2;
            camera_calibration1 = _camera_calibration1;
            camera_calibration2 = _camera_calibration2;
            as_shot_neutral = _as_shot_neutral;
            calibration_illuminant1 = _calibration_illuminant1;
            calibration_illuminant2 = _calibration_illuminant2;
            forward_matrix1 = _forward_matrix1;
            forward_matrix2 = _forward_matrix2;
            noise_profile = _noise_profile;
            exposureTime = _exposureTime;
            cfa_pattern = _cfa_pattern;
            fnumber = _fnumber;
            iso = _iso;
            focal_length = _focal_length;
            thumbnail_image_width = _thumbnail_image_width;
            thumbnail_image_height = _thumbnail_image_height;
            thumbnail_size = _thumbnail_size;
            thumbnail_jpeg_width = _thumbnail_jpeg_width;
            thumbnail_jpeg_height = _thumbnail_jpeg_height;
            latitude = _latitude;
            longitude = _longitude;
        }
    }
}
