/*
 * Orders map entries by their Long value in ascending order, so the smallest (oldest) timestamp
 * sorts first.
 */
package com.vallania.sdk.base.common;

import java.util.Comparator;
import java.util.Map;

/**
 * @ClassName EntryValueComparator
 * @Description 按value时间戳排序（最旧的在前）
 */
public final class EntryValueComparator implements Comparator<Map.Entry<String, Long>> {
    @Override
    public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
        // A null value is treated as Long.MIN_VALUE, so such entries sort ahead of every real
        // timestamp.
        long value1 = o1.getValue() == null ? Long.MIN_VALUE : o1.getValue();
        long value2 = o2.getValue() == null ? Long.MIN_VALUE : o2.getValue();
        return Long.compare(value1, value2);
    }
}
