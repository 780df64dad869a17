// Stand-in for the ad SDK's reward ad load listener, which no registry here serves.
package io.dcloud.sdk.core.v3.rew;

import org.json.JSONArray;

public interface DCRewAOLLoadListener {
    void onRewardAOLLoad();
    void onError(int errCode, String errMsg, JSONArray errObj);
}
