/*
 * Names each thread it creates "_vallania_report"; other thread settings are inherited from the
 * creating thread.
 */
package com.vallania.sdk.track.api;

import java.util.concurrent.ThreadFactory;

public final class ReportThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, "_vallania_report");
    }
}
