/*
 * Runs each flow component either on the main thread or in the background, handing it a
 * CallbackWrapper so completion and errors come back on the main thread. execute picks main or
 * background from its flag. The background path uses ExecutorManager when threadMode is 1, and
 * otherwise posts to a single worker HandlerThread created in the constructor. Both background
 * paths end in runOnBackground, and shutdown stops the worker thread, so it belongs after the last
 * background run.
 */
package com.vallania.sdk.flow.executor;

import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.flow.components.IComponent;
import com.vallania.sdk.flow.components.IComponent.ComponentCallback;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;

import org.json.JSONObject;

/**
 * Default component executor. Controls where components run (main vs background).
 */
public final class DefaultComponentExecutor {

    /**
     * Static and bound to the main looper, so every instance and every CallbackWrapper post to the
     * same main queue.
     */
    public static final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());

    /**
     * Stays null when threadMode is 1 at construction, or when the constructor's setup threw.
     */
    @Nullable
    public android.os.Handler workerHandler = null;
    @Nullable
    public HandlerThread workerThread = null;

    public DefaultComponentExecutor() {
        try {

            // threadMode is read once here to decide on the worker thread, and again on every
            // executeOnBackground call to pick the path.
            boolean ipondemand = AppSettingHolder.DeviceFilter.settings.threadMode == 1;
            if(!ipondemand){
                workerThread = new HandlerThread("ComponentExecutor");
                HandlerThread ht = workerThread;
                // The thread must be started before getLooper, which gives no looper for a thread
                // that isn't running.
                ht.start();
                workerHandler = new android.os.Handler(ht.getLooper());
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"DefaultComponentExecutor initialized with");
        }catch (Throwable e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [DefaultComponentExecutor] DefaultComponentExecutor Failed: "+e);
        }
    }

    public final void execute(@NonNull IComponent component,
                              @NonNull ComponentContext context,
                              @NonNull ComponentCallback rawCallback,
                              boolean useMainThread,@Nullable JSONObject params) {

        if (useMainThread) {
            executeOnMainThread(component, context, rawCallback,params);
        } else {
            executeOnBackground(component, context, rawCallback,params);
        }
    }

    public final void executeOnMainThread(@NonNull IComponent component,
                                     @NonNull ComponentContext context,
                                     @NonNull ComponentCallback rawCallback,
                                     @Nullable JSONObject params) {
        try {
            // On the main thread start runs inside this call and a throw from it lands in the
            // catch below; from any other thread the run is posted and starts later through
            // runComponent.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ComponentCallback callback = new CallbackWrapper(rawCallback);
                component.start(context, callback,params);
            } else {
                mainHandler.post(() -> runComponent(component, context, rawCallback,params));
            }
        }catch (Exception e){
            // Exceptions here are logged and passed to the callback's onError, as in
            // runOnBackground.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,ErrorFormatter.format("    >> [DefaultComponentExecutor] executeOnMainThread failed: ",e));
            // onError goes to the raw callback, not a wrapper, on the calling thread; the error's
            // message is the default text for LOAD_FAILED_INTERNAL_ERROR and its internal message
            // holds the component's class name followed by the exception text.
            rawCallback.onError(ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR,"Error on main executing component: " + component.getClass().getSimpleName()+e.getMessage()));
        }
    }

    public final void executeOnBackground(@NonNull IComponent component,
                                     @NonNull ComponentContext context,
                                     @NonNull ComponentCallback rawCallback,
                                     @Nullable JSONObject params) {

        boolean ipondemand = AppSettingHolder.DeviceFilter.settings.threadMode == 1;
        if(ipondemand){
            ExecutorManager.executeComponent(new ComponentRunnable(this,component,context,rawCallback,params),"executeOnBackgroundThread");
        }else {
            android.os.Handler handler = workerHandler;
            if (handler != null) {
                // The worker is one thread, so components on this path run one at a time in the
                // order they were posted.
                handler.post(() -> runOnBackground(component, context, rawCallback,params));
            }
        }
    }

     /**
      * Static so ComponentRunnable can call it without an executor; both background paths share
      * its callback wrapping and its error reporting through the raw callback.
      */
     public static void runOnBackground(@NonNull IComponent component,
                               @NonNull ComponentContext context,
                               @NonNull ComponentCallback rawCallback,
                               @Nullable JSONObject params) {

        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"Executing component on background thread: " + component.getClass().getSimpleName());
            component.start(context, new CallbackWrapper(rawCallback), params);
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"Error executing component: " + component.getClass().getSimpleName(),e);
            rawCallback.onError(ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR,"Error on background executing component: " + component.getClass().getSimpleName()+e.getMessage()));
        }
    }

    /**
     * Target of the posted main-thread run; it wraps the callback just as the direct main-thread
     * path does.
     */
    public final void runComponent(@NonNull IComponent component,
                              @NonNull ComponentContext context,
                              @NonNull ComponentCallback rawCallback,
                              @Nullable JSONObject params) {
        ComponentCallback callback = new CallbackWrapper(rawCallback);
        component.start(context, callback,params);
    }


    public final void shutdown() {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"Shutting down DefaultComponentExecutor");
            HandlerThread ht = workerThread;
            // In on-demand mode workerThread is null and there is nothing to stop; quitSafely lets
            // messages already due run before the looper ends.
            if (ht != null && ht.isAlive()) {
                ht.quitSafely();
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"DefaultComponentExecutor shutdown completed");
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"DefaultComponentExecutor shutdown completed"+e.getMessage());
        }
    }
}
