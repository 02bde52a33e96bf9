package com.galdelio.common.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MathUtilsTest {

    @Test
    public void formatsSizesInLargestUnit() {
        assertEquals("512B", MathUtils.formatSize(512));
        assertEquals("1.00KB", MathUtils.formatSize(1024));
        assertEquals("1.50MB", MathUtils.formatSize(1536 * 1024));
        assertEquals("2.00GB", MathUtils.formatSize(2L * 1024 * 1024 * 1024));
        assertEquals(1.5, MathUtils.convertSize(1536 * 1024, 3), 0);
        assertEquals("1.5", MathUtils.toPlainString(1.50));
        assertEquals("20000000", MathUtils.toPlainString(2.0E7));
    }

    @Test
    public void measuresDistanceFromLongitudeLatitude() {
        // One degree of latitude is about 111 km; one degree of longitude at 60° about half that.
        assertEquals(111320, MathUtils.calculateDistance(116.0, 39.0, 116.0, 40.0), 500);
        assertEquals(55660, MathUtils.calculateDistance(10.0, 60.0, 11.0, 60.0), 500);
    }
}
