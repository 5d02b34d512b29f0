package com.vallania.sdk.base.common.metadata;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Threads are named prefix plus a counter starting at 1, e.g. "vallania-gaid-lib-1". They are
 * daemons, so they never keep the JVM from exiting.
 */
public final class NamedThreadFactory implements ThreadFactory {
  public final AtomicInteger counter;
  public final String threadNamePrefix;

  public NamedThreadFactory(String str) {
    this.threadNamePrefix = str;
    this.counter = new AtomicInteger(1);
  }

  @Override // java.util.concurrent.ThreadFactory
  public final Thread newThread(Runnable runnable) {
    Thread thread = new Thread(runnable, this.threadNamePrefix + this.counter.getAndIncrement());
    thread.setDaemon(true);
    return thread;
  }
}
