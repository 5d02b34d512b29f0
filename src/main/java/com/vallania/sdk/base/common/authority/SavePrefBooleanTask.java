/*
 * A Runnable that captures one boolean when it is built and, each time it runs, writes that same
 * boolean through the preference store.
 */
package com.vallania.sdk.base.common.authority;

import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.prefs.PrefStore;

/**
 * Stores the value under doNotSell as given.
 */
public final class SavePrefBooleanTask implements Runnable {

    public final boolean value;

    public SavePrefBooleanTask(boolean value) {
        this.value = value;
    }

    @Override
    public void run() {
        PrefStore.setValue(PrefKeys.doNotSell, value);
    }
}
