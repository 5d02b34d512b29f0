package com.vallania.sdk.ads.rewardads;

/**
 * What a rewarded ad grants when it closes: whether the reward is valid, and the reward's name
 * and amount from the ad unit's setting.
 */
public final class DravivanRewardInfo {
    private final boolean rewardValid;
    private final String rewardName;
    private final String rewardAmount;

    public DravivanRewardInfo(boolean rewardValid, String rewardName, String rewardAmount) {
        this.rewardValid = rewardValid;
        this.rewardName = rewardName;
        this.rewardAmount = rewardAmount;
    }

    public boolean isRewardValid() {
        return rewardValid;
    }

    public String getRewardName() {
        return rewardName;
    }

    public String getRewardAmount() {
        return rewardAmount;
    }

    @Override
    public String toString() {
        return "DravivanRewardInfo{rewardValid=" + rewardValid + ", rewardName='" + rewardName
                + "', rewardAmount='" + rewardAmount + "'}";
    }
}
