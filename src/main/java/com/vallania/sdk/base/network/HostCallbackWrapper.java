/*
 * Turns an inline API result into a ResultListener call, giving the listener the inline url on
 * success and onFailed otherwise, including on errors.
 */
package com.vallania.sdk.base.network;

import android.text.TextUtils;

import com.vallania.sdk.base.common.ResultListener;
import com.vallania.sdk.base.network.host.AppSettingListener;

// 回调包装
public final class HostCallbackWrapper implements AppSettingListener {
    public final ResultListener listener;

    public HostCallbackWrapper(ResultListener resultListener) {
        listener = resultListener;
    }

    @Override
    public final void onSuccess(Object object) {
        InlineApiResponse inlineApiResponse = (InlineApiResponse) object;
        // A null response or an empty url counts as failure, so onResult is never given an empty
        // string.
        if (inlineApiResponse != null && !TextUtils.isEmpty(inlineApiResponse.inlineUrl)) {
            listener.onResult(inlineApiResponse.inlineUrl);
        } else {
            listener.onFailed();
        }
    }

    @Override
    public final void onError(Throwable e) {
        if (listener != null) {
            listener.onFailed();
        }
    }
}
