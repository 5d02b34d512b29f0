/*
 * ServiceConnection that passes the binder from the connection callback to a waiting thread
 * through a one-slot blocking queue. onServiceConnected puts the binder, and takeBinder blocks
 * until it is there. takeBinder may be used only once per instance.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

public final class ServiceBinderConnection implements ServiceConnection {
    public final LinkedBlockingQueue binderQueue;
    public boolean taken;

    public ServiceBinderConnection() {
        this.taken = false;
        this.binderQueue = new LinkedBlockingQueue(1);
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        try {
            // With capacity 1, a second connection callback would block here until the first
            // binder is taken.
            this.binderQueue.put(service);
        } catch (Throwable e) {
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName serviceComponentName) {
        // empty
    }

    public final IBinder takeBinder() {
        try {
            if (!this.taken) {
                this.taken = true;
                return (IBinder) this.binderQueue.take();
            }

            // A second takeBinder call fails at once instead of waiting on an empty queue.
            throw new IllegalStateException();
        } catch (InterruptedException e) {
            // Interruption while waiting is rethrown unchecked, so callers need no throws clause.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
