// Stand-in for the ad library's reward video callback.
package com.elmemex.ad.manager;

public interface IRewardVideoCallback {

    void onRewardVerify(boolean isValid, int rewardCount, String rewardName);

    void onLoadVideoCached();

    void onVideoComplete();

    void onVideoError();
}
