/*
 * Maps one-based status values to zero-based indexes and copies leading parts of the value table.
 */
package com.vallania.sdk.base.common.campaign;

/**
 * Holds the values 1 to 27 and converts a value to its zero-based ordinal.
 */
public abstract class CampaignStatusCodes {

    public static final int[] values = new int[]{
        1,
        2,
        3,
        4,
        5,
        6,
        7,
        8,
        9,
        10,
        11,
        12,
        13,
        14,
        15,
        16,
        17,
        18,
        19,
        20,
        21,
        22,
        23,
        24,
        25,
        26,
        27,
    };


    /**
     * Zero makes throw null raise a NullPointerException; any other value just loses 1 with no
     * range check, e.g. 5 gives 4.
     */
    public static int toOrdinal(int value) {
        switch (value) {
            case 0:
                throw null;
            default:
                return value - 1;
        }
    }

    /**
     * A limit above 27 makes arraycopy throw; a negative one fails at array creation.
     */
    public static int[] copyFirst(int limit) {
        int[] result = new int[limit];
        System.arraycopy(values, 0, result, 0, limit);
        return result;
    }

}
