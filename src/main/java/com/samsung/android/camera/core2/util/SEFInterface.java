/*
 * Writes extra tagged data entries into saved media files through SemExtendedFormat. The addData
 * overloads choose format options from the file extension and catch IOException, logging it and
 * returning 0. The insert methods build specific payloads (capture time, mobile country code,
 * ultra-wide lens correction data) and pass them to addData with fixed type codes. The lens data
 * depends on a comma-separated floating feature string read once at class initialization.
 */
package com.samsung.android.camera.core2.util;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureResult;
import android.telephony.TelephonyManager;

import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.media.SemExtendedFormat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Objects;

public class SEFInterface {

    /**
     * Split once at class initialization; insertUltraLensWideDataToSEF needs at least two entries
     * and compares the second against the sensor name.
     */
    private static final String[] mSwLensDistortionCorrectionFeatureArray =
            FloatingFeatureUtils.getFeatureString("SEC_FLOATING_FEATURE_COMMON_CONFIG_SWLENS_DISTORTION_CORRECTION").split(",");
    private static final CLog.Tag TAG = new CLog.Tag(SEFInterface.class.getSimpleName());

    /**
     * Returns what SemExtendedFormat.addData returns, or 0 after logging when it throws
     * IOException; the options come from the origin file's extension.
     */
    public static int addData(File originFile, String dataName, byte[] dataPayload, int type) {
        int result;
        try {
            result = SemExtendedFormat.addData(originFile, dataName, dataPayload, type,
                    getOptionsByFileExtension(FileUtils.getFileExtension(originFile.toPath())));
        } catch (IOException e) {
            CLog.e(TAG, "addData is failed - file %s, keyName %s, dataType %d : %s",
                    originFile, dataName, type, e);
            return 0;
        }
        return result;
    }

    /**
     * Same as the byte-array overload but takes the payload from another file.
     */
    public static int addData(File originFile, String dataName, File dataPayload, int type) {
        try {
            return SemExtendedFormat.addData(originFile, dataName, dataPayload, type,
                    getOptionsByFileExtension(FileUtils.getFileExtension(originFile.toPath())));
        } catch (IOException e) {
            CLog.e(TAG, "addData is failed - file %s, keyName %s, dataFile %s, dataType %d : %s",
                    originFile, dataName, dataPayload, type, e);
            return 0;
        }
    }

    /**
     * -1 maps to HEIC and ImageFormat.JPEG to JPEG; any other format falls through to an empty
     * string.
     */
    public static String getMimeType(int format) {
        switch (format) {
            case -1 : return "image/heic";
            case ImageFormat.JPEG: return "image/jpeg";
        }
        return "";
    }

    public static void insertUTCToSEF(File originFile, long utc) {
        // Stored as the decimal text of utc, encoded with the platform default charset; the
        // addData result is discarded.
        String dateTaken = String.valueOf(utc);
        SEFInterface.addData(originFile, "Image_UTC_Data", dateTaken.getBytes(Charset.defaultCharset()),
                2561);
    }

    /**
     * Writes nothing when getMcc returns null, only logging a warning.
     */
    public static void insertMobileCountryCodeDataToSEF(Context context, File originFile) {
        String MCCData = getMcc(context);
        if (MCCData != null) {
            SEFInterface.addData(originFile, "MCC_Data", MCCData.getBytes(Charset.defaultCharset()),
                    2721);

        } else {
            CLog.w(TAG, "insertMobileCountryCodeDataToSEF - skip : MCCData is null");
        }
    }

    public static void insertUltraLensWideDataToSEF(File originFile, CaptureResult captureResult, String sensorName, int processedOption) {
        if (captureResult == null) {
            CLog.w(TAG, "insertUltraLensWideDataToSEF is failed - argument is invalid");
            return;
        }

        if (mSwLensDistortionCorrectionFeatureArray.length < 2) {
            CLog.w(TAG, "insertUltraLensWideDataToSEF is failed - featureArray is invalid : length %d", mSwLensDistortionCorrectionFeatureArray.length);
            return;
        }

        Integer distotionMode = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_LENS_DISTORTION_CORRECTION_MODE);
        String physicalId = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
        Float zoomRatio = SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_ZOOM_RATIO);
        // Payload is the first two feature entries and the zoom ratio joined by commas; a missing
        // zoom ratio is written as the text null.
        String datastring = mSwLensDistortionCorrectionFeatureArray[0] + "," + mSwLensDistortionCorrectionFeatureArray[1] + "," + zoomRatio;

        // Writes only when the sensor name equals the second feature entry, bit 1 of
        // processedOption is clear, and either distortion correction is off or unknown or bit 0 is
        // clear. E.g. with a matching sensor and mode 1, processedOption 0 writes, while 1 or 2
        // skips.
        if (Objects.equals(sensorName, mSwLensDistortionCorrectionFeatureArray[1]) &&
                (distotionMode == null || Objects.equals(distotionMode, 0) ||
                        (processedOption & 0x01) != 1) && (processedOption & 0x02) != 2) {
            SEFInterface.addData(originFile, "UltraWide_PhotoEditor_Data", datastring.getBytes(Charset.defaultCharset()),
                    2912);
        } else {
            CLog.w(TAG, "insertUltraLensWideDataToSEF - skip : sefData %s, ultra %d, cameraId %s, sensorName %s, processedOption %d",
                    datastring, distotionMode, physicalId, sensorName, processedOption);
        }
    }

    private static String getMcc(Context context) {
        // Throws NullPointerException when no TelephonyManager is available; otherwise returns the
        // first three characters of the network operator string when it is longer than three
        // characters, else null.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = Objects.requireNonNull(telephonyManager).getNetworkOperator();
        if (networkOperator != null && networkOperator.length() > 3) {
            return networkOperator.substring(0, 3);
        }
        return null;
    }

    /**
     * Starts from 1 and adds 4 for .mp4 or 2 for .heic and .heif, so .mp4 yields 5, .heic yields
     * 3, and .gif, .jpg or any other extension stays 1; a match needs the leading dot and the
     * exact case.
     */
    private static int getOptionsByFileExtension(String fileExtension) {
        int options = 1;

        int caseFileExtension = -1;
        switch (fileExtension) {
            case ".heic" : caseFileExtension = 1; break;
            case ".heif" : caseFileExtension = 2; break;
            case ".gif" : caseFileExtension = 3; break;
            case ".jpg" : caseFileExtension = 4; break;
            case ".mp4" : caseFileExtension = 0; break;
        }
        switch (caseFileExtension) {
            case 0: options = options | 4; break;
            case 1:
            case 2: options = options | 2; break;
        }
        return options;
    }

}
