/*
 * Runs the reward countdown once per second on the component's main handler. It shows the
 * remaining reward seconds and grants the reward when the counter is exactly zero at the start of
 * a tick, then switches the text to Reward Received. It reports the close button's visibility when
 * 5 and 0 seconds remain. Within run, the only path that does not repost is the paused check.
 */
package com.vallania.sdk.flow.components;

import android.view.View;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.ContextProvider;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

class RewardCountdownRunnable implements Runnable {
    public final TemplatePlayComponent component;

    public RewardCountdownRunnable(TemplatePlayComponent component) {
        this.component = component;
    }

    @Override
    public final void run() {
        if (component.paused) return;

        if (component.rewardTimeText != null){
            component.rewardTimeText.setText(ContextProvider.getInstance().getContext().getString(R.string.vallania_reward_time, component.rewardCountdown));
        }
            if (component.rewardCountdown <= 0) {
                // The reward fires only on the tick where the counter is exactly 0; later ticks
                // see negative values and only set the text. Starting from 3, ticks show 3, 2, 1
                // and 0, and the fourth tick grants the reward.
                if (component.rewardCountdown == 0){
                    // 看完了，发奖
                    component.rewardAvailable = true;
                    if (component.adFlowContext != null) {
                        component.adFlowContext.put("reward_available", true);
                        component.adFlowContext.eventDispatcher.dispatch("adReward", null);
                    }
                    component.trackReward();
                }
                //这里相当于到0了，但是还要走几秒播放器，需要切换一下文案
                if (component.rewardTimeText != null) component.rewardTimeText.setText("Reward Received");
            }
        component.rewardCountdown--;
        
        // 上报 reward_video_countdown
        // 剩余 5 秒和 0 秒时上报 close_button_visible 的最新状态
        if (component.rewardCountdown == 0 || component.rewardCountdown == 5){
            TrackManager.getInstance().track(new TrackEvent(component.adFlowContext, "reward_video_countdown")
                    .putExtra("countdown_remaining", component.rewardCountdown)
                    .putExtra("close_button_visible", component.closeButton == null ? View.GONE : component.closeButton.getVisibility()));
        }
        
        component.mainHandler.postDelayed(this, 1000);
    }
}
