package com.vallania.sdk.base.common.metadata;

/** Another name callers use for {@link MetadataHolder}'s one {@link DeviceMetadata}. */
public final class DeviceNetworkState {
    public static final DeviceMetadata instance = MetadataHolder.INSTANCE;

    private DeviceNetworkState() {
    }
}
