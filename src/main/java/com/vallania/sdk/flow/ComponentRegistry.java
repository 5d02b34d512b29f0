/*
 * Maps component names to component classes in one process-wide registry. A class is keyed by the
 * value of its SceneComponent annotation when present, otherwise by its simple class name, and a
 * later registration under the same name replaces the earlier one. Lookups return the stored
 * class, or null when the name is unknown.
 */
package com.vallania.sdk.flow;

import com.vallania.sdk.ads.interstitialads.MessageFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.IComponent;
import com.vallania.sdk.flow.components.SceneComponent;

import java.util.HashMap;
import java.util.Objects;

public final class ComponentRegistry {
    public final HashMap components = new HashMap<>();
    /**
     * The instance is created lazily with double-checked locking; volatile makes the fully
     * constructed instance visible to threads that skip the lock.
     */
    public volatile static ComponentRegistry instance;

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

    public final void register(Class clazz) {
        try {
            String name;
            // Example: a class annotated with SceneComponent("video") registers as "video", while
            // an unannotated class VideoComponent registers as "VideoComponent". Failures are
            // logged, not thrown.
            if (clazz.isAnnotationPresent(SceneComponent.class)) {
                name = Objects.requireNonNull((SceneComponent)clazz.getAnnotation(SceneComponent.class)).value();
            } else {
                name = clazz.getSimpleName();
            }
            this.components.put(name, clazz);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Registered component: " + name);

        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format("    >> [ComponentRegistry]  registerComponent Failed: ", e));
        }

    }

    public final Class getComponent(String name)  {
        try {
            return (Class)this.components.get(name);
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format("    >> [ComponentRegistry]  getComponent Failed: ", e));
        }
        return null;
    }

    /** getComponent under the name AdFlowManager calls. */
    public final Class<? extends IComponent> getComponentClass(String name) { return getComponent(name); }
}
