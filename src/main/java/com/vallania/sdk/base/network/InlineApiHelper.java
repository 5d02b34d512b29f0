package com.vallania.sdk.base.network;

import android.content.Context;
import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.BaseAdParameter;
import com.vallania.sdk.base.network.host.BidResultCallback;

import java.io.IOException;

/**
 * GoogleInline 广告请求辅助类。
 * 支持 Volley 队列模式和 OkHttp 直接请求模式。
 */
public abstract class InlineApiHelper {

    /**
     * 执行 GoogleInline 广告请求（根据 consentOn 走不同通道）。
     *
     * @param context         用于 Volley 请求的 Context
     * @param googleInlineUrl GoogleInline 请求完整 URL
     * @param targetPackage   目标包名
     * @param callerPackage   调用方包名
     * @param clickThrough    点击跳转链接
     * @param consentOn       true=OkHttp 直接请求，false=Volley 队列请求
     * @param timeoutConfig   超时配置
     * @param callback        结果回调
     */
    public static void requestOnce(Context context, String googleInlineUrl,
                                    String targetPackage, String callerPackage, String clickThrough,
                                    boolean consentOn, TimeoutConfig timeoutConfig,
                                    BidResultCallback callback) {
        // Every failure, including an empty URL, is reported through callback.onError. Nothing is
        // thrown to the caller.
        try {
            if (TextUtils.isEmpty(googleInlineUrl)) {
                callback.onError(new IOException("invalid googleInlineUrl"));
                return;
            }

            BaseAdParameter parameter = new BaseAdParameter(googleInlineUrl);
            // Values are added as given, with no empty or null check.
            parameter.addBody("target_package", targetPackage);
            parameter.addBody("caller_package", callerPackage);
            parameter.addBody("click_through", clickThrough);

            // The serialized URL and body feed only the direct path. The queued path is built from
            // the parameter itself.
            String fullUrl = parameter.getFullUrl();
            String body = parameter.getStringBody();

            if (consentOn) {
                // 同意模式：OkHttp 直接解析
                OkHttpDirectRequester.sendRequestWithTimeouts(fullUrl, body, timeoutConfig,
                        1, new InlineBodyConverter(),
                        new DelegatingCallback(callback));
            } else {
                // 未同意模式：通过 Volley 队列
                InlineAdRequest inlineRequest = new InlineAdRequest(context, parameter,
                        new InlineApiListener(callback));
                // Uses the settings queue, not the campaign queue that bid requests use.
                Networking.getSettingRequestQueue().add(inlineRequest);
            }

        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "InlineApiHelper request once failed", e);
            callback.onError(e);
        }
    }

}
