/*
 * Computes thread counts and queue capacities for three pools (request, work, io) from a
 * ThreadPoolConfig. When the settings are dynamic, the request and io thread counts scale with CPU
 * cores plus a bonus based on total device memory; otherwise the configured sizes are copied as
 * given. Queue capacities come straight from the settings in both modes.
 */
package com.vallania.sdk.base.common.executor;

import com.vallania.sdk.base.common.ContextHolder;
import com.vallania.sdk.base.common.setting.model.config.ThreadPoolConfig;
import com.vallania.sdk.base.common.util.DeviceUtils;

public final class PoolConfig {

    public final int requestThreads;
    public final int workThreads;
    public final int ioThreads;
    public final int requestQueueSize;
    public final int workQueueSize;
    public final int ioQueueSize;

    public PoolConfig(int requestThreads, int workThreads, int ioThreads,
               int requestQueueSize, int workQueueSize, int ioQueueSize) {
        this.requestThreads = requestThreads;
        this.workThreads = workThreads;
        this.ioThreads = ioThreads;
        this.requestQueueSize = requestQueueSize;
        this.workQueueSize = workQueueSize;
        this.ioQueueSize = ioQueueSize;
    }

    public static PoolConfig fromSettings(ThreadPoolConfig cfg) {
        if (cfg.dynamic) {
            // The total memory is cached in MemoryInfo.totalMemory on the first dynamic call, and
            // later calls reuse it; a non-positive value means it has not been read yet.
            if (MemoryInfo.totalMemory <= 0L) {
                MemoryInfo.totalMemory = DeviceUtils.getTotalMemoryMb(ContextHolder.getInstance().getContext());
            }
            int coreRatio = cfg.coreMultiplier;
            int workSize = cfg.trackerSize;
            int ioRatio = cfg.ioMultiplier;
            int requestCap = cfg.coreCapacity;
            int workCap = cfg.trackerCapacity;
            int ioCap = cfg.ioCapacity;

            // At least 4 cores are assumed, even on devices that report fewer.
            int cpuCores = Math.max(4, Runtime.getRuntime().availableProcessors());
            // Devices with more memory get extra threads
            int memBonus = 0;
            long mem = MemoryInfo.totalMemory;
            // Memory of 1800 or less gets no bonus; for example, 4000 falls in the 3072 to 4096
            // band and gets 4.
            if (mem > 1800) {
                if (mem <= 3072) {
                    memBonus = 2;
                } else if (mem <= 4096) {
                    memBonus = 4;
                } else if (mem <= 6144) {
                    memBonus = 6;
                } else if (mem <= 8192) {
                    memBonus = 8;
                } else if (mem <= 12288) {
                    memBonus = 10;
                } else {
                    memBonus = 12;
                }
            }
            int base = cpuCores + memBonus;
            // Example: 8 cores with a bonus of 4 gives a base of 12, and a coreMultiplier of 2
            // gives 24 request threads. The work pool does not scale and keeps trackerSize.
            int reqThreads = base * coreRatio;
            int ioThreads = base * ioRatio;
            return new PoolConfig(reqThreads, workSize, ioThreads,
                    requestCap, workCap, ioCap);
        } else {
            return new PoolConfig(
                    cfg.coreSize, cfg.trackerSize, cfg.ioSize,
                    cfg.coreCapacity, cfg.trackerCapacity, cfg.ioCapacity
            );
        }
    }
}
