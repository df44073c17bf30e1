package com.tutk.IOTC;

/**
 * The service regions a device or the SDK can be set to.
 */
public enum TUTKRegion {
    REGION_ALL(0),
    REGION_CN(1),
    REGION_EU(2),
    REGION_US(3),
    REGION_ASIA(4);

    private final int value;

    TUTKRegion(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Null when no region has this value.
     */
    public static TUTKRegion toRegion(int value) {
        for (TUTKRegion region : values()) {
            if (region.value == value) {
                return region;
            }
        }
        return null;
    }
}
