/*
 * Drives DCGMRewardLoader against the stub reward ad under Robolectric, checking when it loads,
 * reuses, drops and replaces ads and what its two listeners hear. Every load answers only when
 * idle() drains the main looper, so a test can look at the loader while a load is in flight and
 * again after it settles. The stub loads any ad ID made of digits and fails any other, which is
 * why "123" succeeds and "abc" fails. The Recorder turns each callback into a string so whole
 * event sequences can be compared in one assertion, and the tests read and set package-visible
 * loader fields such as loading, rewardAd, loadTime, slot and activityRef.
 */
package io.dcloud.sdk.poly.adapter.csj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bytedance.sdk.djx.DJXRewardAdResult;

import io.dcloud.sdk.core.entry.DCloudAOLSlot;
import io.dcloud.sdk.core.interfaces.AOLLoader;
import io.dcloud.sdk.core.v3.rew.DCRewAOL;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DCGMRewardLoaderTest {

    /**
     * A real started activity, so shows pass the stub's isFinishing check until a test finishes
     * it; JUnit builds a new instance for each test, so these fields start fresh every time.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final DCGMRewardLoader loader = new DCGMRewardLoader();
    // What the app's listener hears, and what the interaction listener hears.
    private final Recorder app = new Recorder();
    private final Recorder ad = new Recorder();

    /**
     * One class serves both roles: onShow(String), onRewardVerify and onError belong to the
     * loader's own listener, the rest to the interaction listener, and each test uses one instance
     * per role.
     */
    static class Recorder implements DCGMRewardLoader.RewardAdDramaListener, AOLLoader.RewVAOLInteractionListener {
        final List<String> events = new ArrayList<>();

        public void onShow(String eventName) { events.add("onShow(" + eventName + ")"); }
        public void onRewardVerify(DJXRewardAdResult result) { events.add("verify " + result.isRewardVerify()); }
        public void onError() { events.add("error"); }
        public void onShow() { events.add("show"); }
        public void onClick() { events.add("click"); }
        public void onClose() { events.add("close"); }
        public void onVideoPlayEnd() { events.add("end"); }
        public void onShowError(int code, String message) { events.add("showError"); }
        public void onReward(JSONObject result) { events.add("reward " + result); }
        public void onSkip() { events.add("skip"); }
    }

    private static DCloudAOLSlot slot(String extra) {
        return new DCloudAOLSlot.Builder().userId("user1").extra(extra).build();
    }

    /**
     * Runs the tasks posted to the main looper so far, which is when the stub ad answers its load;
     * before this call a load is still in flight.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void preloadLoadsAnAd() {
        loader.preloadAd(activity, slot(null), "123");
        assertTrue(loader.loading);
        idle();
        assertFalse(loader.loading);
        assertTrue(loader.rewardAd.isValid());
    }

    @Test
    public void showShowsALoadedAdAtOnceAndPreloadsTheNextAfterClose() throws Exception {
        loader.preloadAd(activity, slot(null), "123");
        idle();
        DCRewAOL shown = loader.rewardAd;
        // The preloaded ad is already valid, so the show reaches the app before any idle.
        loader.showReward(activity, app);
        assertEquals(List.of("onShow(null)"), app.events);
        shown.watchToEnd();
        shown.close();
        // Watching to the end earns the reward, so this sequence reports verify true.
        assertEquals(List.of("onShow(null)", "verify true"), app.events);
        // Lets the load started after the close answer, so a new valid ad takes the old one's
        // place.
        idle();
        assertNotSame(shown, loader.rewardAd);
        assertTrue(loader.rewardAd.isValid());
    }

    @Test
    public void oneCallShowWaitsForItsPreload() {
        // The four-argument show starts its own load and shows only when that load answers.
        loader.showReward(activity, slot(null), "123", app);
        assertTrue(app.events.isEmpty());
        idle();
        assertEquals(List.of("onShow(null)"), app.events);
    }

    @Test
    public void adEventsReachTheInteractionListener() throws Exception {
        loader.setRewardVideoCallback(ad);
        // Registering the same listener twice must still deliver each event once, as the list at
        // the end checks.
        loader.setRewardVideoCallback(ad);
        loader.showReward(activity, slot(null), "123", app);
        idle();
        DCRewAOL shown = loader.rewardAd;
        shown.click();
        shown.watchToEnd();
        shown.skip();
        shown.close();
        // The slot built by slot(null) has no ad ID, yet the reward carries "123", so the loader
        // hands the stub a slot with its own ad ID; the null extra is absent because org.json
        // removes a key put with null.
        assertEquals(List.of("show", "click", "end", "reward {\"adpid\":\"123\",\"userId\":\"user1\"}", "skip", "close"), ad.events);
        // A skip or close after the reward reports no failure.
        assertEquals(List.of("onShow(null)", "verify true"), app.events);
        idle();
        assertTrue(loader.rewardAd.isValid());
    }

    @Test
    public void destroyClearsALoadInFlightSoTheNextPreloadStartsAfresh() {
        loader.preloadAd(activity, slot(null), "123");
        DCRewAOL old = loader.rewardAd;
        // The ad whose load is pending must end up invalid, and the next preload must build a new
        // one rather than wait on it.
        loader.destroy();
        assertNull(loader.slot);
        loader.preloadAd(activity, slot(null), "123");
        idle();
        assertNotSame(old, loader.rewardAd);
        assertFalse(old.isValid());
        assertTrue(loader.rewardAd.isValid());
    }

    @Test
    public void preloadReusesOnlyAnAdOfTheSameIdLoadedWithinThirtyMinutes() {
        loader.preloadAd(activity, slot(null), "123");
        idle();
        DCRewAOL first = loader.rewardAd;
        loader.preloadAd(activity, slot(null), "123");
        // An empty ID neither replaces the loaded ad nor starts a load, and adId stays "123".
        loader.preloadAd(activity, slot(null), "");
        assertSame(first, loader.rewardAd);
        assertFalse(loader.loading);
        assertEquals("123", loader.adId);

        // 31 * 60 * 1000 = 1,860,000 ms back, past a thirty-minute window of 1,800,000 ms, so this
        // preload must discard first and load again.
        loader.loadTime = System.currentTimeMillis() - 31 * 60 * 1000;
        loader.preloadAd(activity, slot(null), "123");
        assertFalse(first.isValid());
        assertNotSame(first, loader.rewardAd);
        idle();

        DCRewAOL second = loader.rewardAd;
        // A different ID replaces even a fresh ad and starts a new load at once.
        loader.preloadAd(activity, slot(null), "456");
        assertFalse(second.isValid());
        assertNotSame(second, loader.rewardAd);
        assertTrue(loader.loading);

        // A show for yet another ID drops the load in flight and waits for its own.
        loader.showReward(activity, slot(null), "789", app);
        idle();
        assertEquals(List.of("onShow(null)"), app.events);
    }

    @Test
    public void preloadSendsTheInnerValueOfAJsonExtraAndOtherTextAsItIs() throws Exception {
        assertEquals("inner", rewardedExtra("{\"extra\":\"inner\"}"));
        assertEquals("{\"other\":1}", rewardedExtra("{\"other\":1}"));
        assertEquals("plain", rewardedExtra("plain"));
    }

    /**
     * Uses a fresh loader but the shared ad recorder; watchToEnd emits "end" then "reward ...", so
     * the last event is always this call's reward JSON, whose extra field is returned.
     */
    private String rewardedExtra(String extra) throws Exception {
        DCGMRewardLoader loader = new DCGMRewardLoader();
        loader.setRewardVideoCallback(ad);
        loader.showReward(activity, slot(extra), "123", app);
        idle();
        loader.rewardAd.watchToEnd();
        String reward = ad.events.get(ad.events.size() - 1);
        return new JSONObject(reward.substring("reward ".length())).getString("extra");
    }

    @Test
    public void showWaitsForAFreshLoadInsteadOfAnAdOlderThanThirtyMinutes() {
        loader.preloadAd(activity, slot(null), "123");
        idle();
        DCRewAOL old = loader.rewardAd;
        // The same 31-minute offset: the stale ad is destroyed and the show waits for the load
        // that replaces it.
        loader.loadTime = System.currentTimeMillis() - 31 * 60 * 1000;
        loader.showReward(activity, app);
        assertTrue(app.events.isEmpty());
        assertFalse(old.isValid());
        idle();
        assertEquals(List.of("onShow(null)"), app.events);
    }

    @Test
    public void showWithoutAPreloadFailsAtOnce() {
        // With nothing preloaded and no ad ID given, the show can only fail, and it does so
        // without waiting for an idle.
        loader.showReward(activity, app);
        assertEquals(List.of("error"), app.events);
        assertNull(loader.rewardAd);
    }

    @Test
    public void aWaitingShowFailsWhenItsLoadFailsOrItsActivityIsGoneAndAPlainPreloadStaysSilent() {
        loader.showReward(activity, slot(null), "abc", app);
        // "abc" is not all digits, so the stub's load fails and the waiting show reports error.
        idle();
        assertEquals(List.of("error"), app.events);
        // A preload with no show waiting fails without telling the app anything.
        loader.preloadAd(activity, slot(null), "abc");
        idle();
        assertEquals(List.of("error"), app.events);

        loader.showReward(activity, slot(null), "123", app);
        // Clearing the activity reference before the load answers leaves the loaded ad with no
        // activity to show in, which gives the second error.
        loader.activityRef.clear();
        idle();
        assertEquals(List.of("error", "error"), app.events);
    }

    @Test
    public void aCloseOrSkipBeforeAnyRewardAndAShowErrorGiveFalse() {
        loader.setRewardVideoCallback(ad);
        loader.preloadAd(activity, slot(null), "123");
        idle();
        DCRewAOL closed = loader.rewardAd;
        loader.showReward(activity, app);
        // Closing before watchToEnd earns nothing, so the app hears verify false.
        closed.close();
        idle();
        DCRewAOL skipped = loader.rewardAd;
        loader.showReward(activity, app);
        // Skipping likewise gives verify false, even with no close after it.
        skipped.skip();
        // The skipped ad is used up, so this show loads a new ad, and the finishing activity fails it.
        activity.finish();
        // The stub's show sees isFinishing and calls onShowError, which reaches the app as verify
        // false rather than error.
        loader.showReward(activity, app);
        idle();
        assertEquals(List.of("onShow(null)", "verify false", "onShow(null)", "verify false", "verify false"), app.events);
        assertEquals(List.of("show", "close", "show", "skip", "showError"), ad.events);
    }
}
