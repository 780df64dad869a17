// Stand-in for the ad SDK's loader types, which no registry here serves: only the listener of a
// shown reward ad's events.
package io.dcloud.sdk.core.interfaces;

import org.json.JSONObject;

public interface AOLLoader {

    interface RewVAOLInteractionListener {
        void onShow();
        void onClick();
        void onClose();
        void onVideoPlayEnd();
        void onShowError(int code, String message);
        void onReward(JSONObject result);
        void onSkip();
    }
}
