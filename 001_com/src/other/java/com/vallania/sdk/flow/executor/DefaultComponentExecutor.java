/*
 * Runs flow components and routes their outcome back through a callback, on one of three paths.
 * executeOnMainThread calls runComponent at once when already on the main looper, and otherwise
 * posts it to the shared main handler. execute hands work to the shared TaskExecutor as a
 * BackgroundTask when executorMode is 1 or no worker handler exists, and otherwise posts
 * executeOnBackground to the HandlerThread the constructor starts. runComponent and
 * executeOnBackground both wrap the callback in a ComponentCallbackWrapper before calling
 * component.execute. They turn a thrown exception into a LOAD_FAILED_INTERNAL_ERROR sent to the
 * original callback.
 */
package com.vallania.sdk.flow.executor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.dravivan.sdk.ad.video.MessageFormatter;
import com.vallania.sdk.base.common.ErrorMessages;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsManager;
import com.vallania.sdk.flow.components.IComponent;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.model.ComponentError;

import org.json.JSONObject;

public final class DefaultComponentExecutor{

    /**
     * Static, so every instance posts to the same main-looper queue.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both stay null when executorMode was 1 at construction or when setup threw before the
     * handler was built; execute then falls back to TaskExecutor.
     */
    public HandlerThread handlerThread = null;
    public Handler workerHandler = null;

    public DefaultComponentExecutor() {
        try {
            // executorMode 1 runs components on the shared task executor instead of a dedicated thread
            boolean useMain = SettingsManager.Holder.INSTANCE.executorMode == 1;
            if (!useMain) {
                handlerThread = new HandlerThread("ComponentExecutor");
                handlerThread.start();
                // getLooper waits until the started thread has prepared its looper, which is why
                // start must run first; on a thread that is not alive it returns null.
                workerHandler = new Handler(handlerThread.getLooper());
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DefaultComponentExecutor initialized with");
        } catch (Throwable e) {
            // Any Throwable during setup is only logged, so construction never fails and the
            // object may be left without a worker handler.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessages.format("    >> [DefaultComponentExecutor] DefaultComponentExecutor Failed: ", e));
        }
    }


    public final void shutdown() {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"Shutting down DefaultComponentExecutor"});

            // The isAlive check skips instances that never started a thread. quitSafely lets
            // messages already due run and discards later ones; workerHandler is not cleared, so
            // later execute calls still take the worker path.
            if (handlerThread != null && handlerThread.isAlive()) {
                handlerThread.quitSafely();
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"DefaultComponentExecutor shutdown completed"});

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DefaultComponentExecutor shutdown completed" + e.getMessage());
        }
    }

    public final void executeOnMainThread(IComponent component, FlowContext context, IComponent.ComponentCallback callback, JSONObject param) {
        try {
            // On the main thread the component runs synchronously before this returns. An
            // exception it throws is reported to the callback as an error.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Already on main thread, execute directly
                this.runComponent(component, context, callback, param);
            } else {
                // Post to main thread
                mainHandler.post(() -> this.runComponent(component, context, callback, param));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format("    >> [DefaultComponentExecutor] executeOnMainThread failed: ", e));
        }
    }

    public final void execute(IComponent component, FlowContext context, IComponent.ComponentCallback callback, JSONObject param) {
        // The mode is read again on each call, so the worker thread is used only when the mode was
        // not 1 both at construction and now. Example: mode 1 at construction leaves workerHandler
        // null, so even if the mode later changes, work still goes to TaskExecutor.
        boolean useMain = SettingsManager.Holder.INSTANCE.executorMode == 1;
        if (useMain) {
            TaskExecutor.execute(new BackgroundTask(this, callback, component, context, param), "executeOnBackgroundThread");
        } else {
            // With a null workerHandler the component runs on the shared task executor instead.
            if (workerHandler != null) {
                workerHandler.post(() -> executeOnBackground(component, context, callback, param));
            } else {
                TaskExecutor.execute(new BackgroundTask(this, callback, component, context, param), "executeOnBackgroundThread");
            }
        }
    }

    /**
     * Runs on the worker thread. It catches Throwable, so Errors are reported to the callback too,
     * unlike runComponent, which catches only Exception.
     */
    public static void executeOnBackground(IComponent component, FlowContext context, IComponent.ComponentCallback callback, JSONObject param) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Executing component on background thread: " + component.getClass().getSimpleName());
            ComponentCallbackWrapper wrappedCallback = new ComponentCallbackWrapper(callback);
            component.execute(context, wrappedCallback, param);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Error executing component: " + component.getClass().getSimpleName(), e);
            if (callback != null) {
                callback.onError(ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Error on background executing component: " + component.getClass().getSimpleName() + e.getMessage()));
            }
        }
    }

    /**
     * An exception from the component is logged and reported to the unwrapped callback, which may
     * be null.
     */
    public final void runComponent(IComponent component, FlowContext context, IComponent.ComponentCallback callback, JSONObject param) {
        // Errors and other non-Exception throwables are not caught here and reach the caller or,
        // for posted work, the main looper.
        try {
            ComponentCallbackWrapper wrappedCallback = new ComponentCallbackWrapper(callback);
            component.execute(context, wrappedCallback, param);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Error executing component: " + component.getClass().getSimpleName(), e);
            if (callback != null) {
                callback.onError(ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Error on main executing component: " + component.getClass().getSimpleName() + ": " + e.getMessage()));
            }
        }
    }
}
