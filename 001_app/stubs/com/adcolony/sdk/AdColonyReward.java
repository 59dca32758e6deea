// Stand-in for the AdColony SDK: a reward, which the stand-in never gives.
package com.adcolony.sdk;

public abstract class AdColonyReward {
    public abstract String getRewardName();

    public abstract int getRewardAmount();

    public abstract boolean success();
}
