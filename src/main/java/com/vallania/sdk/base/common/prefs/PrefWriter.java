package com.vallania.sdk.base.common.prefs;

/** The same store as PrefStore, under the name its callers use. */
public abstract class PrefWriter extends PrefStore {
}
