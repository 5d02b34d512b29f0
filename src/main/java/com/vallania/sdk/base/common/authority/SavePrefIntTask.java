/*
 * Stores the given int under the coppaStatus preference key when run, so the write can be queued
 * as a Runnable.
 */
package com.vallania.sdk.base.common.authority;

import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.prefs.PrefStore;

public final class SavePrefIntTask implements Runnable {

    public final int value;

    public SavePrefIntTask(int value) {
        this.value = value;
    }

    @Override
    public void run() {
        PrefStore.setValue(PrefKeys.coppaStatus, value);
    }
}
