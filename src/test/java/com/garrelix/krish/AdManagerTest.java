package com.garrelix.krish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.os.prince.AdManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    @Test
    public void anInterstitialShowsOnlyOnceTheIntervalIsOverAndThenWaitsAFullIntervalAgain() {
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
        adManager.onCreate();
        adManager.setInterstitialAdTimeInterval(120000L);
        adManager.onStart();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(adManager.showInterstitialAdIfTime());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(adManager.showInterstitialAdIfTime());
        assertEquals(List.of(AdManager.INTERSTITIAL), closed);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(adManager.showInterstitialAdIfTime());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(adManager.showInterstitialAdIfTime());

        // an ad loaded before a stop still closes into a new interval after the next start
        shadowOf(Looper.getMainLooper()).idle();
        adManager.onStop();
        adManager.onStart();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(adManager.showInterstitialAdIfTime());
        assertEquals(List.of(AdManager.INTERSTITIAL, AdManager.INTERSTITIAL, AdManager.INTERSTITIAL), closed);
    }
}
