/*
 * Holds one process-wide manager that lazily creates the database and logging providers on
 * request.
 */
package com.vallania.sdk.flow.api;

public class ApiProviderManager {
    public DatabaseApiProvider databaseProvider;
    public LoggingApiProvider loggingApiProvider;

    private ApiProviderManager() {
    }

    /**
     * The nested holder class is initialised on the first getInstance call, and JVM class
     * initialisation makes that creation happen once.
     */
    public static ApiProviderManager getInstance() {
        return ClassHolder.instance;
    }

    public static final class ClassHolder {
        public static final ApiProviderManager instance = new ApiProviderManager();

        private ClassHolder() {
        }
    }

    /**
     * Repeated calls keep the existing providers, because each one is created only while its field
     * is null.
     */
    public final void initProviders() {
        if (databaseProvider == null) {
            databaseProvider = new DatabaseApiProvider();
        }
        if (loggingApiProvider == null) {
            loggingApiProvider = new LoggingApiProvider();
        }
    }

    /** initProviders under the name SdkInitRunnable calls. */
    public final void init() { initProviders(); }
}
