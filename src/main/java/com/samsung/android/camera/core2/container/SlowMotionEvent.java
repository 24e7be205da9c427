/*
 * Holds a start and end time in milliseconds as public fields, with a toString that formats them
 * under Locale.UK; nothing enforces start before end.
 */
package com.samsung.android.camera.core2.container;

import androidx.annotation.NonNull;

import java.util.Locale;

public class SlowMotionEvent
{
    public long startMillisecond;
    public long endMillisecond;

    public SlowMotionEvent(long startMillisecond, long endMillisecond)
    {
        this.startMillisecond = startMillisecond;
        this.endMillisecond = endMillisecond;
    }

    @Override
    @NonNull
    public String toString()
    {
        return String.format(Locale.UK, "%s - startMillisecond %d, endMillisecond %d",
                this.getClass().getSimpleName(), startMillisecond, endMillisecond);
    }
}
