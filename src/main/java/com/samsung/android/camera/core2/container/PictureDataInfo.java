/*
 * Describes one picture: an int image format, its size, the CaptureResult it came with, a
 * processed-option value and a PicType. The chosen constructor fixes all of these except
 * processedOption, which also has a setter.
 */
package com.samsung.android.camera.core2.container;

import android.hardware.camera2.CaptureResult;
import android.util.Size;

public class PictureDataInfo
{
    public enum PicType
    {
        UNDEFINED,
        FIRST,
        SECOND,
        THIRD
    }

    public enum PicFormat
    {
        COMP,
        UN_COMP,
        RAW,
    }

    /**
     * One value for the processed option; the code here only stores and returns the option, never
     * testing it against this constant.
     */
    public static final int PROCESSED_OPTION_ULTRA_WIDE_DISTORTION = 1;

    private PicType mPicType = PicType.UNDEFINED;

    private int mFormat;
    private Size mSize;
    private CaptureResult mResult;
    private int mProcessedOption;

    /**
     * This and the four-argument form leave picType at UNDEFINED, and this one also leaves
     * processedOption at 0.
     */
    public PictureDataInfo(int imageFormat, Size size, CaptureResult captureResult)
    {
        mFormat = imageFormat;
        mSize = size;
        mResult = captureResult;
    }

    public PictureDataInfo(int imageFormat, Size size, CaptureResult captureResult, int processedOption)
    {
        mFormat = imageFormat;
        mSize = size;
        mResult = captureResult;
        mProcessedOption = processedOption;
    }

    public PictureDataInfo(int imageFormat, Size size, CaptureResult captureResult, int processedOption, PicType picType)
    {
        mFormat = imageFormat;
        mSize = size;
        mResult = captureResult;
        mProcessedOption = processedOption;
        mPicType = picType;
    }

    public CaptureResult getCaptureResult()
    {
        return mResult;
    }

    public int getImageFormat()
    {
        return mFormat;
    }

    public PicType getPicType()
    {
        return mPicType;
    }

    public Size getSize()
    {
        return mSize;
    }

    public int getProcessedOption()
    {
        return mProcessedOption;
    }

    public void setProcessedOption(int option)
    {
        mProcessedOption = option;
    }

}
