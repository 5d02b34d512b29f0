/*
 * Registers flow components into a ComponentRegistry, taking their class names from the
 * components.json asset. When that asset cannot be read or parsed, it falls back to a fixed
 * built-in list. Each name is loaded by reflection and registered only if its class carries the
 * SceneComponent annotation. initialize is a second entry point that just runs register.
 */
package com.vallania.sdk.flow.registry;

import android.content.Context;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.ComponentRegistry;
import com.vallania.sdk.flow.components.IComponent;
import com.vallania.sdk.flow.components.SceneComponent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentRegistrar {
    /**
     * Used only to open the components.json asset.
     */
    public final Context context;

    public ComponentRegistrar(Context context) {
        this.context = context;
    }

    /**
     * Each entry needs a class string. Because enabled defaults to true, an entry without that key
     * is registered. Names whose class cannot be found are skipped without logging.
     */
    public final void register(ComponentRegistry sceneComponentRegistry) {
        try {
            String json;
            try {
                // A missing or unreadable asset is rethrown as a RuntimeException, so the outer
                // catch switches to the built-in list.
                InputStream is = context.getAssets().open("components.json");
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                is.close();
                json = new String(buffer, StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new RuntimeException("Failed to load component configuration", e);
            }

            JSONObject config = new JSONObject(json);
            // A missing components key also throws here and leads to the fallback.
            JSONArray components = config.getJSONArray("components");

            for (int i = 0; i < components.length(); i++) {
                JSONObject component = components.getJSONObject(i);
                String className = component.getString("class");
                boolean enabled = component.optBoolean("enabled", true);
                if (enabled) {
                    try {
                        Class<?> clazz = Class.forName(className);
                        // asSubclass throws ClassCastException for an annotated class that does
                        // not implement IComponent.
                        if (clazz.isAnnotationPresent(SceneComponent.class)) {
                            sceneComponentRegistry.register(clazz.asSubclass(IComponent.class));
                        }
                    } catch (ClassNotFoundException ignored) {

                    }
                }
            }
        } catch (Exception e) {
            // Fall back to the built-in component list
            List<String> componentsClazzName = new ArrayList<>();
            // Any exception in the JSON path lands here, including one thrown partway through the
            // loop. In that case the entries registered before it stay registered, and then every
            // built-in name is passed to register as well.
            componentsClazzName.add("com.vallania.sdk.flow.components.CacheVerifyComponent");
            componentsClazzName.add("com.vallania.sdk.flow.components.LoadAdComponent");
            componentsClazzName.add("com.vallania.sdk.flow.components.AssetDownloadComponent");
            componentsClazzName.add("com.vallania.sdk.flow.components.TemplatePlayComponent");
            componentsClazzName.add("com.vallania.sdk.flow.components.AdRequestComponent");
            componentsClazzName.add("com.vallania.sdk.flow.components.ShowAdComponent");
            componentsClazzName.add("com.vallania.sdk.flow.components.PostVideoRouterComponent");
            componentsClazzName.add("com.vallania.sdk.flow.components.VastCompanionComponent");
            componentsClazzName.add("com.vallania.sdk.flow.components.EndCard1DisplayComponent");
            componentsClazzName.add("com.vallania.sdk.flow.components.EndCard2DisplayComponent");
            componentsClazzName.add("com.vallania.sdk.flow.components.AdResponseVerifyComponent");
            componentsClazzName.add("com.vallania.sdk.flow.components.TemplateBannerComponent");
            componentsClazzName.add("com.vallania.sdk.flow.components.BannerViewComponent");
            componentsClazzName.add("com.vallania.sdk.flow.components.BannerVideoComponent");
            componentsClazzName.add("com.vallania.sdk.flow.components.NativeImageComponent");
            componentsClazzName.add("com.vallania.sdk.flow.components.NativeVideoComponent");

            // Here only ClassNotFoundException is caught and logged; other exceptions, such as a
            // ClassCastException from asSubclass, propagate to the caller.
            for (String className : componentsClazzName) {
                try {
                    Class<?> clazz = Class.forName(className);
                    if (clazz.isAnnotationPresent(SceneComponent.class)) {
                        sceneComponentRegistry.register(clazz.asSubclass(IComponent.class));
                    }
                } catch (ClassNotFoundException e1) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [DefaultComponentRegistrar]  registerComponents Failed: " + e1);
                }
            }
        }
    }

    /** register under the name BaseAdController and SdkInitTask call. */
    public final void initialize(ComponentRegistry registry) { register(registry); }
}
