/*
 * Shows a page in a full-screen dialog, with a web view filling the space above a row of five
 * equal-width buttons. MraidDialogWebViewClient updates the back and forward buttons after each
 * load. The open button hands the current URL to the listener. Any dismissal reaches that same
 * listener through MraidDialogDismissListener.
 */
package com.vallania.sdk.base.common.mraid;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The internal browser of an MRAID ad: a full-screen dialog with a web view and a toolbar (back,
 * forward, reload, open outside, close).
 */
public final class MraidDialog extends Dialog {
    public final String url;
    public final DialogListener listener;
    public final DialogListener dismissListener;
    public final WebView webView;
    public final Button backButton;
    public final Button forwardButton;

    public MraidDialog(Activity activity, String url, DialogListener listener) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.url = url;
        this.listener = listener;
        // Both fields hold the same listener, so onUrlReady and onDismissed reach one object.
        this.dismissListener = listener;
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout toolbar = new LinearLayout(getContext());
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        backButton = addButton(toolbar, "<");
        forwardButton = addButton(toolbar, ">");
        Button reloadButton = addButton(toolbar, "\u21bb");
        Button openButton = addButton(toolbar, "\u2197");
        Button closeButton = addButton(toolbar, "\u2715");
        // These start disabled because nothing is loaded yet; onPageFinished in the web view
        // client sets them from the history.
        backButton.setEnabled(false);
        forwardButton.setEnabled(false);

        webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MraidDialogWebViewClient(this));
        // Height 0 with weight 1 makes the web view take all the height the toolbar leaves.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        backButton.setOnClickListener(new BackClickListener(this));
        forwardButton.setOnClickListener(new ForwardClickListener(this));
        reloadButton.setOnClickListener(new ReloadClickListener(this));
        closeButton.setOnClickListener(new DismissClickListener(this));
        // Falls back to the URL the dialog was built with when the web view reports no current
        // URL.
        openButton.setOnClickListener(v -> {
            if (this.listener != null) {
                String current = webView.getUrl();
                this.listener.onUrlReady(this, current != null ? current : this.url);
            }
        });
        setOnDismissListener(new MraidDialogDismissListener(this));
        // Loading starts last, after the client and listeners are in place, so the first
        // onPageFinished already updates the buttons.
        webView.loadUrl(url);
    }

    public final Button addButton(LinearLayout toolbar, String label) {
        Button button = new Button(getContext());
        button.setText(label);
        // Width 0 with weight 1 splits the toolbar width evenly among the buttons.
        toolbar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }
}
