package com.vallania.sdk.base.common;

/** ResultListener of the inline install URL request; onError is its failure. */
public interface InlineInstallCallback extends ResultListener {
    default void onError() {
        onFailed();
    }
}
