// Stand-in for the ad SDK's reward ad, which no registry here serves. There is no ad server and
// no ad screen: an ad ID made of digits loads and any other fails, and whoever drives the ad plays
// the user's part through click, watchToEnd, skip and close.
package io.dcloud.sdk.core.v3.rew;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import io.dcloud.sdk.core.entry.DCloudAOLSlot;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DCRewAOL {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private DCloudAOLSlot slot;
    private DCRewAOLListener listener;
    private boolean loaded = false;
    private boolean shown = false;
    private boolean destroyed = false;

    public DCRewAOL(Activity activity) {
    }

    // Answers later on the main thread, as an ad SDK does.
    public void load(DCloudAOLSlot slot, DCRewAOLLoadListener loadListener) {
        this.slot = slot;
        handler.post(() -> {
            if (destroyed) return;
            String adpid = slot.getAdpid();
            if (adpid != null && adpid.matches("\\d+")) {
                loaded = true;
                loadListener.onRewardAOLLoad();
            } else {
                loadListener.onError(-1, "no ad for adpid " + adpid, new JSONArray());
            }
        });
    }

    // A loaded ad is valid until it is shown or destroyed.
    public boolean isValid() {
        return loaded && !shown && !destroyed;
    }

    public void setRewardAOLListener(DCRewAOLListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        if (destroyed || listener == null) return;
        if (!isValid() || activity.isFinishing()) {
            listener.onShowError(-2, "ad not valid or activity finishing");
            return;
        }
        shown = true;
        listener.onShow();
    }

    public void destroy() {
        destroyed = true;
    }

    // The user's part, on a shown ad.
    public void click() {
        if (playing()) listener.onClick();
    }

    // Watching to the end earns the reward, which carries the loaded slot.
    public void watchToEnd() throws JSONException {
        if (!playing()) return;
        listener.onVideoPlayEnd();
        JSONObject result = new JSONObject();
        result.put("adpid", slot.getAdpid());
        result.put("userId", slot.getUserId());
        result.put("extra", slot.getExtra());
        listener.onReward(result);
    }

    public void skip() {
        if (playing()) listener.onSkip();
    }

    public void close() {
        if (playing()) listener.onClose();
    }

    private boolean playing() {
        return shown && !destroyed && listener != null;
    }
}
