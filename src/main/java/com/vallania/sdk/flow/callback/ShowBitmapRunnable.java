package com.vallania.sdk.flow.callback;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/** Shows a decoded icon in its view; posted to the view's UI thread by the image callbacks. */
public final class ShowBitmapRunnable implements Runnable {
    public final ImageView imageView;
    public final Bitmap bitmap;

    public ShowBitmapRunnable(ImageView imageView, Bitmap bitmap) {
        this.imageView = imageView;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
    }
}
