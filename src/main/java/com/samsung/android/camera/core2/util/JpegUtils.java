/*
 * Builds a JpegMetadata record of EXIF-style fields from the CaptureResult held by an ImageInfo,
 * plus an optional CamCapability and optional client-supplied ExternalJpegMetadata.
 * loadJpegMetadata reads each key and converts its units: the sensor timestamp becomes a date
 * string, and f-numbers, focal length and zoom become integer hundredths. A field is overwritten
 * only when its key is present, so absent keys keep the sentinel defaults. Client values are
 * applied after the capture result, so they win for orientation, city and weather. Each call
 * creates a fresh JpegMetadata, and no state is shared between calls.
 */
package com.samsung.android.camera.core2.util;

import android.hardware.camera2.CaptureResult;
import android.location.Location;
import android.os.SystemClock;
import android.util.Rational;

import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

public class JpegUtils {

    private static final CLog.Tag TAG = new CLog.Tag(JpegUtils.class.getSimpleName());

    /**
     * jpeg metadata from calling client.
     */
    public static class ExternalJpegMetadata {
        public static final int SHOT_TYPE_NORMAL = 0;
        public static final int SHOT_TYPE_STITCHING = 1;

        /**
         * Source-retention marker for shotType values. It is discarded at compile time and lists
         * no allowed values itself.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ShotType {
        }

        /**
         * MIN_VALUE means "not supplied". loadJpegMetadata copies orientation only when it is >=
         * 0, and cityID and weather only when > 0, the same thresholds hasValidJpegMeta uses.
         */
        public int extOrientation = Integer.MIN_VALUE;
        public long cityID = Long.MIN_VALUE;
        public int weather = Integer.MIN_VALUE;
        /**
         * With SHOT_TYPE_STITCHING, exposure time, ISO, aperture, brightness and exposure
         * compensation are not read, so they stay at their defaults.
         */
        public @ShotType int shotType = SHOT_TYPE_NORMAL;

        public boolean hasValidJpegMeta() {
            return (extOrientation >= 0 || cityID > 0 || weather > 0);
        }
    }

    /**
     * camera capability used to fill exif metadata.
     */
    public static class CamCapability {
        private Rational aeCompensationStep;
        private float[] availableApertures;

        public CamCapability(Rational aeCompensationStep,
                             float[] availableApertures) {
            ConditionChecker.checkDenominator(aeCompensationStep, "aeCompensationStep");
            this.aeCompensationStep = aeCompensationStep;
            // The array is stored by reference, and the getter returns that same array.
            this.availableApertures = availableApertures;
        }

        public Rational getAeCompensationStep() {
            return aeCompensationStep;
        }

        public float[] getAvailableApertures() {
            return availableApertures;
        }
    }

    /**
     * jpeg metadata structure.
     */
    public static class JpegMetadata {
        /**
         * MIN_VALUE (or null or 0) marks a field as not filled. zoomRatio starts at 1 rather than
         * a sentinel.
         */
        private String time = null;
        private String uniqueId = null;
        private byte[] debugInfoApp4;
        private byte[] debugInfoApp5;
        private double latitude = 0.0f;
        private double longitude = 0.0f;
        private long cityID = Long.MIN_VALUE;

        private int maxAperture = Integer.MIN_VALUE;
        private int jpegWidth = 0;
        private int jpegHeight = 0;
        private int orientation = Integer.MIN_VALUE;
        private int jpegThumbnailWidth = 0;
        private int jpegThumbnailHeight = 0;

        private int whiteBalanceMode = Integer.MIN_VALUE;
        private int flashMode = Integer.MIN_VALUE;
        private int weather = Integer.MIN_VALUE;
        private int exposureTime = Integer.MIN_VALUE;
        private int iso = Integer.MIN_VALUE;
        private int fnum = Integer.MIN_VALUE;
        private int aperture = Integer.MIN_VALUE;

        private int focalLength = Integer.MIN_VALUE;
        private int focalLengthIn35mm = Integer.MIN_VALUE;
        private int sceneCaptureType = Integer.MIN_VALUE;
        private int meteringMode = Integer.MIN_VALUE;

        private float exposureCompensation = Float.MIN_VALUE;
        private int brightness = Integer.MIN_VALUE;
        private int zoomRatio = 1;

        public JpegMetadata() {
        }

        public JpegMetadata(String time,
                            String uniqueId,
                            byte[] debugInfoApp4,
                            byte[] debugInfoApp5,
                            byte[] extraDebugInfo,
                            double latitude,
                            double longitude,
                            long cityID,
                            int maxAperture,
                            int jpegWidth,
                            int jpegHeight,
                            int orientation,
                            int jpegThumbnailWidth,
                            int jpegThumbnailHeight,
                            int whiteBalanceMode,
                            int flashMode,
                            int weather,
                            int exposureTime,
                            int iso,
                            int fnum,
                            int aperture,
                            int focalLength,
                            int focalLengthIn35mm,
                            int sceneCaptureType,
                            int meteringMode,
                            float exposureCompensation,
                            int brightness,
                            int zoomRatio) {
            this.time = time;
            this.uniqueId = uniqueId;
            this.debugInfoApp4 = debugInfoApp4;
            this.debugInfoApp5 = debugInfoApp5;

            this.latitude = latitude;
            this.longitude = longitude;
            this.cityID = cityID;
            this.maxAperture = maxAperture;

            this.jpegWidth = jpegWidth;
            this.jpegHeight = jpegHeight;
            this.orientation = orientation;
            this.jpegThumbnailWidth = jpegThumbnailWidth;
            this.jpegThumbnailHeight = jpegThumbnailHeight;

            this.whiteBalanceMode = whiteBalanceMode;
            this.flashMode = flashMode;
            this.weather = weather;
            this.exposureTime = exposureTime;
            this.iso = iso;
            this.fnum = fnum;
            this.aperture = aperture;

            this.focalLength = focalLength;
            this.focalLengthIn35mm = focalLengthIn35mm;
            this.sceneCaptureType = sceneCaptureType;
            this.meteringMode = meteringMode;

            this.exposureCompensation = exposureCompensation;
            this.brightness = brightness;
            this.zoomRatio = zoomRatio;
        }
    }

    /**
     * Reads the live HDR key from the same result. If that key is absent, Objects.equals(null, 1)
     * is false, so only the 4/5/6 to 1 mapping applies. For example, live HDR 1 with mode 2 gives
     * 5, and mode 6 gives 1 either way.
     */
    private static int meteringConverter(CaptureResult result, int meteringMode) {
        // modes 4, 5 and 6 are reported as 1; with live HDR on, every other mode is reported as 5
        Integer aecMode = SemCaptureResult.get(result, SemCaptureResult.CONTROL_LIVE_HDR_MODE);
        if (Objects.equals(aecMode, 1)
                && !Objects.equals(meteringMode, 4)
                && !Objects.equals(meteringMode, 5)
                && !Objects.equals(meteringMode,
                6)) {
            return 5;
        } else if (Objects.equals(meteringMode, 4)
                || Objects.equals(meteringMode, 5)
                || Objects.equals(meteringMode,
                6)) {
            return 1;
        } else {
            return meteringMode;
        }
    }

    public static JpegMetadata loadJpegMetadata(ImageInfo rawImageInfo,
                                                CamCapability camCapability,
                                                ExternalJpegMetadata externalJpegMetadata,
                                                boolean thumbnailEnabled) {
        // Without a capture result there is nothing to read, so the caller gets null rather than
        // an empty record.
        CaptureResult result = rawImageInfo.getCaptureResult();
        if (result == null) {
            CLog.w(TAG, "result is null");
            return null;
        }

        JpegMetadata jpegMeta = new JpegMetadata();

        // A null client record counts as a normal shot.
        int shotType = Optional.ofNullable(externalJpegMetadata)
                .map(ext -> ext.shotType).orElse(ExternalJpegMetadata.SHOT_TYPE_NORMAL);
        ///////////////////////////////////////////
        /// get jpeg metadata from capture result.
        ///////////////////////////////////////////
        Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.JPEG_ORIENTATION)).ifPresent(rotate -> {
            // This is only a first value; a client extOrientation >= 0 later replaces it.
            jpegMeta.orientation = rotate;
        });

        long time = SemCaptureResult.get(result, CaptureResult.SENSOR_TIMESTAMP);
        // This is the offset from the elapsed-realtime clock to wall-clock milliseconds. Adding it
        // to the timestamp converted from nanoseconds to milliseconds gives a wall-clock date when
        // the sensor timestamp shares the elapsed-realtime base.
        long mSensorTimestampGap = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        // EXIF-style pattern with colons in the date and a 24-hour clock. A new SimpleDateFormat
        // per call avoids sharing that non-thread-safe class across callers.
        DateFormat DATE_FORMAT_DATE_TIME_24H = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.UK);
        Date when = new Date(mSensorTimestampGap + time / 1000000);
        jpegMeta.time = DATE_FORMAT_DATE_TIME_24H.format(when);

        Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.CONTROL_AWB_MODE)).ifPresent(awb -> {
            jpegMeta.whiteBalanceMode = awb;
        });

        Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.FLASH_STATE)).ifPresent(flash -> {
            jpegMeta.flashMode = flash;
        });

        //common data, partially
        if (ExternalJpegMetadata.SHOT_TYPE_STITCHING != shotType) {
            Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.SENSOR_EXPOSURE_TIME))
                    .filter(et -> et != 0).ifPresent(et -> {
                // The zero filter above keeps this division from dividing by zero. One second in
                // nanoseconds divided by the exposure time stores the reciprocal of the exposure
                // in seconds.
                jpegMeta.exposureTime = CalculationUtils.divide(1_000_000_000L, et, 1).intValue();
            });

            Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.SENSOR_SENSITIVITY)).ifPresent(iso -> {
                jpegMeta.iso = iso;
            });

            Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.LENS_APERTURE)).ifPresent(id -> {
                CLog.i(TAG, "lensAperture = " + id);
                // fnum holds the f-number times 100, and aperture holds 2*log2(N)*100. For N =
                // 2.0: 2*ln2/ln2 = 2.0, times 100 = 200.
                jpegMeta.fnum = CalculationUtils.multiply(id, 100).intValue();

                //aperture
                jpegMeta.aperture = CalculationUtils
                        .multiply(2.0 * Math.log(id.floatValue()) / Math.log(2.0), 100).intValue(); // in ev unit
            });

            Optional.ofNullable(result.get(SemCaptureResult.CONTROL_BRIGHTNESS_VALUE)).ifPresent(brightness -> {
                jpegMeta.brightness = brightness;
            });

            // This needs a CamCapability; without one, exposureCompensation keeps its default even
            // when the result has the key.
            Optional.ofNullable(camCapability).ifPresent(cap -> {
                Rational aeCompStep = cap.getAeCompensationStep();
                Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION)).ifPresent(val -> {
                    CLog.i(TAG, "aeCompensationStep = %d / %d, exposureCompensation = %s",
                            aeCompStep.getNumerator(), aeCompStep.getDenominator(),
                            val);
                    // Only a positive denominator is used, otherwise the field is left unchanged.
                    // Example: val 2 with a step of 1/3 gives 2*1/3 ≈ 0.667 EV.
                    if (aeCompStep.getDenominator() > 0) {
                        //ev = exposureCompensation * numerator / denominator
                        jpegMeta.exposureCompensation = ((float) val
                                * aeCompStep.getNumerator()) / aeCompStep.getDenominator();
                    }
                });
            });
        }

        Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SCALER_ZOOM_RATIO)).ifPresent(ratio -> {
            // Example: 0.6 becomes (int)(0.6*2*100) = 120, while 2.0 takes the else branch and
            // becomes 200.
            if ((ratio >= 0.5f) && (ratio < 1.0f)) { // ratios below 1.0 are stored doubled
                jpegMeta.zoomRatio = (int) (ratio * 2 * 100);
            } else {
                jpegMeta.zoomRatio = (int) (ratio * 100);
            }
        });

        Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.LENS_FOCAL_LENGTH)).ifPresent(fl -> {
            CLog.i(TAG, "lensFocalLength = " + fl);
            // Stored in hundredths of the reported focal length.
            jpegMeta.focalLength = CalculationUtils.multiply(fl, 100).intValue();
        });

        Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.CONTROL_SCENE_MODE)).ifPresent(sceneMode -> {
            jpegMeta.sceneCaptureType = sceneMode;
        });

        Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.CONTROL_METERING_MODE)).ifPresent(mode -> {
            jpegMeta.meteringMode = meteringConverter(result, mode);
        });

        Optional.ofNullable(camCapability).ifPresent(cap -> {
            float[] availableApertures = cap.getAvailableApertures();
            // An empty array leaves maxAperture at MIN_VALUE.
            if (availableApertures.length > 0) {
                // Uses the last listed aperture.
                float fnum = availableApertures[availableApertures.length - 1];
                // log2(N²)*100, truncated. For N = 1.8: ln 3.24 / ln 2 ≈ 1.696, stored as 169.
                jpegMeta.maxAperture = (int) ((Math.log(Math.pow(fnum, 2)) / Math.log(2.0)) * 100);
            }
        });

        Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.JPEG_IMAGE_UNIQUE_ID)).ifPresent(id -> {
            CLog.i(TAG, "jpeg image unique id = " + id);
            jpegMeta.uniqueId = id;
        });

        Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.LENS_INFO_FOCAL_LENGTH_IN_35MM_FILM))
                .ifPresent(fl35 -> {
                    jpegMeta.focalLengthIn35mm = fl35;
                });

        //GPS
        Location loc = SemCaptureResult.get(result, CaptureResult.JPEG_GPS_LOCATION);
        // Without a location, latitude and longitude stay 0.
        if (loc != null) {
            CLog.v(TAG, "jpegGpsLocation = " + loc);
            jpegMeta.latitude = loc.getLatitude();
            jpegMeta.longitude = loc.getLongitude();
        } else {
            CLog.i(TAG, "jpegGpsLocation is null");
        }

        //debug info.
        byte[] jpegImgDebugInfoApp4 = SemCaptureResult.get(result, SemCaptureResult.JPEG_IMAGE_DEBUG_INFO_APP4);
        int jpegImgDebugInfoSize = (jpegImgDebugInfoApp4 == null) ? 0 : jpegImgDebugInfoApp4.length;

        byte[] solutionDebugInfoApp4 = rawImageInfo.getExtraDebugInfoApp4();
        int solutionDebugInfoSize = (solutionDebugInfoApp4 == null) ? 0 : solutionDebugInfoApp4.length;

        // The capture-result bytes come first, then the extra bytes from the ImageInfo. For 100 +
        // 20 bytes, the second part starts at offset 100 of a 120-byte array.
        int totalDebugInfoSize = jpegImgDebugInfoSize + solutionDebugInfoSize;
        CLog.d(TAG, "jpegImgDebugInfoSize(%d) + solutionDebugInfoSize(%d) = debugInfoApp4Size(%d)",
                jpegImgDebugInfoSize, solutionDebugInfoSize, totalDebugInfoSize);
        // When both sources are null or empty, debugInfoApp4 stays null.
        if (totalDebugInfoSize > 0) {
            byte[] debugInfo = new byte[totalDebugInfoSize];
            int offset = 0;
            if (jpegImgDebugInfoApp4 != null) {
                System.arraycopy(jpegImgDebugInfoApp4, 0, debugInfo, 0, jpegImgDebugInfoApp4.length);
                offset = jpegImgDebugInfoApp4.length;
            }
            if (solutionDebugInfoApp4 != null) {
                System.arraycopy(solutionDebugInfoApp4, 0, debugInfo, offset, solutionDebugInfoApp4.length);
            }
            jpegMeta.debugInfoApp4 = debugInfo;
        }

        Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.JPEG_IMAGE_DEBUG_INFO_APP5))
                .filter(dbg5 -> (dbg5.length > 0)).ifPresent(dbg5 -> {
            jpegMeta.debugInfoApp5 = dbg5;
        });

        Optional<ExternalJpegMetadata> optExternalJpegMetadata = Optional.ofNullable(externalJpegMetadata);

        // Applied after all capture-result values, so these client values override what the result
        // gave.
        optExternalJpegMetadata.filter(ext -> (ext.extOrientation >= 0))
                .ifPresent(ext -> jpegMeta.orientation = ext.extOrientation);
        optExternalJpegMetadata.filter(ext -> (ext.cityID > 0))
                .ifPresent(ext -> jpegMeta.cityID = ext.cityID);
        optExternalJpegMetadata.filter(ext -> (ext.weather > 0))
                .ifPresent(ext -> jpegMeta.weather = ext.weather);

        //jpegsize
        Optional.ofNullable(rawImageInfo.getSize()).ifPresent(size -> {
            CLog.i(TAG, "jpegSize : " + size.getWidth() + ", " + size.getHeight());
            jpegMeta.jpegWidth = size.getWidth();
            jpegMeta.jpegHeight = size.getHeight();
        });

        // When thumbnails are disabled, width and height stay 0 even if the result reports a
        // thumbnail size.
        if (thumbnailEnabled) {
            //thumbnail size
            Optional.ofNullable(SemCaptureResult.get(result, CaptureResult.JPEG_THUMBNAIL_SIZE)).ifPresent(thumbSize -> {
                CLog.v(TAG, "jpegThumbSize = " + thumbSize);
                jpegMeta.jpegThumbnailWidth = thumbSize.getWidth();
                jpegMeta.jpegThumbnailHeight = thumbSize.getHeight();
            });
        } else {
            CLog.w(TAG, "addThumbnail false");
        }

        return jpegMeta;
    }
}
