// Stand-in for the AdColony SDK: hears a reward, which the stand-in never gives.
package com.adcolony.sdk;

public interface AdColonyRewardListener {
    void onReward(AdColonyReward reward);
}
