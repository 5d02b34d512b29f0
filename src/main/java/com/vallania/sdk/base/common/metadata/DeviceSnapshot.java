package com.vallania.sdk.base.common.metadata;

import java.util.Collections;
import java.util.List;

/**
 * The dynamic device state DeviceMetaData collects in one pass and caches for a few seconds:
 * battery, power save, dark mode, do-not-disturb, keyboards, memory, brightness, volume, VPN and
 * proxy, carrier. Unset values keep these defaults.
 */
public final class DeviceSnapshot {
    /** elapsedRealtime when the snapshot was built. */
    public long timestamp;
    public int batteryLevel = -1;
    public boolean charging;
    public boolean powerSaveMode;
    public boolean darkMode;
    public boolean doNotDisturb;
    public List<String> inputLanguages = Collections.emptyList();
    public long totalMemory;
    public long availableMemory;
    public float screenBrightness = -1f;
    public float volumeRatio = -1f;
    public boolean vpnActive;
    public boolean proxyActive;
    public String networkType;
    public String networkOperatorName = "";
    public String simOperatorCode = "";
    public String networkOperatorCode = "";
}
