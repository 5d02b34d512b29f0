package com.vallania.sdk.base.manager;

/** TimeManager (the server time) under the name its callers use. */
public abstract class ClockHolder extends TimeManager {
}
