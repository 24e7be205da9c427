/*
 * Mutable holder whose public fields callers fill and read directly; it has only the default
 * constructor, and its only method is toString. toString prints every field in three
 * newline-separated groups, each prefixed by the runtime simple class name. Arrays are formatted
 * with Arrays.toString, which prints "null" for an unset array.
 */
package com.samsung.android.camera.core2.container;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class ExtraCaptureInfo
{
    public int hdrMode;
    public int[] iso;
    public int brightnessValue;
    public long exposureTime;
    public float exposureCompensation;
    public long shutterSpeed[];

    public float zoomRatio;
    public int sensorGyroState;
    public int jpegOrientation;
    public String cameraId;
    public String sensorName;
    public int faceToneWeight;
    /**
     * Starts at -1, as does noiseIndex, whereas every other numeric field starts at Java's default
     * 0.
     */
    public long sceneDetectionInfo = -1;
    public float noiseIndex = -1;

    public float[] blackLevel;
    public int sensorGain;
    public int drcGain;
    public float[] awbGain;
    public double[] ccm;
    public int rowStride;
    public int heightSlice;
    public int rawSensorInfo[];
    public int lensShadingMapInfo[];
    public float lensShadingMap[];

    public int captureType;
    public int processType;
    public int ev;
    public float lensFocusDistance;
    public Rect cropRegion;


    /**
     * Because getClass() is used rather than a literal, a subclass's name appears in each of the
     * three prefixes. String fields are wrapped in single quotes so an empty value stays visible,
     * and cropRegion relies on Rect's own toString, printing "null" when unset.
     */
    @NonNull
    @Override
    public String toString()
    {
        return this.getClass().getSimpleName() + ": " +
                "hdrMode=" + hdrMode +
                ", iso=" + Arrays.toString(iso) +
                ", brightnessValue=" + brightnessValue +
                ", exposureTime=" + exposureTime +
                ", exposureCompensation=" + exposureCompensation +
                ", shutterSpeed=" + Arrays.toString(shutterSpeed) + "\n" +
                this.getClass().getSimpleName() + ": " +
                "zoomRatio=" + zoomRatio +
                ", sensorGyroState=" + sensorGyroState +
                ", jpegOrientation=" + jpegOrientation +
                ", cameraId='" + cameraId + '\'' +
                ", sensorName='" + sensorName + '\'' +
                ", faceToneWeight=" + faceToneWeight +
                ", sceneDetectionInfo=" + sceneDetectionInfo +
                ", noiseIndex=" + noiseIndex + "\n" +
                this.getClass().getSimpleName() + ": " +
                "blackLevel=" + Arrays.toString(blackLevel) +
                ", sensorGain=" + sensorGain +
                ", drcGain=" + drcGain +
                ", awbGain=" + Arrays.toString(awbGain) +
                ", ccm=" + Arrays.toString(ccm) +
                ", rowStride=" + rowStride +
                ", heightSlice=" + heightSlice +
                ", rawSensorInfo=" + Arrays.toString(rawSensorInfo) +
                ", lensShadingMapInfo=" + Arrays.toString(lensShadingMapInfo) +
                ", lensShadingMap=" + Arrays.toString(lensShadingMap) +
                ", captureType=" + captureType +
                ", processType=" + processType +
                ", ev=" + ev +
                ", lensFocusDistance=" + lensFocusDistance +
                ", cropRegion=" + cropRegion;
    }
}
