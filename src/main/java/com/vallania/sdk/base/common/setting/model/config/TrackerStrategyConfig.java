package com.vallania.sdk.base.common.setting.model.config;

/**
 * The tracker strategy section of the global config: how long, in seconds, a tracking event
 * stays worth sending (expireTime, 60 unless the setting says otherwise).
 */
public final class TrackerStrategyConfig {
    public int expireTime = 60;
}
