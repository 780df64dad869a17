/*
 * Keeps at most one loaded reward ad for one ad ID, reuses it for up to 30 minutes, and shows it
 * on request. preloadAd and showReward share the same cache test on rewardAd, loadTime and
 * loading; when no cached ad is usable, showReward sets pendingShow and the load callback in
 * loadAd shows the ad as soon as it arrives. Ad events go to two receivers: a
 * RewardAdDramaListener that gets show, reward outcome and error, and an interaction listener that
 * gets every event. Closing an ad clears the cache and calls preloadAd again so the next ad is
 * ready, and destroy resets all state.
 */
package io.dcloud.sdk.poly.adapter.csj;

import android.app.Activity;
import android.text.TextUtils;

import com.bytedance.sdk.djx.DJXRewardAdResult;

import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.core.interfaces.AOLLoader;
import io.dcloud.sdk.core.v3.rew.DCRewAOL;
import io.dcloud.sdk.core.v3.rew.DCRewAOLListener;
import io.dcloud.sdk.core.v3.rew.DCRewAOLLoadListener;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class DCGMRewardLoader {

    /**
     * Held weakly so the loader does not keep the activity alive; preloadAd and showReward refresh
     * it, and the load callback and onClose read it and skip work when it has been cleared.
     */
    public WeakReference<Activity> activityRef;
    /**
     * True while a load is in flight. loadAd starts nothing new until a load callback, or a new ad
     * ID that drops the load, clears it.
     */
    public boolean loading = false;
    /**
     * Wall-clock milliseconds of the last successful load; 0 means no usable ad, and a cached ad
     * counts only while this is above 0 and less than 30 minutes old.
     */
    public long loadTime = 0L;
    /**
     * Set by showReward when it cannot show a cached ad; the next successful load then shows the
     * ad, or reports onError if the activity is gone.
     */
    public boolean pendingShow = false;
    /**
     * Replaced on every showReward call; onShow always receives null here, and reward outcomes
     * arrive as DJXRewardAdResult true or false.
     */
    public RewardAdDramaListener listener;
    /**
     * Receives every ad event unchanged, alongside listener.
     */
    public AOLLoader.RewVAOLInteractionListener interactionListener;
    public DCloudAOLSlot slot;
    public String adId;
    public DCRewAOL rewardAd;

    public interface RewardAdDramaListener {
        void onShow(String eventName);
        void onRewardVerify(DJXRewardAdResult result);
        void onError();
    }

    /**
     * An identical instance returns early; any other value, null included, replaces the current
     * listener.
     */
    public void setRewardVideoCallback(AOLLoader.RewVAOLInteractionListener listener) {
        if (listener == interactionListener) {
            return;
        }
        interactionListener = listener;
    }

    // 预加载激励广告
    public void preloadAd(Activity activity, DCloudAOLSlot slot, String adId) {
        // A null or empty ad ID leaves all state untouched and starts no load.
        if (TextUtils.isEmpty(adId)) {
            return;
        }
        // A different ad ID must not reuse the old ad, so it is destroyed, its load time cleared
        // and any load in flight for it dropped.
        if (!TextUtils.equals(this.adId, adId)) { //adId 变化
            if (rewardAd != null) {
                try {
                    rewardAd.destroy();
                } catch (Exception e) {
                }
                rewardAd = null;
            }
            loadTime = 0;
            loading = false;
        }
        activityRef = new WeakReference<>(activity); // 更新弱引用
        this.slot = slot;
        this.adId = adId;

        boolean canUseCache = false;
        // The cache test needs an ad, a finished load (loadTime above 0) and no load running.
        // Example: loaded at time t, a call at t+29 min asks isValid, while a call at t+31 min
        // exceeds 1,800,000 ms, destroys the ad and reloads.
        if (rewardAd != null && loadTime > 0 && !loading) {
            long now = System.currentTimeMillis();
            // 缓存30分钟内有效
            if (now - loadTime < 30 * 60 * 1000) {
                canUseCache = rewardAd.isValid();
            } else {
                // 超过30分钟，强制销毁，走新加载流程
                if (rewardAd != null) {
                    try {
                        rewardAd.destroy();
                    } catch (Exception e) {
                    }
                    rewardAd = null;
                }
                loadTime = 0L;
            }
        }

        if (!canUseCache) {
            // If a load is already running, loadAd returns at once and that load's result is used.
            loadAd(activity, slot, adId);
        }
    }

    // 加载激励广告
    public final void loadAd(Activity activity, DCloudAOLSlot slot, String adId) {
        // Only one load runs at a time; callers that set pendingShow rely on the running load's
        // callback to show the ad.
        if (loading) return;
        loading = true;
        // Each load creates a new DCRewAOL and stores it in rewardAd, which the callbacks below
        // read when they fire.
        rewardAd = new DCRewAOL(activity);

        DCloudAOLSlot.Builder builder = new DCloudAOLSlot.Builder()
                .adpid(adId);

        if (slot != null) {
            // The slot extra may wrap the real value: for {"extra":"abc"} the inner "abc" is sent,
            // while a non-JSON string like abc makes parsing throw and is sent as is.
            if (!TextUtils.isEmpty(slot.getExtra())) {
                String extra = slot.getExtra();
                try {
                    JSONObject object = new JSONObject(extra);
                    if (object.has("extra")) {
                        extra = object.optString("extra");
                    }
                } catch (Exception e) {

                }

                builder.extra(extra);
            }
            // The user ID is passed only when it is non-empty.
            if (!TextUtils.isEmpty(slot.getUserId())) {
                builder.userId(slot.getUserId());
            }
        }


        rewardAd.load(builder.build(), new DCRewAOLLoadListener() {
            @Override
            public void onRewardAOLLoad() {
                // Clearing loading and stamping loadTime first lets a later preloadAd or
                // showReward treat this ad as cached.
                loading = false;
                loadTime = System.currentTimeMillis();
                if (pendingShow) {
                    Activity act = activityRef != null ? activityRef.get() : null;
                    if (act != null) {
                        // If rewardAd is null here nothing is shown and no error is reported, yet
                        // pendingShow is still cleared below.
                        if (rewardAd != null) {
                            // 设置激励广告回调
                            rewardAd.setRewardAOLListener(new DCRewAOLListener() {
                                // Tracks this one show, so a close or skip after a reward does not
                                // also report a false result.
                                private boolean rewarded = false;

                                @Override
                                public void onShow() {
                                    if (listener != null) listener.onShow(null);
                                    if (interactionListener != null) {
                                        interactionListener.onShow();
                                    }
                                }

                                @Override
                                public void onClick() {
                                    if (interactionListener != null) {
                                        interactionListener.onClick();
                                    }
                                }

                                @Override
                                public void onClose() {
                                    // Clearing rewardAd and loadTime before calling preloadAd
                                    // makes its cache test fail, so it loads a fresh ad instead of
                                    // reusing the shown one.
                                    rewardAd = null;
                                    loadTime = 0L;
                                    if (!rewarded) {
                                        if (listener != null) listener.onRewardVerify(new DJXRewardAdResult(false, null));
                                    }
                                    // 关闭时预加载下一个广告
                                    Activity a = activityRef != null ? activityRef.get() : null;
                                    if (a != null) {
                                        // Reads the loader's current slot and adId at close time,
                                        // not those captured when the load began.
                                        preloadAd(a, DCGMRewardLoader.this.slot, DCGMRewardLoader.this.adId);
                                    }
                                    if (interactionListener != null) {
                                        interactionListener.onClose();
                                    }
                                }

                                @Override
                                public void onVideoPlayEnd() {
                                    if (interactionListener != null) {
                                        interactionListener.onVideoPlayEnd();
                                    }
                                }

                                @Override
                                public void onShowError(int code, String message) {
                                    // A failed show is reported to listener as an unrewarded
                                    // result, not through onError.
                                    if (listener != null) listener.onRewardVerify(new DJXRewardAdResult(false, null));
                                    if (interactionListener != null) {
                                        interactionListener.onShowError(code, message);
                                    }
                                }

                                @Override
                                public void onReward(JSONObject result) {
                                    rewarded = true;
                                    if (listener != null) listener.onRewardVerify(new DJXRewardAdResult(true, null));
                                    if (interactionListener != null) {
                                        interactionListener.onReward(result);
                                    }
                                }

                                @Override
                                public void onSkip() {
                                    if (!rewarded) {
                                        if (listener != null) listener.onRewardVerify(new DJXRewardAdResult(false, null));
                                    }
                                    if (interactionListener != null) {
                                        interactionListener.onSkip();
                                    }
                                }
                            });
                            rewardAd.show(act);
                        }
                    } else if (listener != null) {
                        listener.onError();
                    }
                    pendingShow = false;
                }
            }

            @Override
            public void onError(int errCode, String errMsg, JSONArray errObj) {
                // A failed load only reports onError when a show was waiting; a plain preload
                // failure is silent apart from clearing loading.
                loading = false;
                if (pendingShow && listener != null) {
                    pendingShow = false;
                    listener.onError();
                }
            }
        });
    }

    /**
     * Preloads and then shows; if the preload started a load, showReward sees loading and waits on
     * it through pendingShow.
     */
    @Deprecated
    public void showReward(Activity activity, DCloudAOLSlot slot, String adId, RewardAdDramaListener listener) {
        preloadAd(activity, slot, adId);
        showReward(activity, listener);
    }

    // 展示激励广告，关闭后自动预加载下一个
    public void showReward(Activity activity, RewardAdDramaListener listener) {
        activityRef = new WeakReference<>(activity); // 展示时更新弱引用
        this.listener = listener;
        // Requires an earlier preloadAd to have set slot and adId; without them onError is
        // reported and nothing loads.
        if (slot == null || TextUtils.isEmpty(adId)) {
            if (this.listener != null) this.listener.onError();
            return;
        }

        // 判断广告是否有效
        boolean canUseCache = false;
        // Same cache test as preloadAd, including destroying an ad older than 30 minutes.
        if (rewardAd != null && loadTime > 0 && !loading) {
            long now = System.currentTimeMillis();
            if (now - loadTime < 30 * 60 * 1000) {
                canUseCache = rewardAd.isValid();
            } else {
                // 超过30分钟，强制销毁，走新加载流程
                if (rewardAd != null) {
                    try {
                        rewardAd.destroy();
                    } catch (Exception e) {
                    }
                    rewardAd = null;
                }
                loadTime = 0L;
            }
        }

        if (canUseCache && rewardAd != null) {
            // 设置激励广告回调
            rewardAd.setRewardAOLListener(new DCRewAOLListener() {
                // Per-show flag with the same role as in the pending-show path, so close and skip
                // only report failure before a reward.
                private boolean rewarded = false;

                @Override
                public void onShow() {
                    if (DCGMRewardLoader.this.listener != null) {
                        DCGMRewardLoader.this.listener.onShow(null);
                    }
                    if (interactionListener != null) {
                        interactionListener.onShow();
                    }
                }


                @Override
                public void onClick() {
                    if (interactionListener != null) {
                        interactionListener.onClick();
                    }
                }

                @Override
                public void onClose() {
                    rewardAd = null;
                    loadTime = 0L;
                    if (!rewarded) {
                        if (DCGMRewardLoader.this.listener != null) DCGMRewardLoader.this.listener.onRewardVerify(new DJXRewardAdResult(false, null));
                    }
                    // 关闭时预加载下一个广告
                    Activity a = activityRef != null ? activityRef.get() : null;
                    if (a != null) {
                        // slot and adId resolve to the loader's fields at close time.
                        preloadAd(a, slot, adId);
                    }
                    if (interactionListener != null) {
                        interactionListener.onClose();
                    }
                }

                @Override
                public void onVideoPlayEnd() {
                    if (interactionListener != null) {
                        interactionListener.onVideoPlayEnd();
                    }
                }

                @Override
                public void onShowError(int code, String message) {
                    if (DCGMRewardLoader.this.listener != null) DCGMRewardLoader.this.listener.onRewardVerify(new DJXRewardAdResult(false, null));
                    if (interactionListener != null) {
                        interactionListener.onShowError(code, message);
                    }
                }

                @Override
                public void onReward(JSONObject result) {
                    rewarded = true;
                    if (DCGMRewardLoader.this.listener != null) DCGMRewardLoader.this.listener.onRewardVerify(new DJXRewardAdResult(true, null));
                    if (interactionListener != null) {
                        interactionListener.onReward(result);
                    }
                }

                @Override
                public void onSkip() {
                    if (!rewarded) {
                        if (DCGMRewardLoader.this.listener != null) DCGMRewardLoader.this.listener.onRewardVerify(new DJXRewardAdResult(false, null));
                    }
                    if (interactionListener != null) {
                        interactionListener.onSkip();
                    }
                }
            });
            rewardAd.show(activity);
        } else {
            // No usable cached ad: mark the show as pending; a running load will show it on
            // success, otherwise a new load is started here.
            pendingShow = true;
            if (!loading) {
                loadAd(activity, slot, adId);
            }
        }
    }

    /**
     * Resets the loader to its initial state; afterwards showReward reports onError until
     * preloadAd sets slot and adId again.
     */
    public void destroy() {
        if (rewardAd != null) {
            try {
                rewardAd.destroy();
            } catch (Exception e) {
            }
            rewardAd = null;
        }
        loadTime = 0L;
        activityRef = null;
        slot = null;
        adId = null;
        listener = null;
        interactionListener = null;
        pendingShow = false;
        loading = false;
    }

}
