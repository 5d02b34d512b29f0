/*
 * Registers one connectivity broadcast receiver for the app, then starts a background task that
 * works out the connection type. register may be called repeatedly, and the registered flag makes
 * every later call return at once. The receiver and the task are both given this monitor, which
 * holds connectType.
 */
package com.vallania.sdk.base.common.metadata;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.executor.ExecutorManager;

/**
 * 网络状态监听管理类。
 */
public final class NetworkMonitor {

    /**
     * 是否注册了网络状态广播接收器。
     */
    public volatile boolean registered = false;

    /**
     * 记录网络类型信息。
     */
    public int connectType = 0;

    /**
     * 监听网络状态变化。
     */
    public final ConnectivityReceiver receiver = new ConnectivityReceiver(this);

    /**
     * 构造器。
     */
    public NetworkMonitor() {
    }

    /**
     * 注册网络变化接收器。且仅只会注册一次。
     */
    public final void register(Context context) {
        // The flag is set before the try below, so it stays true even if registration throws, and
        // a failed attempt is not retried.
        if (this.registered) {
            return;
        }
        // A null context falls back to the application context from AppContextHolder. If that is
        // also null, nothing is registered and the flag stays false.
        if (context == null) {
            context = AppContextHolder.getInstance().getContext();
        }

        if (context == null) {
            return;
        }

        // An Activity is swapped for its application context, so the receiver is tied to the
        // application rather than to the activity's lifetime.
        if (context instanceof Activity) {
            context = context.getApplicationContext();
        }

        this.registered = true;

        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // 判断版本是否是 Android 13 (API 33) 或更高，根据版本选择不同的方法
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13 及以上需要指定标志
                int receiverFlags = Context.RECEIVER_EXPORTED;
                // From API 33 the flags overload is used, and RECEIVER_EXPORTED lets the receiver
                // get broadcasts sent from outside the app.
                context.registerReceiver(this.receiver, intentFilter, receiverFlags);
            } else {
                // Android 13 以下使用老方法
                context.registerReceiver(this.receiver, intentFilter);
            }
            // Type detection runs on the light executor, off the calling thread, and starts only
            // after the receiver is registered.
            ExecutorManager.executeLight(new NetworkTypeTask(this, context), "ZMNetworkMetadata-updateConnectType");
        } catch (Throwable ignore) {
        }
    }
}
