package com.vallania.sdk.base.common;

import android.content.Context;

/** AppContextHolder under its obfuscated name: b() is getInstance(), a() is getContext(). */
public final class u {
    public static final u INSTANCE = new u();

    public static u b() {
        return INSTANCE;
    }

    public Context a() {
        return AppContextHolder.getInstance().getContext();
    }
}
