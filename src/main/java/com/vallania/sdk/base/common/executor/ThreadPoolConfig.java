/*
 * Holds thread counts and queue capacities for the four pools that ThreadPoolManager.initPools
 * builds, and initPools uses each thread count as both core and maximum size. fromConfig either
 * copies the settings model's sizes or, in dynamic mode, scales the core-req and io thread counts
 * by CPU cores plus a memory bonus.
 */
package com.vallania.sdk.base.common.executor;

import com.vallania.sdk.base.common.AppContextHolder;

/**
 * 线程池配置类
 */
public final class ThreadPoolConfig {
    public final int coreReqThreads;
    public final int workThreads;
    public final int ioThreads;

    /**
     * Queue capacities must be at least 1, since the bounded queues that initPools builds reject
     * zero or less.
     */
    public final int coreReqQueueSize;
    public final int workQueueSize;
    public final int ioQueueSize;
    public final int componentThreads;
    public final int componentQueueSize;

    /** without a component pool size: the component pool keeps its defaults (8 threads, queue 256) */
    public ThreadPoolConfig(int coreReqThreads, int workThreads, int ioThreads, int coreReqQueueSize, int workQueueSize, int ioQueueSize) {
        this(coreReqThreads, workThreads, ioThreads, coreReqQueueSize, workQueueSize, ioQueueSize, 8, 256);
    }

    public ThreadPoolConfig(int coreReqThreads, int workThreads, int ioThreads, int coreReqQueueSize, int workQueueSize, int ioQueueSize, int componentThreads, int componentQueueSize) {
        this.coreReqThreads = coreReqThreads;
        this.workThreads = workThreads;
        this.ioThreads = ioThreads;

        this.coreReqQueueSize = coreReqQueueSize;
        this.workQueueSize = workQueueSize;
        this.ioQueueSize = ioQueueSize;
        this.componentThreads = componentThreads;
        this.componentQueueSize = componentQueueSize;
    }

    /**
     * 从配置模型创建线程池配置
     * 
     * 启用动态配置时，会基于CPU核数和内存计算线程数
     * 
     * @param modelConfig 线程池配置模型
     * @return 线程池配置对象
     */
    public static ThreadPoolConfig fromConfig(com.vallania.sdk.base.common.setting.model.config.ThreadPoolConfig modelConfig) {
        // modelConfig must be non-null. Total memory is looked up only while
        // MemoryInfo.totalMemory is zero or less, so one successful lookup serves later calls.
        if (modelConfig.dynamic) {
            if (MemoryInfo.totalMemory <= 0) {
                MemoryInfo.totalMemory = com.vallania.sdk.base.common.util.SystemUtils.getTotalMemory(AppContextHolder.getInstance().getContext());
            }
            int coreMultiplier = modelConfig.coreMultiplier;
            int trackerSize = modelConfig.trackerSize;
            int ioMultiplier = modelConfig.ioMultiplier;
            int coreQueueCapacity = modelConfig.coreCapacity;
            int trackerQueueCapacity = modelConfig.trackerCapacity;
            int ioQueueCapacity = modelConfig.ioCapacity;
            int componentSize = modelConfig.componentSize;
            int componentQueueCapacity = modelConfig.componentCapacity;
            
            // 基于CPU核心数和内存的动态配置
            int cpuCores = Math.max(4, Runtime.getRuntime().availableProcessors());
            long totalMemoryMB = MemoryInfo.totalMemory;

            int memoryBonus = 0;
            // Unknown memory, or 1800 or less, adds nothing; above that the bonus rises in steps
            // of 2, from 2 (up to 3072) to 12 (above 12288).
            if (totalMemoryMB > 0 && totalMemoryMB > 1800) {
                if (totalMemoryMB <= 1024 * 3) {
                    memoryBonus += 2;
                } else if (totalMemoryMB <= 1024 * 4) {
                    memoryBonus += 4;
                } else if (totalMemoryMB <= 1024 * 6) {
                    memoryBonus += 6;
                } else if (totalMemoryMB <= 1024 * 8) {
                    memoryBonus += 8;
                } else if (totalMemoryMB <= 1024 * 12) {
                    memoryBonus += 10;
                } else {
                    memoryBonus += 12;
                }
            }
            
            // Example: 8 cores and memory 6000 give bonus 6 and base 14, so multipliers 2 and 1
            // yield 28 core-req threads and 14 io threads.
            int baseThreads = cpuCores + memoryBonus;
            int coreThreads = baseThreads * coreMultiplier;
            int ioThreads = baseThreads * ioMultiplier;
            
            // Only core-req and io are scaled; the other sizes and all capacities come from the
            // model unchanged, and the model's coreSize and ioSize go unused here.
            return new ThreadPoolConfig(coreThreads, trackerSize, ioThreads, 
                coreQueueCapacity, trackerQueueCapacity, ioQueueCapacity,
                componentSize,componentQueueCapacity);
        } else {
            return new ThreadPoolConfig(modelConfig.coreSize, modelConfig.trackerSize, modelConfig.ioSize,
                modelConfig.coreCapacity, modelConfig.trackerCapacity, modelConfig.ioCapacity, modelConfig.componentSize,
                modelConfig.componentCapacity);
        }
    }



}
