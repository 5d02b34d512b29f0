/*
 * Adds no behaviour of its own; the constructor passes both arguments unchanged to
 * IconLoadCallback.
 */
package com.vallania.sdk.flow.callback;

import android.content.Context;
import android.widget.ImageView;

/** IconLoadCallback under the 2.0.5 name. */
public class IconLoadRequest extends IconLoadCallback {
    public IconLoadRequest(Context ctx, ImageView imageView) {
        super(ctx, imageView);
    }
}
