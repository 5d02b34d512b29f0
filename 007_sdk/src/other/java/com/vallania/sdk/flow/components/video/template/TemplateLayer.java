/*
 * Contract for a video ad template: bindData fills a container from TemplateData,
 * setActionListener wires clicks, and release frees resources. attachTo does nothing unless it is
 * overridden.
 */
package com.vallania.sdk.flow.components.video.template;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.video.BannerVideoActions;

public interface TemplateLayer {
	void bindData(FrameLayout templateContainer, TemplateData templateData);

	default void attachTo(ViewGroup adContainer) {
	}

	void setActionListener(BannerVideoActions actions);

	void release();
}
