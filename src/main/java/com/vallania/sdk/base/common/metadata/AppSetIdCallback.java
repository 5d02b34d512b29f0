package com.vallania.sdk.base.common.metadata;

/** {@link MetaPrefSaver} as the result callback DeviceMetaData hands the id task. */
public final class AppSetIdCallback extends MetaPrefSaver {
    public AppSetIdCallback(DeviceMetaData deviceInfo) {
        super(deviceInfo);
    }

    public void onResult(String id) {
        saveMetaValue(id);
    }
}
