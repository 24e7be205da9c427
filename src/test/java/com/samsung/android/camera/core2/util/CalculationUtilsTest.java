package com.samsung.android.camera.core2.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CalculationUtilsTest {
    @Test
    public void exifValuesComeOutInExactDecimals() {
        // f/1.8 stored times 100, as JpegUtils and DngUtils store the f-number
        assertEquals(180, CalculationUtils.multiply(1.8f, 100).intValue());
        assertEquals(220, CalculationUtils.multiply(2.2f, 100).intValue());
        // 1/30 s exposure, as JpegUtils stores its reciprocal
        assertEquals(30, CalculationUtils.divide(1_000_000_000L, 33_333_333L, 1).intValue());
    }
}
