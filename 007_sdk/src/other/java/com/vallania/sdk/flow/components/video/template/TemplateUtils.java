/*
 * Holds shared state for the templates, namely a process-wide viewer counter starting at 158 and
 * one shared Random, plus a helper that works out how much a buyer saves between an original and a
 * current price.
 */
package com.vallania.sdk.flow.components.video.template;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class TemplateUtils {
    // 观看人数，每次随机递增
    public static final AtomicInteger watchCount = new AtomicInteger(158);

    public static final Random random = new Random();

    /**
     * Returns the saving as plain text, or null when either price is null, both strings are equal,
     * the current price is not below the original, or parsing fails; absolute values are used, so
     * "-5" counts as 5.
     */
    public static String computeSavings(String priceStr, String originPriceStr) {
        if (priceStr == null || originPriceStr == null) return null;
        try {
            if (priceStr.equals(originPriceStr)) return null;
            BigDecimal price = new BigDecimal(priceStr).abs();
            BigDecimal originPrice = new BigDecimal(originPriceStr).abs();
            if (price.compareTo(originPrice) >= 0) return null;
            BigDecimal savings = originPrice.subtract(price);
            // The result is rounded half-up to cents and then has trailing zeros stripped: "19.99"
            // against "25" gives "5.01", and "10" against "12.50" gives "2.5".
            savings = savings.setScale(2, RoundingMode.HALF_UP);
            return savings.stripTrailingZeros().toPlainString();
        } catch (Exception e) {
            return null;
        }
    }

}
