/*
 * Closes the expanded ad dialog it holds whenever the view it listens on is clicked, by calling
 * dismiss on that dialog.
 */
package com.vallania.sdk.base.common.mraid;

import android.view.View;

/**
 * 点击关闭按钮的监听器。
 */
public final class CloseClickListener implements View.OnClickListener {

    /**
     * 当前展开视图。
     */
    public final ExpandDialog dialog;

    /**
     * 构造器。
     */
    public CloseClickListener(ExpandDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * 处理点击关闭事件。
     * <p>
     * 处理时，主要是要执行页面消除。
     */
    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
    }
}
