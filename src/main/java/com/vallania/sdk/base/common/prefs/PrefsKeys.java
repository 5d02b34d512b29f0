package com.vallania.sdk.base.common.prefs;

/** The same keys as PrefKeys, under the name its callers use. */
public abstract class PrefsKeys extends PrefKeys {
}
