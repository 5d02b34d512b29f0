/*
 * Holds the SDK's executors as static state: four bounded ThreadPoolExecutors (core-req, the work
 * pool kept in trackerExecutor, io and component) that initPools sizes from a ThreadPoolConfig or
 * from built-in defaults, two single-thread executors, and named scheduled executors created on
 * demand. The pool-backed entry points check their pool, call initPools(null, false) when it is
 * null, and catch and log submission failures. A task refused by a full pool goes to that pool's
 * rejection handler instead of raising an exception. executeComponent and executeLight queue only
 * from the main thread and run the task inline on any other thread.
 */
package com.vallania.sdk.base.common.executor;

import android.os.Looper;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.download.internal.DownloadTask;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.SystemUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ThreadPoolManager {

    /**
     * Maps a scheduler name to its ScheduledExecutorService; only getRetryScheduler writes to it,
     * and it holds the map's own monitor while doing so.
     */
    public static final ConcurrentHashMap schedulers = new ConcurrentHashMap();

    /**
     * Volatile so that a pool published inside initPools is visible to the execute methods, which
     * read these fields without taking the lock.
     */
    public static volatile ThreadPoolExecutor coreReqExecutor;
    public static volatile ThreadPoolExecutor trackerExecutor;
    public static volatile ThreadPoolExecutor ioExecutor;
    public static volatile ThreadPoolExecutor componentExecutor;

    /**
     * Final single-thread executors created when the class loads; each runs its tasks one at a
     * time, in submission order, from an unbounded queue, and initPools never replaces them.
     */
    public static final ExecutorService lightExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("dravivan-light"));
    public static final ExecutorService recoveryExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("dravivan-recovery"));

    public static final Object lock = new Object();
    /**
     * Set only at the end of initPools, so a build that throws leaves it false and the next call
     * tries again.
     */
    public static volatile boolean initialized = false;

    public static void initPools(ThreadPoolConfig config, boolean isFirstInit) {
        // The unlocked check lets calls after the first build return at once; isFirstInit true
        // skips both checks, so every such call builds new core-req, work and io pools and
        // replaces the references.
        if(initialized && !isFirstInit){
            return;
        }
        synchronized (lock) {
            if(initialized && !isFirstInit){
                return;
            }
            if (config == null) {
                // Memory is looked up only on a first init; a lazy fallback with nothing cached
                // keeps a bonus of 0, so 8 cores give 16 core-req threads and 8 io threads.
                if (isFirstInit && MemoryInfo.totalMemory <= 0) {
                    MemoryInfo.totalMemory = SystemUtils.getTotalMemory(AppContextHolder.getInstance().getContext());
                }
                // Defaults used when no config is given, with the same core-and-memory formula as
                // ThreadPoolConfig.fromConfig and multipliers 2 and 1.
                int coreQueueCapacity = 256;
                int coreMultiplier = 2;
                int ioQueueCapacity = 512;
                int ioMultiplier = 1;
                int componentSize = 8;
                int componentQueueCapacity = 256;
                int trackerSize = 8;
                int trackerQueueCapacity = 128;
                // 基于CPU核心数和内存的动态配置
                // 获取CPU核心数
                int cpuCores = Math.max(4, Runtime.getRuntime().availableProcessors());
                // 获取总内存
                long totalMemoryMB = MemoryInfo.totalMemory;

                int memoryBonus = 0;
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
                int baseThreads = cpuCores + memoryBonus;
                int coreThreads = baseThreads * coreMultiplier;
                int ioThreads = baseThreads * ioMultiplier;

                config = new ThreadPoolConfig(coreThreads, trackerSize, ioThreads, coreQueueCapacity, trackerQueueCapacity, ioQueueCapacity, componentSize, componentQueueCapacity);
            }
            // The component pool is built only on a first init, so the lazy fallback, which passes
            // false, never creates it.
            if(isFirstInit){
                initComponentExecutor(config.componentThreads,config.componentThreads, config.componentQueueSize);
            }
            initCoreReqExecutor(config.coreReqThreads, config.coreReqThreads, config.coreReqQueueSize);
            // Core and maximum size are equal, so the pool never grows past workThreads; once the
            // ArrayBlockingQueue is full, further tasks go to TrackerRejectedHandler.
            trackerExecutor = new ThreadPoolExecutor(config.workThreads,
                    config.workThreads,
                    60L,
                    TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(config.workQueueSize),
                    new NamedThreadFactory("dravivan-work"),
                    new TrackerRejectedHandler());
            // Lets even core threads exit after 60 idle seconds, so an idle pool holds no threads.
            trackerExecutor.allowCoreThreadTimeOut(true);
            initIoExecutor(config.ioThreads, config.ioThreads, config.ioQueueSize);

            initialized = true;
        }
    }
    
    /**
     * Does nothing when the pool already exists, so the first sizes given stay for the life of the
     * process; its idle threads exit after 10 seconds.
     */
    public static void initComponentExecutor(int coreSize, int maxSize, int capacity) {
        if(componentExecutor == null) {
            BlockingQueue workQueue = new LinkedBlockingQueue(capacity);
            ThreadFactory threadFactory = new NamedThreadFactory("dravivan-component");
            componentExecutor = new ThreadPoolExecutor(coreSize, maxSize, 10, TimeUnit.SECONDS, workQueue, threadFactory);
            componentExecutor.allowCoreThreadTimeOut(true);
            componentExecutor.setRejectedExecutionHandler(new ComponentRejectedHandler());
        }
    }

    /**
     * Always builds a new pool and replaces the field; tasks already queued on the old pool stay
     * with that pool.
     */
    public static void initCoreReqExecutor(int coreSize, int maxSize, int capacity) {
        BlockingQueue workQueue = new LinkedBlockingQueue(capacity);
        ThreadFactory threadFactory = new NamedThreadFactory("dravivan-core-req");
        coreReqExecutor = new ThreadPoolExecutor(coreSize, maxSize, 60L, TimeUnit.SECONDS, workQueue, threadFactory);
        coreReqExecutor.allowCoreThreadTimeOut(true);
        coreReqExecutor.setRejectedExecutionHandler(new CoreRejectedHandler());
    }

    public static void initIoExecutor(int coreSize, int maxSize, int capacity) {
        BlockingQueue workQueue = new LinkedBlockingQueue(capacity);
        ThreadFactory threadFactory = new NamedThreadFactory("dravivan-io");
        ioExecutor = new ThreadPoolExecutor(coreSize,
                maxSize,
                60L,
                TimeUnit.SECONDS, workQueue,
                threadFactory);
        ioExecutor.allowCoreThreadTimeOut(true);
        ioExecutor.setRejectedExecutionHandler(new IoRejectedHandler());
    }

    /**
     * Only main-thread calls are queued on the component pool; from any other thread the task runs
     * inline on the caller, and its exceptions are logged, not thrown.
     */
    public static void executeComponent(ChainableRunnable runnable, String tag) {
        try {
            if (componentExecutor == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mComponentExecutor is null");
                // Fallback: lazy init with default values if not initialized
                initPools(null, false);
            }
            // Still null after the fallback unless an init with isFirstInit true has run, so the
            // task is dropped with only a log.
            if (componentExecutor == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "executeComponent no init");
                return;
            }

            if(Looper.myLooper() == Looper.getMainLooper()){
                componentExecutor.execute(new TimedRunnable(runnable));
            }else{
                try {
                    new TimedRunnable(runnable).run();
                } catch (Throwable th) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mComponentExecutor error", th);
                }
            }
        } catch (Throwable th) {
            // If anything above threw, the task runs on the calling thread as a last resort, even
            // on the main thread, and a throw from it reaches the caller.
            new TimedRunnable(runnable).run();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mComponentExecutor error", th);
        }
    }

    /**
     * The task is queued as given, not wrapped in TimedRunnable, so it adds nothing to the timing
     * totals and a rejection reaches its own onRejected.
     */
    public static void executeCoreReq(ChainableRunnable runnable) {
        if (coreReqExecutor == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mCoreReqExecutor is null");
            // Fallback: lazy init with default values if not initialized
            initPools(null, false);
        }
        if (coreReqExecutor == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "executeCoreReq no init");
            return;
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "executeCoreReq");
        try {
            coreReqExecutor.execute(runnable);
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mCoreReqExecutor error", th);
        }
    }

    public static boolean executeIO(Runnable runnable) {
        if (ioExecutor == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mIOExecutor is null");
            // Fallback: lazy init with default values if not initialized
            initPools(null, false);
        }
        if (ioExecutor == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "executeIO no init");
            return false;
        }
        try {
            // A full pool hands the task to IoRejectedHandler, which does not throw, so true means
            // the call returned normally, not that the task will run.
            ioExecutor.execute(runnable);
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mIOExecutor error", th);
            return false;
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "executeIO");
        return true;
    }

    public static boolean executeLight(Runnable runnable, String tag) {
        try {
            // Only main-thread calls are queued; from any other thread the task runs inline and
            // blocks the caller, and an exception it throws is caught and yields false.
            if(Looper.myLooper() == Looper.getMainLooper()){
                lightExecutor.execute(new TimedRunnable(runnable));
            }else{
                new TimedRunnable(runnable).run();
            }
            return true;
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mLightExecutor error", th);
            return false;
        }
    }

    public static void executeRecovery(Runnable runnable, String tag) {
        try {
            // Queued whatever thread calls, unlike executeLight.
            recoveryExecutor.execute(new TimedRunnable(runnable));
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mRecoveryExecutor error", th);
        }
    }

    public static void submitIO(DownloadTask iOTask) {
        if (ioExecutor == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mIOExecutor is null");
            // Fallback: lazy init with default values if not initialized
            initPools(null, false);
        }
        if (ioExecutor == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "submitIO-Runnable no init");
            return;
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "submitIO-Runnable");
        try {
            // submit wraps the task in a FutureTask and the Future is discarded, so an exception
            // thrown by the task stays in that Future and is never logged here.
            ioExecutor.submit(iOTask);
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mIOExecutor error", th);
        }
    }

    /**
     * Shares the work pool with execute, but queues the task unwrapped.
     */
    public static void executeTracker(ChainableRunnable runnable) {
        if (trackerExecutor == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mTrackerExecutor is null");
            // Fallback: lazy init with default values if not initialized
            initPools(null, false);
        }
        if (trackerExecutor == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "executeTracker no init");
            return;
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "executeTracker");
        try {
            trackerExecutor.execute(runnable);
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mTrackerExecutor error", th);
        }
    }
    
	public static ScheduledExecutorService getRetryScheduler() {
		String name = "Track-Retry";
		// The unlocked read serves the common case, and the locked re-read stops two threads from
		// creating two schedulers; a shut-down scheduler is replaced by a new one whose thread is
		// named "vallania-sch-Track-Retry".
		ScheduledExecutorService iScheduledExecutorService = (ScheduledExecutorService) schedulers.get(name);

		if (iScheduledExecutorService == null || iScheduledExecutorService.isShutdown()) {
			synchronized (schedulers) {
				iScheduledExecutorService = (ScheduledExecutorService) schedulers.get(name);
				if (iScheduledExecutorService == null || iScheduledExecutorService.isShutdown()) {
					iScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
							new NamedThreadFactory("vallania-sch-" + name));
					schedulers.put(name, iScheduledExecutorService);
				}
			}
		}

		return iScheduledExecutorService;
	}

    /**
     * General background work goes to the work pool (the "dravivan-work" threads built by
     * initPools), which is initialised lazily with defaults. Returns false when it could not be
     * queued.
     */
    public static boolean execute(Runnable runnable, String tag) {
        if (trackerExecutor == null) {
            // Fallback: lazy init with default values if not initialized
            initPools(null, false);
        }
        if (trackerExecutor == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "execute no init");
            return false;
        }
        try {
            // Wrapped in TimedRunnable, so its wait and run times feed the shared totals.
            trackerExecutor.execute(new TimedRunnable(runnable));
            return true;
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mWorkExecutor error", th);
            return false;
        }
    }

    /**
     * This overload and the three methods below only forward to execute(runnable, tag).
     */
    public static boolean execute(Runnable runnable) {
        return execute(runnable, "execute");
    }

    public static boolean executeAsync(Runnable runnable, String tag) {
        return execute(runnable, tag);
    }

    public static boolean executeTask(Runnable runnable, String tag) {
        return execute(runnable, tag);
    }

    public static boolean submit(Runnable runnable, String tag) {
        return execute(runnable, tag);
    }

    /**
     * Alias for initPools.
     */
    public static void init(ThreadPoolConfig config, boolean isFirstInit) {
        initPools(config, isFirstInit);
    }
}
