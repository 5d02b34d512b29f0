package com.vallania.sdk.flow.components.video.template;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Template-related utility class
 *
 * <p>
 * 1. Dynamic viewer count
 * 2. Calculate the amount saved between the discounted price and the original price
 */
public abstract class TemplateUtils {

    // Viewer count
    public static final AtomicInteger watchingCount = new AtomicInteger(158);
    // Random increment for the viewer count
    public static final Random random = new Random();

    /**
     * Calculate the amount saved between the discounted price and the original price
     *
     * @param discountPrice discounted price
     * @param originPriceStr original price
     * @return amount saved
     */
    public static String calculateSavings(String discountPrice, String originPriceStr) {
        // Either price missing means no saving is reported.
        if (discountPrice == null || originPriceStr == null) {
            return null;
        }
        try {
            // Identical strings skip parsing. Equal values written differently, such as "10" and
            // "10.00", are caught by compareTo below.
            if (discountPrice.equals(originPriceStr)) {
                return null;
            }
            // Signs are dropped, so "-15" is treated as 15.
            BigDecimal discount = new BigDecimal(discountPrice).abs();
            BigDecimal original = new BigDecimal(originPriceStr).abs();
            // No saving is reported when the discounted price is not below the original.
            if (discount.compareTo(original) >= 0) {
                return null;
            }
            // Example: 19.99 − 14.5 gives "5.49", and 20 − 15 gives "5". toPlainString prints 60 −
            // 10 as "50", not "5E+1".
            return original.subtract(discount)
                    .setScale(2, RoundingMode.HALF_UP)
                    .stripTrailingZeros()
                    .toPlainString();
        } catch (Exception e) {
            return null;
        }
    }
}
