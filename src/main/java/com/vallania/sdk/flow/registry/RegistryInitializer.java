package com.vallania.sdk.flow.registry;

import android.content.Context;

/** ComponentRegistrar under the name the 2.0.7 controllers create it. */
public class RegistryInitializer extends ComponentRegistrar {
    public RegistryInitializer(Context context) {
        super(context);
    }
}
