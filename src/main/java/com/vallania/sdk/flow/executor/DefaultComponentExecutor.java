/*
 * Runs flow components either on the main thread or in the background, wrapping each callback in
 * MainThreadCallback so results come back on the main thread. Background work goes either to a
 * private HandlerThread or to the shared thread pool; a loadThreadPool setting of 1 selects the
 * pool. The constructor creates the worker thread only when the setting is not 1 at construction
 * time, and shutdown quits it. Both paths catch exceptions thrown by execute and report them to
 * the raw callback as internal-error results.
 */
package com.vallania.sdk.flow.executor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.flow.components.IComponent;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;

import org.json.JSONObject;

public final class DefaultComponentExecutor {
    /**
     * One handler, shared by all instances and by MainThreadCallback, posts work to the main
     * looper.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public HandlerThread workerThread = null;
    public Handler workerHandler = null;

    public DefaultComponentExecutor() {
        // If reading settings or starting the thread throws, the failure is only logged and
        // workerHandler can stay null. Later background calls then use the pool.
        try {
            boolean useThreadPool = SettingsHolder.INSTANCE.settings.loadThreadPool == 1;
            if (!useThreadPool) {
                HandlerThread thread = new HandlerThread("ComponentExecutor");
                this.workerThread = thread;
                this.workerThread.start();
                this.workerHandler = new Handler(thread.getLooper());
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DefaultComponentExecutor initialized with");
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [DefaultComponentExecutor] DefaultComponentExecutor Failed: ", th));
        }
    }

    /**
     * Shared body for both background paths. The component's own results go through
     * MainThreadCallback, but an exception thrown synchronously by execute is reported straight to
     * the raw callback on the current background thread.
     */
    public static void runOnBackground(IComponent component, ComponentContext context, IComponent.ComponentCallback callback, JSONObject params) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Executing component on background thread: " + component.getClass().getSimpleName());
            component.execute(context, new MainThreadCallback(callback), params);
        } catch (Exception e2) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Error executing component: " + component.getClass().getSimpleName(), e2);
            callback.onError(ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Error on background executing component: " + component.getClass().getSimpleName() + e2.getMessage()));
        }
    }

    /**
     * Only the HandlerThread is stopped. quitSafely lets messages that are already due finish
     * before the looper exits. The workerHandler field is left set.
     */
    public final void shutdown() {
        String reason = "DefaultComponentExecutor shutdown completed";
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Shutting down DefaultComponentExecutor");
            HandlerThread handlerThread = this.workerThread;
            if (handlerThread != null && handlerThread.isAlive()) {
                this.workerThread.quitSafely();
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, reason);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DefaultComponentExecutor shutdown completed" + e.getMessage());
        }
    }

    public final void executeOnMainThread(IComponent component, ComponentContext context, IComponent.ComponentCallback callback, JSONObject params) {
        try {
            // On the main thread the component runs synchronously inside this call. Otherwise it
            // is posted and this call returns first, so the catch here sees only posting failures,
            // not component failures.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                dispatchComponent(component, context, callback, params);
            } else {
                mainHandler.post(() -> dispatchComponent(component, context, callback, params));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [DefaultComponentExecutor] executeOnMainThread failed: ", e));
        }
    }

    public final void executeOnBackgroundThread(IComponent component, ComponentContext context, IComponent.ComponentCallback callback, JSONObject params) {
        // The mode is read again on every call. If it is not 1 and no worker handler exists, the
        // task runs on the thread pool.
        boolean useThreadPool = SettingsHolder.INSTANCE.settings.loadThreadPool == 1;
        // Example: with loadThreadPool 1, every call goes to the pool even if a worker thread
        // exists. With 0, the worker handler is used if the constructor created it, and the pool
        // otherwise.
        if (useThreadPool || this.workerHandler == null) {
            ThreadPoolManager.execute(new ComponentRunnable(this, component, context, callback, params), "executeOnBackgroundThread");
        } else if (this.workerHandler != null) {
            this.workerHandler.post(() -> runOnBackground(component, context, callback, params));
        }
    }

    /**
     * An exception from execute is logged and reported to the raw callback as error 20106.
     */
    public final void dispatchComponent(IComponent component, ComponentContext context, IComponent.ComponentCallback callback, JSONObject params) {
        try {
            // This runs on the main thread, so MainThreadCallback forwards results directly as
            // long as the component also reports them from the main thread.
            component.execute(context, new MainThreadCallback(callback), params);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Error executing component: " + component.getClass().getSimpleName(), e);
            callback.onError(ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Error on main executing component: " + component.getClass().getSimpleName() + e.getMessage()));
        }
    }
}
