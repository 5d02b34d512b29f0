/*
 * Reacts to a click on the video by notifying the flow dispatcher of an ad click, recording a
 * click_start tracking event built from the presenter's ad response, reporting a template action,
 * and finally forwarding the click to the optional playback listener. It reads all of its state
 * from the shared VideoPlayPresenter. The only value it writes there is clickStartTime, stamped at
 * the moment of the click.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.FlowDispatcher;
import com.vallania.sdk.flow.components.helper.ClickCallback;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.track.EventTracker;
import com.vallania.sdk.track.TrackEvent;

public final class VideoClickHandler implements ClickCallback {
  public final PlaybackCommand listener;
  public final VideoPlayPresenter presenter;

  public VideoClickHandler(VideoPlayPresenter presenter,
                           PlaybackCommand listener) {
    this.presenter = presenter;
    this.listener = listener;
  }

  @Override
  public void handleClick(boolean isTemplateClick) {
    try {
      FlowContext context = presenter.flowContext;
      if (context != null) {
        FlowDispatcher dispatcher = context.dispatcher;
        if (dispatcher != null) {
          dispatcher.dispatch("adClick", null);
        }
        // Each field starts as an empty string, so the event still carries every key when there is
        // no ad response. clickThroughUrl additionally needs the response to have a video
        // response.
        String clickThroughUrl = "";
        String finalUrl = "";
        String defaultUrl = "";
        String bundleId = "";
        String landingPageUrl = "";
        String clickNativeSequence = "";
        String clickSpecialSequence = "";
        AdResponse response = presenter.adResponse;
        if (response != null) {
          if (response.getVideoResponse() != null) {
            clickThroughUrl = response.getVideoResponse().getClickThroughUrl();
          }
          finalUrl = response.getFinalUrl();
          defaultUrl = response.getDefaultUrl();
          bundleId = response.getBundle();
          landingPageUrl = response.getLandingPageUrl();
          clickNativeSequence = response.getClickNativeSequence();
          clickSpecialSequence = response.getClickSpecialSequence();
        }
        // The start time is stored on the presenter before tracking, so the presenter and the
        // event's click_start_time hold the same millisecond value.
        presenter.clickStartTime = System.currentTimeMillis();
        EventTracker.getInstance().track(
            new TrackEvent(presenter.flowContext, "click_start")
                .put("click_start_time", Long.valueOf(presenter.clickStartTime))
                .append("click_through_url", clickThroughUrl)
                .append("final_url", finalUrl)
                .append("default_url", defaultUrl)
                .append("bundle_id", bundleId)
                .append("landing_page_url", landingPageUrl)
                .append("click_native_sequence", clickNativeSequence)
                .append("click_special_sequence", clickSpecialSequence)
                .append("click_position", "click_video"));
      }
    } catch (Exception e) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
          BannerLogFormatter.format("    >> [VideoPlayPresenter] Failed send ad click: ", e));
    }
    presenter.trackTemplateAction("template_click", isTemplateClick);

    if (listener != null) {
      listener.onClick(isTemplateClick);
    }
  }
}
