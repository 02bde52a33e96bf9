package com.galdelio.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Distance between coordinates and number/size formatting.
 */
public class MathUtils {

    private static final double EARTH_RADIUS = 6378137;// 赤道半径(米)

    /**
     * Great-circle distance in metres between two points given as longitude, latitude.
     */
    public static double calculateDistance(Double lng1, Double lat1, Double lng2, Double lat2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = Math.toRadians(lng1) - Math.toRadians(lng2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        return s * EARTH_RADIUS;
    }

    /**
     * Bytes as text in the largest fitting unit, two decimals above bytes: 1536 gives "1.50KB",
     * 512 gives "512B".
     */
    public static String formatSize(long bytes) {
        String[] units = {"B", "KB", "MB", "GB"};
        int sizeType = 1;
        while (sizeType < units.length && bytes >= 1L << (10 * sizeType)) {
            sizeType++;
        }
        if (sizeType == 1) {
            return bytes + units[0];
        }
        return BigDecimal.valueOf(convertSize(bytes, sizeType)).setScale(2, RoundingMode.HALF_UP)
                .toPlainString() + units[sizeType - 1];
    }

    /**
     * Bytes in the unit sizeType names (1 B, 2 KB, 3 MB, 4 GB), rounded to two decimals.
     */
    public static double convertSize(long bytes, int sizeType) {
        return BigDecimal.valueOf(bytes)
                .divide(BigDecimal.valueOf(1L << (10 * (sizeType - 1))), 2, RoundingMode.HALF_UP)
                .doubleValue();
    }

    /**
     * The number without exponent or trailing zeros: 1.50 gives "1.5", 2.0E7 gives "20000000".
     */
    public static String toPlainString(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
