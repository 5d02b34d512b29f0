/*
 * Pairs an intent filter with its lifecycle receiver and carries the registered and dead flags,
 * which start false and which other code sets. toString prints the receiver and the filter, and
 * appends DEAD once the dead flag is true.
 */
package com.vallania.sdk.base.common;

import android.content.IntentFilter;

import com.vallania.sdk.flow.components.AdActivityLifecycleReceiver;

public final class ReceiverRecord {
    public final IntentFilter filter;
    public final AdActivityLifecycleReceiver receiver;
    public boolean registered;
    public boolean dead;

    public ReceiverRecord(IntentFilter intentFilter, AdActivityLifecycleReceiver receiver) {
        this.filter = intentFilter;
        this.receiver = receiver;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder(128);
        builder.append("Receiver{");
        builder.append(this.receiver);
        builder.append(" filter=");
        builder.append(this.filter);
        if (this.dead) {
            builder.append(" DEAD");
        }
        builder.append("}");
        return builder.toString();
    }
}
