/*
 * Pairs a string key with a boolean flag, both fixed at construction.
 */
package com.vallania.sdk.flow;

public final class SceneKey {
    public final String key;
    public final boolean flag;

    public SceneKey(String key, boolean flag) {
        this.key = key;
        this.flag = flag;
    }
}
