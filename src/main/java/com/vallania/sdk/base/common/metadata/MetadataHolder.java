package com.vallania.sdk.base.common.metadata;

/**
 * Holds the one {@link DeviceMetadata} of the process, created on first use (after the SDK has
 * set the application context). The other names are the ones other callers use for it.
 */
public final class MetadataHolder {
    public static final DeviceMetadata INSTANCE = new DeviceMetadata();
    public static final DeviceMetadata instance = INSTANCE;
    public static final DeviceMetadata deviceMetadata = INSTANCE;
    public static final DeviceMetadata adEnv = INSTANCE;
    public static final DeviceMetadata metadataManager = INSTANCE;

    private MetadataHolder() {
    }
}
