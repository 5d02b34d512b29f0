/*
 * Computes how much lower a current price is than an original price, both given as decimal
 * strings. The result is a plain-text amount, or null when there is no positive saving or either
 * input is missing or unparsable.
 */
package com.vallania.sdk.flow.components.video.template;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PriceUtils {
    public static final AtomicInteger watchCount = new AtomicInteger(158);
    public static final Random random = new Random();

    public static String calculateSaving(String priceStr, String originalPriceStr) {
        // 入参基础非空校验
        if (priceStr == null || originalPriceStr == null) {
            return null;
        }

        try {
            // 现价与原价字符串相同时无差额
            priceStr = priceStr.equals(originalPriceStr) ? null: priceStr;
            if (priceStr == null) {
                return null;
            }

            // 取绝对值
            BigDecimal originalPriceDecimal = new BigDecimal(originalPriceStr).abs();
            BigDecimal priceDecimal = new BigDecimal(priceStr).abs();

            // compareTo：返回值 -1(小于) 0(等于) 1(大于)
            int compareResult = priceDecimal.compareTo(originalPriceDecimal);
            // 判断 现价 ≥ 原价/原价无优惠，直接返回null
            if (compareResult >= 0) {
                return null;
            }

            // 原价 - 现价 精准减法运算，避免float/double精度丢失
            BigDecimal differenceDecimal = originalPriceDecimal.subtract(priceDecimal);

            // Example: original "99.999" and price "80" give 19.999. That rounds to 20.00, strips
            // to 2E+1, and prints as "20". Plain text avoids exponent output.
            String formatResult = differenceDecimal
                    .setScale(2, RoundingMode.HALF_UP)
                    .stripTrailingZeros()
                    .toPlainString();
            // 返回差额
            return formatResult;

        } catch (Exception e) {
            // 入参格式错误（非数字字符串），返回null
            return null;
        }
    }
}
