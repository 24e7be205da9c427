/*
 * Describes what a camera device is configured with: the main preview surface with its size and
 * source class, recorder and extra surfaces, a picture encode format, preview callback sizes,
 * three picture callback image size configs and a Parameters object. Callers fill it through the
 * full constructor or the setters, and equals and hashCode compare all twelve fields. Parameters
 * keeps each session setting twice, in a typed field and in a map from vendor CaptureRequest keys
 * to plain values. Each of its setters updates both in one expression, so getSessionKeys reflects
 * every value set through them.
 */
package com.samsung.android.camera.core2.container;

import android.hardware.camera2.CaptureRequest;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceConfiguration {
    public static final int PICTURE_ENCODE_FORMAT_JPEG = 256;

    public static final int PICTURE_ENCODE_FORMAT_HEIF = -1;

    private int pictureEncodeFormat = PICTURE_ENCODE_FORMAT_JPEG;

    private Size mainPreviewCbSize;

    private Size subPreviewCbSize;

    private PicCbImgSizeConfig firstPicCbImgSizeConfig;

    private PicCbImgSizeConfig secondPicCbImgSizeConfig;

    private PicCbImgSizeConfig thirdPicCbImgSizeConfig;

    private Surface mainPreviewSurface;

    private Size mainPreviewSurfaceSize;

    /**
     * Compared with equals, so two configurations match only if they hold the same Class object.
     */
    private Class<?> mainPreviewSurfaceSource;

    private Surface recorderSurface;

    private Surface extraSurface;

    /**
     * Compared by reference in equals and hashCode, because Parameters overrides neither method.
     */
    private Parameters parameters;

    /**
     * Every field except pictureEncodeFormat stays null until its setter is called; that one
     * starts as JPEG.
     */
    public DeviceConfiguration() {

    }

    /**
     * Stores every argument as given, with no null checks. The pictureEncodeFormat argument here
     * replaces the JPEG default.
     */
    public DeviceConfiguration(Surface mainPreviewSurface, Size mainpreviewSurfaceSize, Class<?>
            mainpreviewSurfaceSource,
                               Surface recorderSurface, Surface extraSurface, int
                                       pictureEncodeFormat,
                               Size mainPreviewCbSize, Size subPreviewCbSize,
                               PicCbImgSizeConfig firstPicCbImgSizeConfig,
                               PicCbImgSizeConfig secondPicCbImgSizeConfig,
                               PicCbImgSizeConfig thirdPicCbImgSizeConfig, Parameters parameters)

    {
        this.mainPreviewSurface = mainPreviewSurface;
        this.mainPreviewSurfaceSize = mainpreviewSurfaceSize;
        this.mainPreviewSurfaceSource = mainpreviewSurfaceSource;
        this.recorderSurface = recorderSurface;
        this.extraSurface = extraSurface;
        this.pictureEncodeFormat = pictureEncodeFormat;
        this.mainPreviewCbSize = mainPreviewCbSize;
        this.subPreviewCbSize = subPreviewCbSize;
        this.firstPicCbImgSizeConfig = firstPicCbImgSizeConfig;
        this.secondPicCbImgSizeConfig = secondPicCbImgSizeConfig;
        this.thirdPicCbImgSizeConfig = thirdPicCbImgSizeConfig;
        this.parameters = parameters;

    }


    /**
     * Uses Objects.equals, so a null field matches only a null field, and pictureEncodeFormat is
     * boxed for the comparison. The check uses instanceof rather than getClass, so a subclass
     * instance can equal a base instance.
     */
    @Override
    public boolean equals(Object o) {
        return this == o ||
                (o instanceof DeviceConfiguration) &&
                        Objects.equals(mainPreviewSurface, (((DeviceConfiguration) o).mainPreviewSurface)) &&
                        Objects.equals(mainPreviewSurfaceSize, (((DeviceConfiguration) o).mainPreviewSurfaceSize)) &&
                        Objects.equals(mainPreviewSurfaceSource, (((DeviceConfiguration) o).mainPreviewSurfaceSource)) &&
                        Objects.equals(recorderSurface, (((DeviceConfiguration) o).recorderSurface)) &&
                        Objects.equals(extraSurface, (((DeviceConfiguration) o).extraSurface)) &&
                        Objects.equals(pictureEncodeFormat, (((DeviceConfiguration) o).pictureEncodeFormat)) &&
                        Objects.equals(mainPreviewCbSize, (((DeviceConfiguration) o).mainPreviewCbSize))&&
                        Objects.equals(subPreviewCbSize, (((DeviceConfiguration) o).subPreviewCbSize))&&
                        Objects.equals(firstPicCbImgSizeConfig, (((DeviceConfiguration) o).firstPicCbImgSizeConfig))&&
                        Objects.equals(secondPicCbImgSizeConfig, (((DeviceConfiguration)o).secondPicCbImgSizeConfig))&&
                        Objects.equals(thirdPicCbImgSizeConfig, (((DeviceConfiguration)o).thirdPicCbImgSizeConfig))&&
                        Objects.equals(parameters,((DeviceConfiguration)o).parameters);
    }


    /**
     * SOURCE retention makes the compiler discard this annotation, so it never reaches class files
     * or runtime reflection. It declares no elements.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PictureEncodeFormat {
    }

    public Parameters getParameters() {
        return parameters;
    }

    /**
     * Only the reference is replaced. Because the settings map belongs to the Parameters object,
     * later changes made through that object are seen through this configuration too.
     */
    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }


    public int getPictureEncodeFormat() {
        return pictureEncodeFormat;
    }

    /**
     * Accepts any int without checking it against the two constants above.
     */
    public void setPictureEncodeFormat(int pictureEncodeFormat) {
        this.pictureEncodeFormat = pictureEncodeFormat;
    }

    public Size getMainPreviewCbSize() {
        return mainPreviewCbSize;
    }

    public void setMainPreviewCbSize(Size previewCallBackSize) {
        this.mainPreviewCbSize = previewCallBackSize;
    }

    public Size getSubPreviewCbSize() {
        return subPreviewCbSize;
    }

    public void setSubPreviewCbSize(Size previewCallBackSubSize) {
        this.subPreviewCbSize = previewCallBackSubSize;
    }

    public PicCbImgSizeConfig getFirstPicCbImgSizeConfig() {
        return firstPicCbImgSizeConfig;
    }

    public void setFirstPicCbImgSizeConfig(PicCbImgSizeConfig firstPiccallBackSize) {
        this.firstPicCbImgSizeConfig = firstPiccallBackSize;
    }

    public PicCbImgSizeConfig getSecondPicCbImgSizeConfig() {
        return secondPicCbImgSizeConfig;
    }

    public void setSecondPicCbImgSizeConfig(PicCbImgSizeConfig second) {
        this.secondPicCbImgSizeConfig = second;
    }

    public PicCbImgSizeConfig getThirdPicCbImgSizeConfig() {
        return thirdPicCbImgSizeConfig;
    }

    public void setThirdPicCbImgSizeConfig(PicCbImgSizeConfig thirdpicCallBackSize) {
        this.thirdPicCbImgSizeConfig = thirdpicCallBackSize;
    }

    public Surface getMainPreviewSurface() {
        return mainPreviewSurface;
    }

    public void setMainPreviewSurface(Surface previewSurface) {
        this.mainPreviewSurface = previewSurface;
    }

    public Size getMainPreviewSurfaceSize() {
        return mainPreviewSurfaceSize;
    }
    public void setMainPreviewSurfaceSize(Size previewSurfaceSize) {
        this.mainPreviewSurfaceSize = previewSurfaceSize;
    }

    public Class<?> getMainPreviewSurfaceSource() {
        return mainPreviewSurfaceSource;
    }

    public void setMainPreviewSurfaceSource(Class<?> previewSurfaceSource) {
        this.mainPreviewSurfaceSource = previewSurfaceSource;
    }

    public Surface getRecorderSurface() {
        return recorderSurface;
    }

    public void setRecorderSurface(Surface recorderSurface) {
        this.recorderSurface = recorderSurface;
    }

    public Surface getExtraSurface() {
        return extraSurface;
    }

    public void setExtraSurface(Surface extraSurface) {
        this.extraSurface = extraSurface;
    }

    /**
     * The hash is built from the same fields that equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mainPreviewSurface, mainPreviewSurfaceSize, mainPreviewSurfaceSource,
                recorderSurface, extraSurface, pictureEncodeFormat, mainPreviewCbSize, subPreviewCbSize,
                firstPicCbImgSizeConfig, secondPicCbImgSizeConfig, thirdPicCbImgSizeConfig, parameters);
    }

    /**
     * Appends only non-null fields, each prefixed with a comma and a space, so the text starts
     * with a comma when mainPreviewSurface is null. Locale.UK keeps the formatting independent of
     * the device locale.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        Optional.ofNullable(mainPreviewSurface)
                .ifPresent(previewSurface -> {
                    stringBuilder.append(String.format(Locale.UK, "mainPreviewSurface = %s", previewSurface));
                });
        Optional.ofNullable(mainPreviewSurfaceSize)
                .ifPresent(previewSurfaceSize -> {
                    stringBuilder.append(String.format(Locale.UK, ", mainPreviewSurfaceSize = %s", previewSurfaceSize));
                });
        Optional.ofNullable(mainPreviewSurfaceSource)
                .ifPresent(previewSurfaceSource -> {
                    stringBuilder.append(String.format(Locale.UK, ", mainPreviewSurfaceSource = %s",
                            previewSurfaceSource));
                });
        Optional.ofNullable(recorderSurface)
                .ifPresent(recorderSurface -> {
                    stringBuilder.append(String.format(Locale.UK, ", RecorderSurface = %s", recorderSurface));
                });
        Optional.ofNullable(extraSurface)
                .ifPresent(extraSurface -> {
                    stringBuilder.append(String.format(Locale.UK, ", ExtraSurface = %s", extraSurface));
                });

        Optional.ofNullable(mainPreviewSurfaceSize)
                .ifPresent(previewSurfaceSize -> {
                    stringBuilder.append(String.format(Locale.UK, ", PreviewSurfaceSize = %s", previewSurfaceSize));
                });

        // Always printed, even at its default, as a decimal number.
        stringBuilder.append(String.format(Locale.UK, ", PictureEncodeFormat = %s", pictureEncodeFormat));

        Optional.ofNullable(firstPicCbImgSizeConfig)
                .ifPresent(firstPicSize -> {
                    stringBuilder.append(String.format(Locale.UK, ", FirstPicCbImgSizeConfig = %s", firstPicSize));
                });
        Optional.ofNullable(secondPicCbImgSizeConfig)
                .ifPresent(secondPicSize -> {
                    stringBuilder.append(String.format(Locale.UK, ", SecondPicCbImgSizeConfig = %s", secondPicSize));
                });
        Optional.ofNullable(thirdPicCbImgSizeConfig)
                .ifPresent(thirdPicSize -> {
                    stringBuilder.append(String.format(Locale.UK, ", ThirdPicCbImgSizeConfig = %s", thirdPicSize));
                });
        Optional.ofNullable(parameters)
                .ifPresent(parameters -> {
                    // Shows only the identity hash of Parameters in hex, not its settings, which
                    // matches the reference comparison in equals.
                    stringBuilder.append(String.format(Locale.UK, ", Parameters = %s", Integer.toHexString(System.identityHashCode(parameters))));
                });
        return stringBuilder.toString();
    }

    /**
     * Enum settings are written to sessionKeys as their int value; the other settings are written
     * as the boxed value itself.
     */
    public static class Parameters {

        /**
         * ConcurrentHashMap rejects null keys and values, so any setter given null ends in a
         * NullPointerException.
         */
        private final Map<CaptureRequest.Key<?>, Object> sessionKeys = new ConcurrentHashMap<>();

        private RecordingDrMode recordingDrMode;
        private Integer recordingExtraMode;
        private SensorFlipMode sensorFlipMode = null;
        private SsmShotMode ssmShotMode;
        private StreamType streamType;
        private Integer maxFps;
        private Byte swVdis;
        private Boolean swSuperVdis;
        private Boolean videoBeautyFace;

        /**
         * Seeds seven settings: max fps 0, software stabilisation 0, super stabilisation and
         * beauty face false, and the SDR, UNKNOWN and FULL enum values, which all map to 0. Sensor
         * flip mode and recording extra mode get no map entry until their setters run.
         */
        public Parameters() {
            // Each put assigns the field inside its argument, so the field and the map start with
            // the same value.
            sessionKeys.put(SemCaptureRequest.CONTROL_RECORDING_MAX_FPS, maxFps = 0);
            sessionKeys.put(SemCaptureRequest.CONTROL_SW_VIDEO_STABILIZATION, swVdis = (byte) 0);
            sessionKeys.put(SemCaptureRequest.CONTROL_SW_SUPER_VIDEO_STABILIZATION, swSuperVdis = false);
            sessionKeys.put(SemCaptureRequest.CONTROL_VIDEO_BEAUTY_FACE, videoBeautyFace = false);
            sessionKeys.put(SemCaptureRequest.CONTROL_RECORDING_DR_MODE, (recordingDrMode = RecordingDrMode.MODE_SDR).getValue());
            sessionKeys.put(SemCaptureRequest.CONTROL_SSM_SHOT_MODE, (ssmShotMode = SsmShotMode.MODE_UNKNOWN).getValue());
            sessionKeys.put(SemCaptureRequest.SENSOR_STREAM_TYPE, (streamType = StreamType.TYPE_FULL).getValue());
        }

        /**
         * getValue supplies the int that the setter writes to sessionKeys; MODE_SDR's 0 is the
         * constructor default.
         */
        public enum RecordingDrMode {
            MODE_SDR(0), MODE_HDR10(1), MODE_3HDR(2);

            int value;

            RecordingDrMode(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        public enum SsmShotMode {
            MODE_UNKNOWN(0), MODE_MULTI(1), MODE_SINGLE(2), MODE_MULTI_FRC(3), MODE_SINGLE_FRC(4);

            int value;

            SsmShotMode(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        /**
         * The values are bit flags. 0x3 combines horizontal 0x1 with vertical 0x2, and the
         * physical modes use the separate bits 0x4 and 0x8.
         */
        public enum SensorFlipMode {
            FLIP_MODE_NONE(0x0),
            FLIP_MODE_HORIZONTAL(0x1),
            FLIP_MODE_VERTICAL(0x2),
            FLIP_MODE_HORIZONTAL_VERTICAL(0x3),
            FLIP_MODE_PHYSICAL_HORIZONTAL(0x4),
            FLIP_MODE_PHYSICAL_VERTICAL(0x8);

            int value;

            SensorFlipMode(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        public enum StreamType {
            TYPE_FULL(0), TYPE_CROP(1);

            int value;

            StreamType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        /**
         * Returns the live map, not a copy. Entries written through it do not change the typed
         * fields that the getters return.
         */
        public Map<CaptureRequest.Key<?>, Object> getSessionKeys() {
            return sessionKeys;
        }

        public RecordingDrMode getRecordingDrMode() {
            return recordingDrMode;
        }

        /**
         * A null mode throws NullPointerException from getValue after the field has already been
         * set to null, so the map keeps its previous value. The other enum setters behave the same
         * way.
         */
        public void setRecordingDrMode(RecordingDrMode recordingDrMode) {
            sessionKeys.put(SemCaptureRequest.CONTROL_RECORDING_DR_MODE, (this.recordingDrMode = recordingDrMode).getValue());
        }

        /**
         * Null until setRecordingExtraMode is called.
         */
        public Integer getRecordingExtraMode() {
            return recordingExtraMode;
        }

        /**
         * A null argument is assigned to the field and then rejected by the map with a
         * NullPointerException.
         */
        public void setRecordingExtraMode(Integer recordingExtraMode) {
            sessionKeys.put(SemCaptureRequest.CONTROL_RECORDING_EXTRA_MODE, (this.recordingExtraMode = recordingExtraMode));
        }

        /**
         * Null until setSensorFlipMode is called, since the constructor seeds no flip mode.
         */
        public SensorFlipMode getSensorFlipMode() {
            return sensorFlipMode;
        }

        public void setSensorFlipMode(SensorFlipMode sensorFlipmode) {
            sessionKeys.put(SemCaptureRequest.SENSOR_SENSOR_FLIP_MODE, (sensorFlipMode = sensorFlipmode).getValue());
        }

        public SsmShotMode getSsmShotMode() {
            return ssmShotMode;
        }

        public void setSsmShotMode(SsmShotMode ssmShotMode) {
            sessionKeys.put(SemCaptureRequest.CONTROL_SSM_SHOT_MODE, (this.ssmShotMode = ssmShotMode).getValue());
        }

        public StreamType getStreamType() {
            return streamType;
        }

        public void setStreamType(StreamType streamType) {
            sessionKeys.put(SemCaptureRequest.SENSOR_STREAM_TYPE, (this.streamType = streamType).getValue());
        }

        public Integer getMaxFps() {
            return maxFps;
        }

        public void setMaxFps(Integer maxFps) {
            sessionKeys.put(SemCaptureRequest.CONTROL_RECORDING_MAX_FPS, (this.maxFps = maxFps));
        }

        public Byte getSwVdis() {
            return swVdis;
        }

        /**
         * The map holds a Byte for this key, not an Integer, because the value is stored as it is
         * boxed.
         */
        public void setSwVdis(Byte swVdis) {
            sessionKeys.put(SemCaptureRequest.CONTROL_SW_VIDEO_STABILIZATION, (this.swVdis = swVdis));
        }

        public Boolean getSwSuperVdis() {
            return swSuperVdis;
        }

        public void setSwSuperVdis(Boolean swSuperVdis) {
            sessionKeys.put(SemCaptureRequest.CONTROL_SW_SUPER_VIDEO_STABILIZATION, (this.swSuperVdis = swSuperVdis));
        }

        public Boolean getVideoBeautyFace() {
            return videoBeautyFace;
        }

        public void setVideoBeautyFace(Boolean videoBeautyFace) {
            sessionKeys.put(SemCaptureRequest.CONTROL_VIDEO_BEAUTY_FACE, (this.videoBeautyFace = videoBeautyFace));
        }
    }

}
