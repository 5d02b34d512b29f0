/*
 * Computes a retry delay in milliseconds. A numeric Retry-After header wins and is capped at
 * 10000; otherwise the delay grows exponentially up to 10000, plus up to 20 percent random jitter.
 */
package com.vallania.sdk.base.network;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.Map;
import java.util.Random;

/**
 * HTTP 重试退避工具
 * 计算重试延迟（支持 Retry-After 头和指数退避+抖动）
 */
public abstract class HttpRetryBackoff {

    public static final Random random = new Random();

    /**
     * 计算重试延迟
     *
     * @param attempt 当前重试次数
     * @param headers 响应头（可为 null）
     * @return 延迟毫秒数
     */
    public static long retryDelay(int attempt, Map headers) {
        // Only the exact key Retry-After is checked. A non-numeric value is logged and falls
        // through to the exponential path.
        if (headers != null && headers.containsKey("Retry-After")) {
            try {
                String retryAfter = (String) headers.get("Retry-After");
                if (retryAfter != null) {
                    long seconds = Long.parseLong(retryAfter);
                    return Math.min(seconds * 1000, 10000);
                }
            } catch (NumberFormatException e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [HttpRetryBackoff] delayForHttpError Failed: " + e.getMessage());
            }
        }

        // 指数退避 + 抖动: base * 2^(attempt-1)，再加 0~20% 随机
        long base = (long) (Math.pow(2, attempt - 1) * 1000.0);
        // Attempt 3 gives 4000 plus 0 to 800, while attempt 5 gives 16000, which is capped to
        // 10000 before up to 2000 of jitter is added.
        base = Math.min(base, 10000);
        return base + (long) (random.nextDouble() * (base * 0.2));
    }
}
