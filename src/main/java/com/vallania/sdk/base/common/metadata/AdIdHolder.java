package com.vallania.sdk.base.common.metadata;

/**
 * Carries a RootCheckTask into AdvertisingIdUtils.loadAdvertisingId, which stores the advertising
 * id it finds on the task's DeviceProfile.
 */
public final class AdIdHolder {
    public final RootCheckTask owner;

    public AdIdHolder(RootCheckTask owner) {
        this.owner = owner;
    }
}
