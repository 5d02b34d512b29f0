package com.vallania.sdk.base.common;

/** AppContextHolder under the name its callers use. */
public abstract class ContextHolder extends AppContextHolder {
}
