// Stand-in for the ad SDK's reward result, which no registry here serves: it keeps the verify flag
// that the host reads. The map of extra data is taken as the real one is, and not kept: nothing
// here reads it.
package com.bytedance.sdk.djx;

import java.util.Map;

public class DJXRewardAdResult {

    private final boolean rewardVerify;

    public DJXRewardAdResult(boolean rewardVerify, Map<String, Object> extraInfo) {
        this.rewardVerify = rewardVerify;
    }

    public boolean isRewardVerify() {
        return rewardVerify;
    }
}
