package com.vallania.sdk.base.common.executor;

/** The device's total memory in MB, read once for sizing the pools; 0 or less while unknown. */
public final class MemoryInfo {
    public static volatile long totalMemory;

    private MemoryInfo() {
    }
}
