/*
 * Carries four numeric values describing one dynamic-shot capture. They are fixed at construction
 * and exposed only through getters. A nested enum turns a numeric mode code back into its constant
 * name. toString prints the processing mode, condition, extra info and device info in hex, and
 * adds the text PublicMetadata.getDsMode returns for the condition value. Nothing in the outer
 * class calls the enum's lookup.
 */
package com.samsung.android.camera.core2.container;

import com.samsung.android.camera.core2.PublicMetadata;

import java.util.Locale;
import java.util.Objects;

public class DynamicShotInfo
{
    /**
     * Each constant carries one numeric code. The codes are not declared in ascending order (the
     * LITE and AIF entries follow the 0x78 group), but every code appears only once, so scan order
     * never changes which name is found.
     */
    public enum DynamicShotMode
    {
        SINGLE(0),

        HIFI_PICK(0x0A),
        HIFI_MERGE_DEBLUR(0x0B),
        HIFI_MERGE_OIS(0x0C),
        HIFI_MERGE_SR(0x0D),
        HIFI_MERGE_ZSL(0x0E),
        HIFI_MERGE_FLASH(0x0F),

        MFHDR_MERGE(0x14),
        MFHDR_REMOSAIC_MERGE(0x15),
        QM3_LOIS_MFHDR_MERGE(0x16),
        QM4_MFHDR_MERGE(0x17),
        QM5_MFHDR_MERGE(0x18),
        QM6_MFHDR_MERGE(0x19),
        QM7_MFHDR_MERGE(0x1A),
        QZM5_MFHDR_MERGE(0x1C),
        QZM7_MFHDR_MERGE(0x1D),

        LLHDR_MERGE(0x1E),
        QM3_LOIS_LLHDR_MERGE(0x1F),
        QM4_LZSR_LLHDR_MERGE(0x20),
        QM5_LLHDR_MERGE(0x21),
        QM6_LLHDR_MERGE(0x22),
        QM7_LLHDR_MERGE(0x23),
        QZM5_LLHDR_MERGE(0x25),
        QZM7_LLHDR_MERGE(0x26),
        DEBLUR_VEHDR_LLHDR_MERGE(0x27),

        DUAL_BOKEH_LLS(0x28),
        DUAL_BOKEH_HDR(0x29),
        DUAL_BOKEH_LLHDR(0x2A),
        DUAL_BOKEH_SR(0x2B),
        DUAL_BOKEH_SR_HDR(0x2C),

        DEBLUR_VENR_LLHDR_MERGE(0x3C),

        MF_SR_MERGE(0x46),
        MF_SR_MERGE_REMOSAIC(0x4B),

        SUPER_NIGHT_HANDHELD(0x50),
        SUPER_NIGHT_TRIPOD(0x51),
        SUPER_NIGHT_TRIPOD_LE(0x52),
        SUPER_NIGHT_EXTREME_DARK(0x53),


        HIGHRES_MERGE(0x5A),
        HIGHRES_LLHDR_MERGE(0x5B),

        IMG_ENHANCE_MERGE(0x78),
        IMG_ENHANCE_LLHDR_MERGE(0x79),
        IMG_ENHANCE_MFHDR_MERGE(0x7A),

        LITE_MERGE(0x64),
        LITE_LLHDR_MERGE(0x65),

        AIF_MERGE(0x6E),

        SS_HDR_MERGE(0x96);

        private int dsMode;

        DynamicShotMode(int dsMode)
        {
            this.dsMode = dsMode;
        }

        /**
         * Compares the argument against each constant's code in declaration order and returns the
         * first matching name; for example 0x2A (42) returns "DUAL_BOKEH_LLHDR". An unmatched
         * value such as 7 returns a message containing 7 instead of null, so callers always get a
         * non-null string.
         */
        public static String getDsModeName(int dsMode)
        {
            for (DynamicShotMode entry : DynamicShotMode.values())
            {
                if (Objects.equals(dsMode, convertHexToDecimal(entry.dsMode)))
                {
                    return entry.name();
                }
            }
            return String.format(Locale.UK, "Can't find dsMode's name about %d", dsMode);
        }

        /**
         * String.valueOf writes the int in plain decimal with no 0x or leading-zero prefix, so
         * Integer.decode reads it back as the same number: 0x0B is 11, becomes "11", and decodes
         * to 11.
         */
        private static Integer convertHexToDecimal(int dsMode)
        {
            return Integer.decode(String.valueOf(dsMode));
        }
    }

    public DynamicShotInfo(int processingMode, int dsCondition, int dsExtraInfo, long dsDeviceInfo)
    {
        this.mProcessingMode = processingMode;
        this.mDsCondition = dsCondition;
        this.mDsExtraInfo = dsExtraInfo;
        this.mDsDeviceInfo = dsDeviceInfo;
    }

    @Override
    public String toString()
    {
        return String.format(Locale.UK,
                "processingMode = 0x%X, dsCondition = 0x%X, dsMode = %s, dsExtraInfo = 0x%X, dsDeviceInfo = 0x%X",
                mProcessingMode, mDsCondition, PublicMetadata.getDsMode(mDsCondition), mDsExtraInfo, mDsDeviceInfo);
    }

    public int getProcessingMode()
    {
        return mProcessingMode;
    }

    public int getDsCondition()
    {
        return mDsCondition;
    }

    public int getDsExtraInfo()
    {
        return mDsExtraInfo;
    }

    public long getDsDeviceInfo()
    {
        return mDsDeviceInfo;
    }

    private int mProcessingMode;

    private int mDsCondition;
    private int mDsExtraInfo;
    private long mDsDeviceInfo;
}
