/*
 * Reads the cache limits from the ad flow config and falls back to 500 MB and a 0.03 share of free
 * space when the config or a key is absent. It then applies the limits to CacheManager and trims
 * the cache immediately, so the trim measures against the new limit.
 */
package com.vallania.sdk.base.common.download.utils;

import com.vallania.sdk.flow.config.AdFlowConfig;

import org.json.JSONObject;

public final class CacheConfigLoader implements Runnable {
    @Override
    public final void run() {
        // Default configuration
        int defaultMaxRamUsage = 500;   // 500MB default
        double defaultRamRatio = 0.03;

        JSONObject config = AdFlowConfig.getInstance().getCacheStrategyConfig();
        if (config != null) {
            try {
                defaultMaxRamUsage = config.optInt("maximumRamUsage", 500);
                defaultRamRatio = config.optDouble("maximumRamUsageRatio", 0.03);
            } catch (Exception e) {
                // Use defaults if parsing fails
            }
        }
        CacheManager.configure(defaultMaxRamUsage, defaultRamRatio);
        CacheManager.trimCache();
    }
}
