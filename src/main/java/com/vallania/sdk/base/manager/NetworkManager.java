package com.vallania.sdk.base.manager;

/** AdManagerHolder (the consent checker) under the name its callers use. */
public abstract class NetworkManager extends AdManagerHolder {
}
