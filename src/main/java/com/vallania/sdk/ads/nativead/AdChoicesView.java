/*
 * Shows the ad icon in a FrameLayout and sends taps on it to the attached NativeAd. Each
 * constructor calls initView, which adds an image child sized 56 by 10 dp and installs the
 * internal click handler. Because setOnClickListener is overridden to do nothing, the handler is
 * installed through the superclass method. Setup and click failures are swallowed, so the view
 * never throws.
 */
package com.vallania.sdk.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.util.Dips;

public class AdChoicesView extends FrameLayout {

	private NativeAd nativeAd;

	public AdChoicesView(@NonNull Context context) {
		super(context);
		initView(context);
	}

	public AdChoicesView(@NonNull Context context, @NonNull AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public AdChoicesView(@NonNull Context context, @NonNull AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	private void initView(Context context) {
		try {
			addChoicesContentView(context);
			// The superclass method is needed because this class's own override discards any
			// listener.
			super.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							handleAdChoiceClick();
						}
					});
		} catch (Exception ignored) {

		}
	}

	private void addChoicesContentView(Context context){
		try {
			ImageView imageView = new ImageView(context);
			// Sizes are given in dp and converted to pixels, so the icon keeps the same physical
			// size across screen densities.
			FrameLayout.LayoutParams params = new LayoutParams(Dips.dpToPx(56), Dips.dpToPx(10));
			imageView.setLayoutParams(params);
			addView(imageView);
			imageView.setImageResource(R.mipmap.vallania_ad_icon);
		}catch (Exception e){

		}
	}

	/**
	 * The field is read once into a local, so the null check and the call use the same reference.
	 * With no ad attached a tap does nothing.
	 */
	private void handleAdChoiceClick() {
		try {
			NativeAd nativeAd = this.nativeAd;
			if (nativeAd != null) {
				nativeAd.handleAdChoiceClick();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Clicks use whatever ad is set at tap time; passing null disables click handling.
	 */
	public void setNativeAd(NativeAd nativeAd) {
		this.nativeAd = nativeAd;
	}

	// clicks are handled internally; external listeners are ignored
	@Override
	public void setOnClickListener(@Nullable OnClickListener l) {

	}
}
