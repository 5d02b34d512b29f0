package com.vallania.sdk.base.common.metadata;

import android.content.Context;

/**
 * Runs collectMetaData off the calling thread.
 */
public final class MetaDataRunnable implements Runnable {
    public final AppMetaData metaData;
    public final Context context;

    /**
     * MetaDataRunnable Used to define the sub-thread for obtaining app information.
     */
    public MetaDataRunnable(AppMetaData metaData, Context context) {
        this.metaData = metaData;
        this.context = context;
    }

    @Override
    public final void run() {
        // A null context makes this a no-op.
        metaData.loadAppMetaData(context);
    }
}
