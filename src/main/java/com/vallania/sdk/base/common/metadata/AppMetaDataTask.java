package com.vallania.sdk.base.common.metadata;

import android.content.Context;

/**
 * Represents a task for loading app metadata in a separate thread and stores the result
 * in the AppMetaData object.
 *
 */
public final class AppMetaDataTask implements Runnable {

    /**
     * Both references are held until run is called, and context may be null.
     */
    public final AppMetaData appMetaData;
    public final Context context;

    /**
     * Constructs a new AppMetaDataTask object with the given AppMetaData object and
     * Android app context.
     *
     * @param  appMetaData  the AppMetaData object to store the result in
     * @param  context      the Android app context
     */
    public AppMetaDataTask(AppMetaData appMetaData, Context context) {
        this.appMetaData = appMetaData;
        this.context = context;
    }

    /**
     * Called by the thread pool executor to run the task.
     */
    @Override
    public final void run() {
        // Load the app metadata in a separate thread
        appMetaData.loadAppMetaData(context);
    }
}
