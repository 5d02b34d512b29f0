/*
 * Subclass that adds no behaviour of its own and only passes the context and both id callbacks to
 * AdvertisingIdCollector's constructor.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;

/** The name DeviceMetaData gives {@link AdvertisingIdCollector}. */
public final class ObtainIdsTask extends AdvertisingIdCollector {
    public ObtainIdsTask(Context context, GaidCallback gaidCallback, AppSetIdCallback appSetIdCallback) {
        super(context, gaidCallback, appSetIdCallback);
    }
}
