/*
 * Robolectric tests of interstitial timing for AdManager and for AdManagingActivity, driven by the
 * main looper's clock. The first test uses a 120-second interval. It checks that
 * showInterstitialAdIfTime refuses at 119 s and shows at 121 s, with onAdClosed reporting
 * INTERSTITIAL. A further full interval is then needed, and after a stop and start a loaded ad's
 * close is still reported. The second test builds a subclass activity with a 1-second interval,
 * restarts it after its ad has loaded, and expects exactly one close report.
 */
package com.garrelix.krish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.os.prince.AdManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    @Test
    public void anInterstitialShowsOnlyOnceTheIntervalIsOverAndThenWaitsAFullIntervalAgain() {
        // Collects each onAdClosed id in order, so the assertions below count the shows.
        List<Integer> closed = new ArrayList<>();
        AdManager adManager = new AdManager(RuntimeEnvironment.getApplication());
        adManager.setAdManagerCallbacks(new AdManager.AdManagerCallbacks() {
            @Override
            public void onAdClosed(int id) {
                closed.add(id);
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {}
        });
        // Called in an activity's order: create, set the interval, then start.
        adManager.onCreate();
        adManager.setInterstitialAdTimeInterval(120000L);
        adManager.onStart();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(adManager.showInterstitialAdIfTime());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The close is asserted straight after the show, with no further looper time.
        assertTrue(adManager.showInterstitialAdIfTime());
        assertEquals(List.of(AdManager.INTERSTITIAL), closed);

        // The next interval counts from this show, so 119 more seconds are still too early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(adManager.showInterstitialAdIfTime());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(adManager.showInterstitialAdIfTime());

        // an ad loaded before a stop still closes into a new interval after the next start
        shadowOf(Looper.getMainLooper()).idle();
        // A stop followed at once by a start, with no time passing between them.
        adManager.onStop();
        adManager.onStart();
        // 121 s after the new start the interval is over again; the third entry proves the close
        // still reached the callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(adManager.showInterstitialAdIfTime());
        assertEquals(List.of(AdManager.INTERSTITIAL, AdManager.INTERSTITIAL, AdManager.INTERSTITIAL), closed);
    }

    /** The older twin of AdManager, as an activity that subclasses it would use it. */
    public static class AdScreen extends AdManagingActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A 1-second interval lets the test reach showing time with 2 seconds of looper time.
            setInterstitialAdTimeInterval(1000L);
        }
    }

    @Test
    public void anAdManagingActivityRestartedWithALoadedInterstitialStillHearsItClose() {
        List<Integer> closed = new ArrayList<>();
        // setup runs create, start and resume, so the ad work begins before the callback is set.
        ActivityController<AdScreen> controller = Robolectric.buildActivity(AdScreen.class).setup();
        controller.get().setAdActivityCallback(new AdManagingActivity.AdActivityCallbacks() {
            @Override
            public void onAdClosed(int adType) {
                closed.add(adType);
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {}

            @Override
            public void onRewarded(Map<Object, Object> map) {}
        });
        // Runs the pending work so the first interstitial has loaded before the restart.
        shadowOf(Looper.getMainLooper()).idle();
        // The whole cycle of leaving the screen and coming back.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The return value is ignored; the list of closes is the check.
        controller.get().showInterstitialAdIfTime();
        assertEquals(List.of(AdManagingActivity.INTERSTITIAL), closed);
    }
}
