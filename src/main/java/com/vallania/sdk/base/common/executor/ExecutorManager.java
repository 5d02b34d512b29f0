/*
 * Keeps the SDK's executors in static fields: a single-thread light pool created at class load, a
 * fixed ten-thread component pool created once, and core-request, work and IO pools sized from a
 * ThreadPoolConfig. initExecutors builds the pools under a lock and then sets initialized.
 * executeComponent and submitIO call it lazily with a null config when their pool is still null,
 * so callers need not initialize first. executeComponent and executeLight hand work to a pool only
 * when called on the main looper's thread, and otherwise run it on the caller. Both wrap tasks in
 * TimedRunnable, which feeds its shared timing counters.
 */
package com.vallania.sdk.base.common.executor;

import android.os.Looper;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.download.internal.DownloadTask;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.DeviceUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 统一的线程池管理（核心请求、轻量、工作、IO、组件五类线程池）。
 */
public abstract class ExecutorManager {

    /**
     * 轻量级单线程线程池。
     */
    public static final ExecutorService lightExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory("dravivan-light"));

    /**
     * 工作线程池。
     */
    public static volatile ThreadPoolExecutor workExecutor;

    /**
     * IO线程池。
     */
    public static volatile ThreadPoolExecutor ioExecutor;

    /**
     * 核心请求线程池。
     */
    public static volatile ThreadPoolExecutor coreRequestExecutor;

    /**
     * 组件通信线程池：固定10个线程，由 executeComponent 投递任务。
     */
    public static volatile ThreadPoolExecutor componentExecutor;

    /**
     * Guards initialization. initialized is volatile, so the unlocked fast-path check sees a
     * finished setup.
     */
    public static final Object lock = new Object();
    public static volatile boolean initialized = false;

    /**
     * 初始化线程池，支持自定义配置
     *
     * @param config  自定义线程池配置；为 null 时按设备内存计算默认配置
     * @param dynamic true=按设备内存重新计算默认配置并重新初始化（即使已初始化）
     */
    public static void initExecutors(final ThreadPoolConfig config, final boolean dynamic) {
        // Double-checked: the unlocked test skips the lock once setup is done, and the repeat
        // inside the lock stops a thread that waited on the lock from building the pools again.
        // dynamic=true bypasses both checks and rebuilds the three sized pools on every call.
        if (initialized && !dynamic) return;
        synchronized (lock) {
            if (initialized && !dynamic) return;

            // 最终用于初始化的配置
            ThreadPoolConfig finalConfig = config;

            // 动态配置模式
            if (finalConfig == null || dynamic) {
                // Memory is fetched only in dynamic mode. With a null config and dynamic false,
                // the stored value is used as it is, and any value of 1800 or less, including an
                // unset 0, adds no extra threads.
                if (dynamic && MemoryInfo.totalMemory <= 0) {
                    MemoryInfo.totalMemory = DeviceUtils.getTotalMemory(AppContextHolder.getInstance().getContext());
                }
                int coreMultiplier = 2;
                int workThreads = 8;
                int ioMultiplier = 1;
                int coreQueueSize = 256;
                int workQueueSize = 128;
                int ioQueueSize = 512;

                // 基础线程数：至少4，随CPU核数线性增长
                int baseThreads = Math.max(4, Runtime.getRuntime().availableProcessors());

                // 设备性能档位：按设备内存大小增加额外线程数
                int efficiencyThreads = 0;
                long mem = MemoryInfo.totalMemory;
                if (mem > 1800L) {
                    if (mem <= 3072L) {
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

                // Example: 6 processors give base max(4,6) = 6, and memory 7000 adds 8. A base of
                // 14 then yields 28 core-request threads, 8 work threads and 14 IO threads.
                int base = baseThreads + efficiencyThreads;
                finalConfig = new ThreadPoolConfig(base * coreMultiplier, workThreads, base * ioMultiplier,
                        coreQueueSize, workQueueSize, ioQueueSize);
            }

            // 初始化组件线程池（固定尺寸）
            if (componentExecutor == null) {
                int componentThreads = 10;
                // Created only once, even when dynamic calls rebuild the other pools. Core and max
                // are both 10 and the queue is effectively unbounded, so the pool never grows past
                // 10 threads and queues extra tasks instead.
                componentExecutor = new ThreadPoolExecutor(componentThreads, componentThreads, 10L, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(Integer.MAX_VALUE), new NamedThreadFactory("dravivan-component"));
                // Lets all ten threads, core ones included, exit after 10 seconds idle; new ones
                // are created on demand.
                componentExecutor.allowCoreThreadTimeOut(true);
            }

            // 初始化核心请求线程池
            initCoreRequestExecutor(finalConfig.coreReqThreads, finalConfig.coreReqThreads, finalConfig.coreReqQueueSize);

            // 初始化工作线程池
            initWorkExecutor(finalConfig.workThreads, finalConfig.workQueueSize);

            // 初始化IO线程池
            initIoExecutor(finalConfig.ioThreads, finalConfig.ioThreads, finalConfig.ioQueueSize);

            // Set only after every pool is assigned, so a reader that sees true on the volatile
            // flag also sees the executors.
            initialized = true;
        }
    }

    /**
     * Assigns a new executor to the field on each call. A ThreadPoolExecutor adds threads beyond
     * the core count only once its bounded queue is full. initExecutors passes equal core and max
     * counts, so the queue absorbs bursts and overflow goes to CoreRejectedHandler.
     */
    public static void initCoreRequestExecutor(int coreThreads, int maxThreads, int queueSize) {
        BlockingQueue<Runnable> coreRequestQueue = new LinkedBlockingQueue<Runnable>(queueSize);
        coreRequestExecutor = new ThreadPoolExecutor(
                coreThreads, maxThreads, 60L, TimeUnit.SECONDS,
                coreRequestQueue,
                new NamedThreadFactory("dravivan-core-req"));

        // 允许核心线程在空闲时退出
        coreRequestExecutor.allowCoreThreadTimeOut(true);
        coreRequestExecutor.setRejectedExecutionHandler(new CoreRejectedHandler());
    }

    private static void initWorkExecutor(int workThreads, int workQueueSize) {
        // ArrayBlockingQueue throws IllegalArgumentException for a capacity below 1, as
        // LinkedBlockingQueue does in the other pools.
        BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<>(workQueueSize);
        workExecutor = new ThreadPoolExecutor(
                workThreads, workThreads, 60L, TimeUnit.SECONDS,
                workQueue,
                new NamedThreadFactory("dravivan-work"),
                new TrackerRejectedHandler());

        workExecutor.allowCoreThreadTimeOut(true);
    }

    public static void initIoExecutor(int ioThreads, int maxIoThreads, int ioQueueSize) {
        // The queue is bounded. When ioThreads equals maxIoThreads, any task beyond the running
        // threads plus the queue capacity goes to IoRejectedHandler.
        BlockingQueue<Runnable> ioQueue = new LinkedBlockingQueue<>(ioQueueSize);
        ioExecutor = new ThreadPoolExecutor(
                ioThreads, maxIoThreads, 60L, TimeUnit.SECONDS,
                ioQueue,
                new NamedThreadFactory("dravivan-io"));

        // 允许IO核心线程空闲退出
        ioExecutor.allowCoreThreadTimeOut(true);
        ioExecutor.setRejectedExecutionHandler(new IoRejectedHandler());
    }

    /**
     * 通用组件通信：主线程调用时投递到组件线程池，否则在当前线程执行。
     * 组件线程池为空时先补偿初始化。
     *
     * @param runnable 待执行任务
     * @param name     任务名称（未使用）
     */
    public static void executeComponent(Runnable runnable, String name) {
        try {
            if (componentExecutor == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                        "mComponentExecutor is null");
                initExecutors(null, false);
            }

            if (componentExecutor == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                        "executeComponent no init");
                return;
            }

            // Only main-thread callers are moved onto the pool. A background caller runs the task
            // inline, blocking until it ends, and any exception it throws is logged here.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                componentExecutor.execute(new TimedRunnable(runnable));
            } else {
                try {
                    new TimedRunnable(runnable).run();
                } catch (Throwable t) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mComponentExecutor error", t);
                }
            }
        } catch (Throwable t) {
            // If lazy init or the hand-off throws, for example with a RejectedExecutionException,
            // the task runs on the calling thread, which may be the main thread. An exception from
            // that run escapes before this log line.
            new TimedRunnable(runnable).run();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mComponentExecutor error", t);

        }
    }

    /**
     * 轻量级单线程投递：主线程调用时投递到轻量线程池，否则在当前线程执行。
     *
     * @param runnable 待执行任务
     * @param name     任务名称（未使用）
     */
    public static void executeLight(Runnable runnable, String name) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // The single light thread runs main-thread tasks one at a time, in submission
                // order, behind an unbounded queue.
                lightExecutor.execute(new TimedRunnable(runnable));
            } else {
                new TimedRunnable(runnable).run();
            }

        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mLightExecutor error", t);
        }
    }

    /**
     * 提交任务到IO线程池
     *
     * @param runnable 待执行的下载任务
     */
    public static void submitIO(DownloadTask runnable) {
        // Lazy init with the computed defaults. The second null check returns silently if the pool
        // is still missing.
        if (ioExecutor == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "mIOExecutor is null");
            initExecutors(null, false);
        }
        final String tag = "submitIO-Runnable";
        if (ioExecutor == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "submitIO-Runnable no init");
            return;
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, tag);
        try {
            // submit wraps the task in a Future that is then discarded, so an exception thrown by
            // the task is captured there and never reaches this catch. Only errors raised while
            // queuing are logged.
            ioExecutor.submit(runnable);
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mIOExecutor error", t);
        }
    }

    /** general background work, on the shared work pool of ThreadPoolManager */
    public static void execute(Runnable runnable, String name) {
        ThreadPoolManager.execute(runnable, name);
    }
}
