package com.vallania.sdk.flow.components.nativead;

import android.view.View;
import android.view.ViewGroup;

import com.vallania.sdk.ads.nativead.MediaView;

import java.util.List;

/**
 * The host app's views a native ad was bound to (NativeAd.bindViews): the ad's root view, its
 * MediaView and the clickable views. NativeAdController picks the view whose visibility starts
 * the impression from these: the media view, else the first of the clickable (icon) views, else
 * the root.
 */
public final class NativeAdViews {
    public final ViewGroup adView;
    public final MediaView mediaView;
    public final List clickableViews;
    public final List<View> iconViews;

    public NativeAdViews(ViewGroup adView, MediaView mediaView, List clickableViews) {
        this.adView = adView;
        this.mediaView = mediaView;
        this.clickableViews = clickableViews;
        this.iconViews = (List<View>) clickableViews;
    }
}
