package com.vallania.sdk.base.common.metadata;

/** {@link KeyPrefSaver} as the result callback DeviceMetaData hands the id task. */
public final class GaidCallback extends KeyPrefSaver {
    public GaidCallback(DeviceMetaData deviceInfo) {
        super(deviceInfo);
    }

    public void onResult(String id) {
        saveKey(id);
    }
}
