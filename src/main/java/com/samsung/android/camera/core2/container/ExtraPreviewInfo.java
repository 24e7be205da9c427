/*
 * Groups a preview timestamp with a row stride and height slice in public fields that the one
 * constructor sets and callers may still reassign.
 */
package com.samsung.android.camera.core2.container;

import androidx.annotation.NonNull;

import java.util.Locale;

public class ExtraPreviewInfo
{
    public long timeStamp;
    public int rowStride;
    public int heightSlice;

    public ExtraPreviewInfo(long _timeStamp, int _rowStride, int _heightSlice)
    {
        this.timeStamp = _timeStamp;
        this.rowStride = _rowStride;
        this.heightSlice = _heightSlice;
    }

    @Override
    @NonNull
    public String toString()
    {
        // Locale.UK fixes the number formatting regardless of the device locale.
        return String.format(Locale.UK,"%s - timeStamp %d, rowStride %d, heightSlice %d",
                this.getClass().getSimpleName(), timeStamp, rowStride, heightSlice);
    }
}
