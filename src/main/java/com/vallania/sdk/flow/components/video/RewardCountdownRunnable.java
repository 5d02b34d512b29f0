/*
 * A per-second reward tick on the presenter's mainHandler. It shows the remaining reward time
 * through a localized string. When rewardTimeSeconds is exactly 0, it marks the presenter
 * rewarded, puts reward_available in the context, dispatches "adReward" and calls trackReward. At
 * zero or below it also shows "Reward Received". It then decrements the counter, tracks
 * "reward_video_countdown" when the new value is 5 or 0, and reposts itself.
 */
package com.vallania.sdk.flow.components.video;

import android.content.Context;
import android.view.View;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

/**
 * 激励视频倒计时任务
 * <p>
 * 负责激励完成的倒计时。
 * </p>
 */
public final class RewardCountdownRunnable implements Runnable {

    public final VideoPlayPresenter presenter;

    public RewardCountdownRunnable(VideoPlayPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        try {
            if (presenter.isPaused) {
                return; // 暂停时直接跳出，不再执行后续减1逻辑
            }

            VideoContainer containerView = presenter.adContainer;
            // 更新奖励进度文字
            Context context = AppContextHolder.getInstance().getContext();
            // The text is formatted from the value before this tick's decrement, and negative
            // values are formatted as well.
            String text = context.getString(R.string.vallania_reward_time,
                    presenter.rewardTimeSeconds);
            if (containerView != null) {
                containerView.setDescription(text);
            }

            if (presenter.rewardTimeSeconds <= 0) {
                presenter.isRewarded = true;
                // The counter passes 0 only once, so the reward is granted on a single tick. With
                // rewardTimeSeconds 1, one tick shows 1 and drops to 0, and the next tick grants
                // the reward and drops to -1.
                if (presenter.rewardTimeSeconds == 0) {
                    presenter.isRewarded = true;
                    if (presenter.componentContext != null) {
                        presenter.componentContext.put("reward_available", true);
                        AdFlowManager listener = presenter.componentContext.listener;
                        if (listener != null) {
                            listener.dispatchCallback("adReward", null);
                        }
                    }
                    presenter.trackReward();
                }
                if (presenter.adContainer != null) {
                    presenter.adContainer.setDescription("Reward Received");
                }
            }

            presenter.rewardTimeSeconds--;

            // 倒计时临界点（第5秒和最后0秒）上报 countdown 事件
            if ((presenter.rewardTimeSeconds == 0 || presenter.rewardTimeSeconds == 5) && presenter.adContainer != null) {
                TrackManager.getInstance().trackEvent(new TrackEventData(presenter.componentContext, "reward_video_countdown")
                        .putParam("countdown_remaining", presenter.rewardTimeSeconds)
                        .putParam("close_button_visible", presenter.adContainer.getCloseView() == null ? View.GONE : ((View) presenter.adContainer.getCloseView()).getVisibility()));
            }
            // There is no stop condition here; ticking continues after the reward until paused or
            // an exception occurs.
            presenter.mainHandler.postDelayed(this, 1000);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [VideoPlayPresenter] rewardCountdownRunnable run Failed: ", e));
        }
    }
}
