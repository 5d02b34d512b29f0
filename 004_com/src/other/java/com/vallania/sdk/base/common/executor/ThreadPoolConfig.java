/*
 * Holds the final thread counts and queue capacities for the core-request, work and IO pools, and
 * builds them from a ThreadPoolSettings either from fixed values or from a formula scaled to the
 * device. The constructor only stores values, and fromSettings picks the mode from cfg.dynamic. In
 * the scaled mode, the shared DeviceMemory.totalMemory is looked up only while it is still not
 * positive. The work thread count and all three queue capacities come straight from the settings
 * in both modes.
 */
package com.vallania.sdk.base.common.executor;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.setting.model.config.ThreadPoolSettings;
import com.vallania.sdk.base.common.util.DeviceUtils;

/**
 * 线程池配置（组合最终参数：核心请求、工作、IO 线程数 + 队列大小）。
 */
public final class ThreadPoolConfig {

    public final int coreRequestThreads;
    public final int workThreads;
    public final int ioThreads;

    public final int coreRequestQueueSize;
    public final int workQueueSize;
    public final int ioQueueSize;

    public ThreadPoolConfig(int coreRequestThreads,
                            int workThreads,
                            int ioThreads,
                            int coreRequestQueueSize,
                            int workQueueSize,
                            int ioQueueSize) {
        this.coreRequestThreads = coreRequestThreads;
        this.workThreads = workThreads;
        this.ioThreads = ioThreads;
        this.coreRequestQueueSize = coreRequestQueueSize;
        this.workQueueSize = workQueueSize;
        this.ioQueueSize = ioQueueSize;
    }

    /**
     * 从线程池设置生成最终配置
     */
    public static ThreadPoolConfig fromSettings(ThreadPoolSettings cfg) {
        // cfg must not be null, because its flag is read before anything else.
        if (cfg.dynamic) {
            // 动态模式：核心请求与IO线程数 = (基础线程数 + 设备档额外加权) × 配置倍数
            // 队列大小：个体队列的具体大小，计算后直接使用
            if (DeviceMemory.totalMemory <= 0) {
                // The lookup is cached in the shared static so later calls skip it. A non-positive
                // result leaves the cache unset, so the next call tries again.
                DeviceMemory.totalMemory = DeviceUtils.getTotalMemory(AppContextHolder.getInstance().getContext());
            }
            int mc = cfg.coreMultiplier;
            int mw = cfg.trackerSize;
            int mi = cfg.ioMultiplier;

            int qc = cfg.coreCapacity;
            int qw = cfg.trackerCapacity;
            int qi = cfg.ioCapacity;

            // 基础线程数：至少4，随CPU核数线性增长
            int baseThreads = Math.max(4, Runtime.getRuntime().availableProcessors());

            // 设备性能档位：按设备内存大小增加额外线程数
            int efficiencyThreads = 0;
            // Memory of zero or less adds no threads. Otherwise each tier's upper bound is
            // inclusive: exactly 3072 gives 2 extra threads and 3073 gives 4.
            long mem = DeviceMemory.totalMemory;
            if (mem > 0) {
                if (mem <= 1800L) {
                    // 1800 及以下不加权
                } else if (mem <= 3072L) {
                    efficiencyThreads = 2;
                } else if (mem <= 4096L) {
                    efficiencyThreads = 4;
                } else if (mem <= 6144L) {
                    efficiencyThreads = 6;
                } else if (mem <= 8192L) {
                    efficiencyThreads = 8;
                } else if (mem <= 12288L) {
                    efficiencyThreads = 10;
                } else {
                    efficiencyThreads = 12;
                }
            }

            // 核心请求与IO线程数 = (基础线程数 + 设备档额外加权) × 配置倍数；工作线程数直接使用配置值
            int base = baseThreads + efficiencyThreads;
            // Example: 8 processors and memory 5000 give base 8 + 6 = 14, so coreMultiplier 2 and
            // ioMultiplier 1 yield 28 core-request threads and 14 IO threads.
            int coreThreads = base * mc;
            int workerThreads = mw;
            int ioThreads = base * mi;

            return new ThreadPoolConfig(coreThreads, workerThreads, ioThreads, qc, qw, qi);
        } else {
            // 固定模式：使用配置的固定值
            int c = cfg.coreSize;
            // The fixed mode reads coreSize and ioSize, but it shares trackerSize and the three
            // capacity fields with the scaled mode.
            int w = cfg.trackerSize;
            int i = cfg.ioSize;
            int qc = cfg.coreCapacity;
            int qw = cfg.trackerCapacity;
            int qi = cfg.ioCapacity;
            return new ThreadPoolConfig(c, w, i, qc, qw, qi);
        }
    }

}
