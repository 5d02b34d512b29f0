/*
 * Keeps one process-wide map from component names to component classes so callers can register a
 * class once and later look it up by name. The name comes from the SceneComponent annotation's
 * value when the class carries one, otherwise from the class's simple name. Lookup returns null
 * for a name that was never registered.
 */
package com.vallania.sdk.flow;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.SceneComponent;

import java.util.HashMap;
import java.util.Objects;

public final class ComponentRegistry {


    /**
     * Double-checked locking: the unlocked check skips the lock once the registry exists, and the
     * second check inside the lock stops two threads that both saw null from each creating one.
     */
    public static ComponentRegistry getInstance() {
        if (instance == null) {
            synchronized (ComponentRegistry.class) {
                if (instance == null) {
                    instance = new ComponentRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * Volatile, so a thread reading it outside the lock sees a fully constructed registry.
     */
    public static volatile ComponentRegistry instance;

    /**
     * Raw map from name to Class; registering a second class under the same name replaces the
     * first.
     */
    public final HashMap components;

    public ComponentRegistry() {
        this.components = new HashMap<>();
    }

    public void registerComponent(Class clazz) {
        try {
            // For example, an unannotated class named BannerStep is stored under "BannerStep",
            // while an annotated one is stored under its annotation value whatever its class name.
            String name = clazz.isAnnotationPresent(SceneComponent.class) ?
                    Objects.requireNonNull(((SceneComponent) clazz.getAnnotation(SceneComponent.class))).value() : clazz.getSimpleName();
            this.components.put(name, clazz);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Registered component: " + name);
        } catch (Throwable e) {

            // Any Throwable is logged and swallowed, so a failed registration never reaches the
            // caller and simply leaves the name unregistered.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ComponentRegistry]  registerComponent Failed: " + e);
        }

    }

    public Class getComponent(String name) {
        Class result = null;
        try {
            result = (Class) this.components.get(name);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [ComponentRegistry]  getComponent Failed: ", e));
        }
        // Null when nothing is registered under the name or the lookup threw.
        return result;
    }
}
