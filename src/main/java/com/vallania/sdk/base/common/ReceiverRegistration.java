/*
 * Pairs a lifecycle receiver with its intent filter and carries registered and dead flags for
 * whoever manages registration. This class only reads dead, in toString.
 */
package com.vallania.sdk.base.common;

import android.content.IntentFilter;

import com.vallania.sdk.flow.components.AdActivityLifecycleReceiver;

/**
 * Associates an {@link AdActivityLifecycleReceiver} with its
 * {@link IntentFilter} and holds state information about the Receiver.
 */
public final class ReceiverRegistration {
    public final IntentFilter filter;
    public final AdActivityLifecycleReceiver receiver;
    public boolean registered;
    public boolean dead;

    public ReceiverRegistration(IntentFilter intent, AdActivityLifecycleReceiver receiver) {
        this.filter = intent;
        this.receiver = receiver;
    }

    @Override
    public final String toString() {
        // Example output: "Receiver{<receiver> filter=<filter> DEAD}". The " DEAD" suffix appears
        // only when dead is true.
        StringBuilder sb1 = new StringBuilder(128);
        sb1.append("Receiver{");
        sb1.append(receiver);
        sb1.append(" filter=");
        sb1.append(filter);
        if (dead) {
            sb1.append(" DEAD");
        }
        sb1.append("}");
        return sb1.toString();
    }
}
