package com.vallania.sdk.base.common.metadata;

/** Another name callers use for {@link MetadataHolder}'s one {@link DeviceMetadata}. */
public final class MetadataManager {
    public static final DeviceMetadata instance = MetadataHolder.INSTANCE;
    public static final DeviceMetadata INSTANCE = MetadataHolder.INSTANCE;
    public static final DeviceMetadata metadata = MetadataHolder.INSTANCE;

    private MetadataManager() {
    }
}
